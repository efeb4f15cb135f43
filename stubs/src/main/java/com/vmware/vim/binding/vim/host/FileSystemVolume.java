package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's file system volume: its type (VMFS, NFS, VVOL, ...) and name.
 */
public class FileSystemVolume {
   public String type;
   public String name;
}

package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's file system mount: where it is mounted and the volume.
 */
public class FileSystemMountInfo {
   public MountInfo mountInfo;
   public FileSystemVolume volume;
}

package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's mount information of a file system.
 */
public class MountInfo {
   public String path;
}

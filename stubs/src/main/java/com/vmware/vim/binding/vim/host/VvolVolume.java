package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's vVol volume, named by its storage container id.
 */
public class VvolVolume extends FileSystemVolume {
   public String scId;
}

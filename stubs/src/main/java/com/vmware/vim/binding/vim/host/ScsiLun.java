package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's SCSI LUN data type.
 */
public class ScsiLun {
   public String canonicalName;
   public String displayName;
}

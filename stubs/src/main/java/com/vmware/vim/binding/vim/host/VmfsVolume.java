package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's VMFS volume.
 */
public class VmfsVolume extends FileSystemVolume {
   public String uuid;

   public String getUuid() {
      return uuid;
   }

   public String getName() {
      return name;
   }
}

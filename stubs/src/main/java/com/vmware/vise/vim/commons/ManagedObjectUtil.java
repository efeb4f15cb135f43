package com.vmware.vise.vim.commons;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Stand-in for the client host's managed object helpers.
 */
public final class ManagedObjectUtil {

   private ManagedObjectUtil() {
   }

   /**
    * @return an id that names the object across servers: "type:value:serverGuid"
    */
   public static String morefToString(ManagedObjectReference ref) {
      return ref.getType() + ":" + ref.getValue() + ":" + ref.getServerGuid();
   }

   /**
    * @return the object that the reference names, from the session with its server
    */
   public static Object getManagedObject(ManagedObjectReference ref) {
      return VimSessionUtil.getService(ref.getServerGuid()).getManagedObject(ref);
   }
}

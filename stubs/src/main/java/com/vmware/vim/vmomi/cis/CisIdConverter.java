package com.vmware.vim.vmomi.cis;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Stand-in for the client host's converter between managed object references and the global ids
 * that the server's vAPI services take: "type:value:serverGuid".
 */
public final class CisIdConverter {

   private CisIdConverter() {
   }

   public static String toGlobalCisId(ManagedObjectReference ref, String serverGuid) {
      return ref.getType() + ":" + ref.getValue() + ":" + serverGuid;
   }

   /**
    * Reverses {@link #toGlobalCisId}; the given type names the object.
    */
   public static ManagedObjectReference fromGlobalCisId(String globalId, String type) {
      int valueStart = globalId.indexOf(':') + 1;
      int guidStart = globalId.lastIndexOf(':');
      return new ManagedObjectReference(type, globalId.substring(valueStart, guidStart),
            globalId.substring(guidStart + 1));
   }
}

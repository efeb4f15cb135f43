package com.vmware.vise.vim.vapi.util;

import com.vmware.vapi.bindings.client.InvocationConfig;

/**
 * Stand-in for the client host's vAPI helpers.
 */
public final class VapiUtil {

   private VapiUtil() {
   }

   /**
    * @return settings that send a vAPI call to the given server
    */
   public static InvocationConfig newInvocationConfig(String serverGuid) {
      return new InvocationConfig(serverGuid);
   }
}

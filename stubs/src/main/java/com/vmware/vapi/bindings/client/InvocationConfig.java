package com.vmware.vapi.bindings.client;

/**
 * Stand-in for the vAPI invocation settings of a call: here, the server the call goes to.
 */
public class InvocationConfig {
   private final String _serverGuid;

   public InvocationConfig(String serverGuid) {
      _serverGuid = serverGuid;
   }

   public String getServerGuid() {
      return _serverGuid;
   }
}

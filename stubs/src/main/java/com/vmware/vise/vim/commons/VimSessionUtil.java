package com.vmware.vise.vim.commons;

import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the client host's registry of server sessions, keyed by server GUID. The host
 * registers a session when it connects to a server.
 */
public final class VimSessionUtil {

   private static final Map<String, VcService> _services = new ConcurrentHashMap<>();

   private VimSessionUtil() {
   }

   public static void register(String serverGuid, VcService service) {
      _services.put(serverGuid, service);
   }

   /**
    * @throws IllegalArgumentException when no session with that server is open
    */
   public static VcService getService(String serverGuid) {
      VcService service = _services.get(serverGuid);
      if (service == null) {
         throw new IllegalArgumentException("No session with server " + serverGuid);
      }
      return service;
   }
}

package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Stand-in for the client host's session with one management server. The stand-in server in the
 * host example answers it.
 */
public interface VcService {

   ServiceInstanceContent getServiceInstanceContent();

   /**
    * @return the managed object that the reference names on this server
    */
   Object getManagedObject(ManagedObjectReference ref);
}

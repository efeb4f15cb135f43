package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's VirtualMachine managed object type.
 */
@wsdlName("VirtualMachine")
public interface VirtualMachine {

   /**
    * The fault tolerance states of a VM.
    */
   enum FaultToleranceState {
      notConfigured, disabled, enabled, needSecondary, starting, running
   }
}

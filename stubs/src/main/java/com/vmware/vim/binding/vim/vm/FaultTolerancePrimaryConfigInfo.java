package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Stand-in for the server's fault tolerance configuration of a primary VM.
 */
public class FaultTolerancePrimaryConfigInfo extends FaultToleranceConfigInfo {
   public ManagedObjectReference[] secondaries;
}

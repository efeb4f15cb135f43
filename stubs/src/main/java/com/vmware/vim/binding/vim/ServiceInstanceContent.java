package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Stand-in for the server's service instance content; only the performance manager is used.
 */
public class ServiceInstanceContent {
   public ManagedObjectReference perfManager;
}

package com.vmware.vim.binding.vim.vm;

/**
 * Stand-in for the server's fault tolerance configuration of a VM; role 1 is the primary.
 */
public class FaultToleranceConfigInfo {
   public int role;
}

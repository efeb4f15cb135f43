package com.vmware.vim.binding.vmodl.fault;

/**
 * Stand-in for the server's InvalidArgument fault, unchecked as the plug-in throws it.
 */
public class InvalidArgument extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidArgument(String message) {
      super(message);
   }
}

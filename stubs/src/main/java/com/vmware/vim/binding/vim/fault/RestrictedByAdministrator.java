package com.vmware.vim.binding.vim.fault;

/**
 * Stand-in for the server's fault raised when an administrator restricts statistics queries;
 * unchecked as the plug-in catches it.
 */
public class RestrictedByAdministrator extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public RestrictedByAdministrator(String message) {
      super(message);
   }
}

package com.vmware.vapi.std.errors;

/**
 * Stand-in for the vAPI internal server error; its message names the server-side cause.
 */
public class InternalServerError extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InternalServerError(String message) {
      super(message);
   }
}

package com.vmware.vise.util;

/**
 * Stand-in for the client host's string helpers.
 */
public final class StringUtil {

   private StringUtil() {
   }

   public static boolean isNullOrEmpty(String value) {
      return value == null || value.isEmpty();
   }
}

package com.vmware.vise.vim.commons.i18n;

import java.util.function.Function;

/**
 * Stand-in for the client host's localization of server catalog keys, such as
 * "counter.cpu.usage.label". The host sets where the messages come from when it connects.
 */
public final class LocalizationUtil {

   private static volatile Function<String, String> _messages = key -> null;

   private LocalizationUtil() {
   }

   public static void setMessageSource(Function<String, String> messages) {
      _messages = messages;
   }

   /**
    * @return the message for the key, or the key itself when there is none
    */
   public static String getLocalizedMessage(String key) {
      String message = _messages.apply(key);
      return message != null ? message : key;
   }
}

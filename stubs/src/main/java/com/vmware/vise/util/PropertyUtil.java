package com.vmware.vise.util;

import com.vmware.vise.util.client.configuration.ConfigurationService;

/**
 * Stand-in for the client host's helpers that read typed settings.
 */
public final class PropertyUtil {

   private PropertyUtil() {
   }

   /**
    * @return the setting read as a boolean, or the default when it is not set
    */
   public static boolean getBooleanProperty(ConfigurationService configurationService, String key,
         boolean defaultValue) {
      String value = configurationService.getProperty(key);
      return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
   }
}

package com.vmware.vise.util.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the client host's resource bundle helpers.
 */
public final class ResourceUtil {

   private ResourceUtil() {
   }

   /**
    * @return the bundle's string for the key, or the key itself when the bundle lacks it
    */
   public static String getString(String bundleName, String key, ClassLoader classLoader) {
      try {
         return ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader)
               .getString(key);
      } catch (MissingResourceException e) {
         return key;
      }
   }

   /**
    * @return the bundle's string for the key with the parameters put in by MessageFormat
    */
   public static String getString(String bundleName, String key, Object[] parameters,
         ClassLoader classLoader) {
      return MessageFormat.format(getString(bundleName, key, classLoader), parameters);
   }
}

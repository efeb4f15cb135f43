package com.vmware.vise.data.query;

/**
 * Stand-in for the client host's helpers over its data service.
 */
public final class QueryUtil {

   private QueryUtil() {
   }

   public static PropertyValue[] getProperties(DataService dataService, Object object,
         String[] properties) throws Exception {
      return dataService.getProperties(object, properties);
   }

   /**
    * @return the value of the property, or null when the data service has none
    */
   public static Object getProperty(DataService dataService, Object object, String property)
         throws Exception {
      for (PropertyValue value : getProperties(dataService, object, new String[] { property })) {
         if (property.equals(value.propertyName)) {
            return value.value;
         }
      }
      return null;
   }
}

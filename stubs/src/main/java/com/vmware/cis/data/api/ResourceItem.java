package com.vmware.cis.data.api;

import java.util.Map;

/**
 * Stand-in for one object found by the inventory query service, with its selected properties.
 */
public class ResourceItem {
   private final Object _key;
   private final Map<String, Object> _properties;

   public ResourceItem(Object key, Map<String, Object> properties) {
      _key = key;
      _properties = properties;
   }

   public Object getKey() {
      return _key;
   }

   public Object get(String property) {
      return _properties.get(property);
   }
}

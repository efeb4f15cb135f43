package com.vmware.vise.data.query;

/**
 * Stand-in for one property value read through the client host's data service.
 */
public class PropertyValue {
   public Object resourceObject;
   public String propertyName;
   public Object value;
}

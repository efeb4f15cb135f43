package com.vmware.cis.data.api;

/**
 * Stand-in for the inventory query service's property predicate; only its operators are used.
 */
public class PropertyPredicate {

   /** How a property is compared with the given value. */
   public enum ComparisonOperator {
      EQUAL, IN
   }
}

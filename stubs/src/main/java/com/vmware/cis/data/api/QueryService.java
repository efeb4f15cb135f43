package com.vmware.cis.data.api;

/**
 * Stand-in for the server's inventory query service: select properties ("@modelKey" is the
 * object's reference) from types, where a property compares with a value. The stand-in server in
 * the host example answers it.
 */
public interface QueryService {

   Builder select(String... properties);

   /** A query being built. */
   interface Builder {
      Builder from(String... types);

      Builder where(String property, PropertyPredicate.ComparisonOperator operator, Object value);

      Builder opId(String opId);

      ResultSet fetch();
   }
}

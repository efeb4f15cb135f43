package com.vmware.opsmgmt.client.advperfcharts.data;

/**
 * Error codes retrieved from server.
 */

public enum QueryStatsError {
   /**
    * Set if server indicates that the user (group) is restricted
    * from querying peformance statistics.
    */
   RESTRICTED_BY_ADMINISTRATOR
}

package com.vmware.opsmgmt.client.advperfcharts;

/**
 * Time intervals for performance metric queries.
 */

public enum PerformanceMetricTimeIntervals {
   /**
    * The real time interval.
    */
   REALTIME,

   /**
    * The last day interval.
    */
   LAST_DAY,

   /**
    * The last week interval.
    */
   LAST_WEEK,

   /**
    * The last month interval.
    */
   LAST_MONTH,

   /**
    * The last year interval.
    */
   LAST_YEAR,

   /**
    * The custom interval.
    */
   CUSTOM,

   /**
    * The historical stats interval.
    */
   HISTORICAL_STATS,

   /**
    * The raw data feed interval
    */
   RAW_DATA_FEED
}

package com.vmware.opsmgmt.client.advperfcharts;

/**
 * Custom date/time units.
 *
 */
public enum CustomDateTimeUnits {
   /**
    * The hour.
    */
   HOUR,

   /**
    * The day.
    */
   DAY,

   /**
    * The week.
    */
   WEEK,

   /**
    * The month.
    */
   MONTH
}

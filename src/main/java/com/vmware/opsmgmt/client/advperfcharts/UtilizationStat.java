package com.vmware.opsmgmt.client.advperfcharts;

/**
 * Holds the name, value, color and ID of a utilization statistic.
 *
 */

public class UtilizationStat {
   /**
    * Public fields with no accessors; y is boxed, so it may be null.
    */
   public String name;
   public Float y;
   public String color;
   public String ID;
}

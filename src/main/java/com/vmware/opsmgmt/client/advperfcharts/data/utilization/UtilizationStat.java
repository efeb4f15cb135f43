/*
 * A single identified utilization value, whose boxed y may be null.
 */
package com.vmware.opsmgmt.client.advperfcharts.data.utilization;

public class UtilizationStat extends IdentifiableStat {
   public Float  y;
}

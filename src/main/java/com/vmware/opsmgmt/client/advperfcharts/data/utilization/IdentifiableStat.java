/*
 * Base stat carrying an ID and a display name for utilization results.
 */
package com.vmware.opsmgmt.client.advperfcharts.data.utilization;

public class IdentifiableStat {
   public String ID;
   public String name;
}

/*
 * Groups several named data points under one identified stat.
 */
package com.vmware.opsmgmt.client.advperfcharts.data.utilization;

import com.vmware.opsmgmt.client.advperfcharts.data.DataPoint;

import java.util.Collection;

public class UtilizationStatGroup extends IdentifiableStat {
   public Collection<DataPoint> data;
}

package com.vmware.opsmgmt.client.advperfcharts.topn;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;

import java.util.Date;

/**
 * The time range of a top-N query. The dates serve the CUSTOM interval only.
 */
public class TimeRange {
   public PerformanceMetricTimeIntervals interval;
   public Date startDate;
   public Date endDate;
}

package com.vmware.opsmgmt.client.advperfcharts;

import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;

import java.util.List;

/**
 * Structure containing results from performance statistics query.
 */

public class PerformanceStatsData {
   /**
    * Server error code. Set if
    * server has encountered an error.
    */
   public QueryStatsError                     errorCode;

   /**
    * List of performance statistics data.
    */
   public List<ChartSeriesOptions> queriedPerformanceStats;
}

package com.vmware.opsmgmt.client.advperfcharts.topn;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;

import java.util.List;

/**
 * The result of one top-N report: the ranked objects' stats, largest first, and the statistics
 * level its counter needs.
 */
public class TopNResult {
   public String reportId;
   public Integer requiredLevel;
   public QueryStatsError errorCode;
   public List<PerformanceCounterStats> stats;
}

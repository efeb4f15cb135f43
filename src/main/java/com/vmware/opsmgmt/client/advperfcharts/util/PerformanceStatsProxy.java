/*
 * Runs a multi-entity stats query by building a fresh PerformanceStats on each call and returning
 * its results, so no state is kept between calls; historical intervals and the counter provider
 * are passed through unchanged.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

public class PerformanceStatsProxy {

   public List<PerformanceCounterStats> getStats(List<ManagedObjectReference> moRefs,
         PerformanceInfoQuerySpec params,
         PerformanceManager performanceManager,
         HistoricalInterval[] historicalIntervals,
         PerformanceCounterProvider counterProvider)
            throws Exception {

      return new PerformanceStats(moRefs, params, performanceManager,
         historicalIntervals, counterProvider).getStats();
   }
}

/*
 * Fetches stats for one entity and keeps only the device instances the query asks for, running a
 * PerformanceStats query with no historical intervals and then filtering the results by the spec's
 * related device ids.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerformanceStatsCollector {

   private final BasePerformanceStats _stats;
   private final PerformanceInfoQuerySpec _params;

   public PerformanceStatsCollector(ManagedObjectReference moRef,
                                    PerformanceManager performanceManager,
                                    PerformanceInfoQuerySpec params,
                                    PerformanceCounterProvider counterProvider) {
      _params = params;

      _stats = new PerformanceStats(Collections.singletonList(moRef),
         params, performanceManager, null, counterProvider);
   }


   public List<PerformanceCounterStats> getStats() {
      return filterStats(_stats.getStats(), _params.relatedDeviceIds);
   }


   /**
    * A null device list yields an empty result, and "*" keeps every stat. Otherwise a stat
    * survives only if its counter's relatedDeviceId is in the list, so ["vmnic0"] keeps just the
    * vmnic0 rows.
    */
   private List<PerformanceCounterStats> filterStats(List<PerformanceCounterStats> statsList,
                                                     List<String> devices) {

      List<PerformanceCounterStats> result =
         new ArrayList<PerformanceCounterStats>(statsList.size());

      for (PerformanceCounterStats stats : statsList) {
         // "*" selects all devices
         if (devices != null && (devices.contains(stats.performanceCounter.relatedDeviceId)
            || devices.contains("*") )) {
            result.add(stats);
         }
      }

      return result;
   }

}

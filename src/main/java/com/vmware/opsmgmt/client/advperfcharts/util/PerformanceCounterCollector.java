/*
 * Lists the performance counters available for one managed entity, split by time interval and
 * sorted. getAvailableCountersSorted takes the entity from the counter-groups data and derives a
 * fixed provider summary from its type. It then asks the performance manager which metrics exist
 * in real time and historically, resolves their counter descriptions through the cache, and turns
 * each metric into a counter with PerformanceCounterUtil. A metric reported for both intervals
 * appears twice, once tagged REALTIME and once HISTORICAL_STATS.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.data.PerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.util.comparator.PerformanceCountersComparator;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.Folder;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualApp;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class PerformanceCounterCollector {

    /**
     * Used for both metric availability queries, and also handed to the cache lookup for counter
     * descriptions.
     */
    private final PerformanceManager _perfManager;
    /**
     * Supplies the entity being queried, and is passed on to counter creation for instance-name
     * translation.
     */
    private final PerfCounterGroupsData _countersData;
    private final PerformanceCounterCache _perfCounterCache;


    public PerformanceCounterCollector(PerfCounterGroupsData countersData,
                                       PerformanceManager perfManager,
                                       PerformanceCounterCache performanceCounterCache) {
       _perfManager = perfManager;
       _countersData = countersData;
       _perfCounterCache = performanceCounterCache;
    }


    /**
     * Throws IllegalArgumentException for entity types that getProviderSummary does not list, and
     * returns an empty list when the entity reports no metrics in either interval.
     */
    public List<PerformanceCounter> getAvailableCountersSorted() {
       ManagedObjectReference moRef = _countersData.getObject();
       PerformanceManager.ProviderSummary summary = getProviderSummary(moRef);

       List<PerformanceCounter> result = getCountersForTimeInterval(moRef, summary, _countersData);

       /* sort the list of counters */
       Collections.sort(result, new PerformanceCountersComparator());
       return result;
    }


    /**
     * Queries each supported interval separately: real time with the summary's refresh rate,
     * historical with a null interval. The results are concatenated with real time first, and the
     * caller re-sorts the combined list.
     */
    private List<PerformanceCounter> getCountersForTimeInterval(ManagedObjectReference entity,
                                                                PerformanceManager.ProviderSummary summary,
                                                                PerfCounterGroupsData countersData) {
      PerformanceManager.MetricId[] realtimeMetricIds = null;
       if(summary.currentSupported) {
          // get the realtime counters, supposing 20sec interval
          realtimeMetricIds = _perfManager.queryAvailableMetric(entity, null, null, summary.refreshRate);
       }
       // Turns null into an empty array, whether the interval was unsupported or the server
       // returned null, so the length checks and loops below need no null handling.
       realtimeMetricIds = ArrayUtils.nullToEmpty(
       realtimeMetricIds, PerformanceManager.MetricId[].class);

       PerformanceManager.MetricId[] historicalMetricIds = null;
       if (summary.summarySupported) {
          /* get the historical counters */
          historicalMetricIds = _perfManager.queryAvailableMetric(entity, null, null, null);
       }
       historicalMetricIds = ArrayUtils.nullToEmpty(
       historicalMetricIds, PerformanceManager.MetricId[].class);

       // Skips the cache lookup entirely when neither interval has metrics, for example for a
       // DistributedVirtualSwitch whose real-time query returns nothing.
       if (realtimeMetricIds.length == 0 && historicalMetricIds.length == 0) {
          return Collections.emptyList();
       }

       // One lookup for both arrays yields a map keyed by counter id; metrics whose id is missing
       // from it are skipped with a warning during counter creation.
       Map<Integer, PerformanceManager.CounterInfo> counterInfosById =
             _perfCounterCache.getCounterInfoMapForMetrics(
             realtimeMetricIds, historicalMetricIds, _perfManager);

       List<PerformanceCounter> realtimeCounters = PerformanceCounterUtil.createCounters(
       realtimeMetricIds, counterInfosById, PerformanceMetricTimeIntervals.REALTIME, countersData);

       List<PerformanceCounter> historicalCounters = PerformanceCounterUtil.createCounters(
       historicalMetricIds, counterInfosById, PerformanceMetricTimeIntervals.HISTORICAL_STATS, countersData);

       // The list returned by createCounters is an ArrayList, so appending the historical counters
       // to it is allowed.
       realtimeCounters.addAll(historicalCounters);

       return realtimeCounters;
    }



    /* utility methods */

    static PerformanceManager.ProviderSummary getProviderSummary(ManagedObjectReference moRef) {
       // Builds the summary locally from the entity type instead of asking the server; the type
       // string must equal a vim binding class's simple name, such as "HostSystem".
       PerformanceManager.ProviderSummary summary = new PerformanceManager.ProviderSummary();
       summary.setEntity(moRef);

       String type = moRef.getType();
       if (ClusterComputeResource.class.getSimpleName().equals(type) ||
          ResourcePool.class.getSimpleName().equals(type) ||
          Datastore.class.getSimpleName().equals(type) ||
          Folder.class.getSimpleName().equals(type) ||
          Datacenter.class.getSimpleName().equals(type) ||
          VirtualApp.class.getSimpleName().equals(type) ||
          StoragePod.class.getSimpleName().equals(type)) {

          // Aggregate and storage entities are historical only; the refresh rate -1 is never read,
          // because currentSupported is false.
          summary.setSummarySupported(true);
          summary.setCurrentSupported(false);
          summary.setRefreshRate(-1);
       }
       else if (VirtualMachine.class.getSimpleName().equals(type) ||
          HostSystem.class.getSimpleName().equals(type)) {

          // VirtualMachine and HostSystem get both intervals, with a 20 second real-time refresh
          // rate.
          summary.setSummarySupported(true);
          summary.setCurrentSupported(true);
          summary.setRefreshRate(20);
       }
       else if (DistributedVirtualSwitch.class.getSimpleName().equals(type)) {
          // Switches get real time only, so their historical query is never issued.
          summary.setSummarySupported(false);
          summary.setCurrentSupported(true);
          summary.setRefreshRate(20);
       }
       else {
          // Any other type, such as "Network", fails here, which aborts getAvailableCountersSorted
          // before any server call.
          throw new IllegalArgumentException("Not yet hardcoded summary for type " + type);
       }

       return summary;
    }

}

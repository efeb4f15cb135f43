package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Implementation of {@link PerformanceCounterProvider} that uses a list of
 * {@link PerformanceCounter} objects that were found for a given ESX Host/VM
 * object.
 * The PerObjectPerformanceCounterProvider class is instantiated with a list of
 * available performance counters and use this list to return available metric
 * IDs for a certain managed object, or information about a counter by its
 * metric ID.
 */
public class PerObjectPerformanceCounterProvider implements PerformanceCounterProvider {

   /**
    * The caller's list is kept by reference, not copied, so later changes to it affect every
    * lookup here.
    */
   private List<PerformanceCounter> _availableCounterList;

   /**
    * Instantiates a new instance of the class by caching a list of counters
    * associated with a given Host/VM.
    *
    * @param cachedCounters
    *           Host or VM counters that will be cached in order to be quickly
    *           accessed when search by counter ID and instance name is being
    *           performed.
    */
   public PerObjectPerformanceCounterProvider(
         final List<PerformanceCounter> cachedCounters) {
      Validate.notNull(cachedCounters);
      _availableCounterList = cachedCounters;
   }

   @Override
   public List<MetricId> getAvailableMetricIds(final ManagedObjectReference entity,
         final List<Integer> counterIds, final List<String> relatedDeviceIds,
         final PerformanceMetricTimeIntervals interval) {

      final List<MetricId> requiredMetrics = new ArrayList<MetricId>();
      // Return empty list if input argument is null.
      if (counterIds == null || relatedDeviceIds == null) {
         return requiredMetrics;
      }

      // Every historical interval is folded into HISTORICAL_STATS before comparison. A counter
      // matches such a request only if it was stored under HISTORICAL_STATS. A null interval is
      // not historical and matches only counters whose interval is null.
      final PerformanceMetricTimeIntervals cmpInterval = isHistorical(interval)
            ? PerformanceMetricTimeIntervals.HISTORICAL_STATS
            : interval;
      for (final PerformanceCounter counter : _availableCounterList) {
         final boolean isCounterIntervalEqual = cmpInterval == counter.interval;
         final boolean isCounterIncluded = counterIds.contains(counter.id);
         // "*" acts as a wildcard for every instance, but only when it is the first element of the
         // list.
         final boolean isDeviceIncluded = relatedDeviceIds
               .contains(counter.relatedDeviceId)
               || (!relatedDeviceIds.isEmpty() && "*".equals(relatedDeviceIds
                     .get(0)));
         // If both metric id and interval are equal and we don't have this
         // metric in the result list - add the metric in the list.
         if (isCounterIncluded && isCounterIntervalEqual && isDeviceIncluded
               && !containsMetricId(counter.metricId, requiredMetrics)) {
            requiredMetrics.add(counter.metricId);
         }
      }

      return requiredMetrics;
   }

   @Override
   public PerformanceCounter findCounterInfo(
         final ManagedObjectReference entity,
         final MetricId metricId) {

      for (final PerformanceCounter counter : _availableCounterList) {
         // The first counter with an equal id and instance wins. The method returns null when none
         // matches.
         final boolean isCounterIdEqual = counter.id == metricId.getCounterId();
         final boolean isInstanceEqual = counter.relatedDeviceId
               .equals(metricId.getInstance());

         if (isCounterIdEqual && isInstanceEqual) {
            return counter;
         }
      }

      return null;
   }

   /**
    * Search if metric Id is part of metric id list.
    *
    * @param metricId
    *           metric id to be searched for
    * @param metricIds
    *           a list of metric ids
    * @return true/false
    */
   private boolean containsMetricId(final MetricId metricId,
         final List<MetricId> metricIds) {
      for (final MetricId singleMetric : metricIds) {
         final boolean sameInstance = singleMetric.instance.equals(metricId.instance);
         final boolean sameCounter = singleMetric.counterId == metricId.counterId;
         if (sameInstance && sameCounter) {
            return true;
         }
      }
      return false;
   }

   /**
    * Checks whether the interval is served from historical statistics.
    *
    * @param interval
    *           the time interval
    * @return true if the interval uses historical statistics
    */
   private boolean isHistorical(final PerformanceMetricTimeIntervals interval) {
      // A null interval returns false here.
      if (PerformanceMetricTimeIntervals.CUSTOM.equals(interval)
            || PerformanceMetricTimeIntervals.LAST_DAY.equals(interval)
            || PerformanceMetricTimeIntervals.LAST_WEEK.equals(interval)
            || PerformanceMetricTimeIntervals.LAST_MONTH.equals(interval)
            || PerformanceMetricTimeIntervals.LAST_YEAR.equals(interval)
            || PerformanceMetricTimeIntervals.RAW_DATA_FEED.equals(interval)) {
         return true;
      }
      return false;
   }

}

/*
 * Fetches performance samples from the vim PerformanceManager for a list of entities.
 * prepareQuerySpec builds one query spec per entity from the explicitly requested metric ids plus
 * those the counter provider reports as available. executeQuery drops specs that have no metrics,
 * sends the rest in a single queryStats call, and turns the returned entity metrics into
 * PerformanceCounterStats. Spec setup and sample handling use helpers inherited from
 * BasePerformanceStats.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Implementation of {@link BasePerformanceStats} querying the vim PerformanceManager.
 *
 */
public class PerformanceStats extends BasePerformanceStats {

   private static final Log _logger =
      LogFactory.getLog(PerformanceStats.class);

   public PerformanceStats(List<ManagedObjectReference> moRefs,
                           PerformanceInfoQuerySpec params,
                           PerformanceManager performanceManager,
                           HistoricalInterval[] historicalIntervals,
                           PerformanceCounterProvider counterProvider) {
      super(moRefs, params, performanceManager, historicalIntervals, counterProvider);
   }

   @Override
   protected Map<ManagedObjectReference, PerformanceManager.QuerySpec> prepareQuerySpec() {
      // Keyed by entity, so a reference repeated in moRefs keeps only the last spec built for it.
      Map<ManagedObjectReference, PerformanceManager.QuerySpec> querySpecs =
         new HashMap<ManagedObjectReference, PerformanceManager.QuerySpec>(moRefs.size());

      for (ManagedObjectReference moRef : moRefs) {
         List<PerformanceManager.MetricId> metricIds = new ArrayList<PerformanceManager.MetricId>();

         // Explicit metric ids come first; if the provider also returns the same ids, a metric can
         // appear twice in the spec.
         if (hasMetricIdsItems()) {
            metricIds.addAll(Arrays.asList(originalParams.metricIds));
         }

         // Adds the metrics the provider resolves for this entity's requested counters, devices
         // and interval.
         List<PerformanceManager.MetricId> requiredMetrics = counterProvider.getAvailableMetricIds(moRef,
            originalParams.counterIds, originalParams.relatedDeviceIds, originalParams.interval);

         metricIds.addAll(requiredMetrics);

         PerformanceManager.QuerySpec querySpec = initBaseQuerySpec(moRef);
         // An entity with neither explicit nor available metrics gets an empty array, which
         // executeQuery filters out.
         querySpec.metricId = metricIds.toArray(new PerformanceManager.MetricId[0]);
         querySpecs.put(moRef, querySpec);
      }

      return querySpecs;
   }

   @Override
   protected List<PerformanceCounterStats> executeQuery(
      Map<ManagedObjectReference, PerformanceManager.QuerySpec> querySpecs) {

      // Only specs with at least one metric are sent; if every spec is empty, the server is not
      // called.
      List<PerformanceManager.QuerySpec> nonEmptySpecs =
         new ArrayList<PerformanceManager.QuerySpec>(querySpecs.size());
      for (PerformanceManager.QuerySpec querySpec : querySpecs.values()) {
         if (querySpec.metricId.length != 0) {
            nonEmptySpecs.add(querySpec);
         }
      }

      if (nonEmptySpecs.isEmpty()) {
         return Collections.emptyList();
      }

      _logger.debug("Calling PerfomanceManager.queryStats("+ nonEmptySpecs + ")" );

      // One round trip covers every remaining entity.
      PerformanceManager.EntityMetricBase[] entityMetricBaseArr = perfManager.queryStats(
         nonEmptySpecs.toArray(new PerformanceManager.QuerySpec[0]));

      // A null response is treated as no data.
      if (entityMetricBaseArr == null) {
         return Collections.emptyList();
      }

      return processResults(entityMetricBaseArr);
   }

   private List<PerformanceCounterStats> processResults(PerformanceManager.EntityMetricBase[] entityMetricBaseArr) {

      List<PerformanceCounterStats> result =
         new ArrayList<PerformanceCounterStats>(entityMetricBaseArr.length);

      for (PerformanceManager.EntityMetricBase entityMetricBase : entityMetricBaseArr) {
         PerformanceManager.MetricSeries[] metricSeries = null;
         // Only EntityMetric and EntityMetricCSV are read; any other subtype, or a null value
         // series, adds nothing for that entity.
         if (entityMetricBase instanceof PerformanceManager.EntityMetric) {
            metricSeries = ((PerformanceManager.EntityMetric)entityMetricBase).getValue();
         } else if (entityMetricBase instanceof PerformanceManager.EntityMetricCSV) {
            metricSeries = ((PerformanceManager.EntityMetricCSV)entityMetricBase).getValue();
         }

         if (metricSeries != null) {
            // The timestamps taken from the entity metric are passed with its series to the
            // inherited addValuesToResult, which appends to the shared result list.
            Date[] samples = extractSamples(entityMetricBase);
            addValuesToResult(metricSeries, entityMetricBase.getEntity(), samples, result);
         }
      }

      return result;
   }
}

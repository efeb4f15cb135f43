/*
 * Runs one composite performance query for a single host and splits the reply into per-counter
 * stats for the host and for its VMs. The base class getStats calls prepareQuerySpec, then
 * executeQuery, then fills time gaps, all keyed by the one moRef. prepareQuerySpec builds a single
 * metric id with the host-level instance and at most one counter id. executeQuery sends it once,
 * keeps the host series only when requested, and filters the child VM series against
 * relatedDeviceIds. VM names come from one batched QueryService lookup and are used to label each
 * VM's counters.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.cis.data.api.PropertyPredicate;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompositePerformanceStats extends BasePerformanceStats{

   private static final Log _logger = LogFactory.getLog(CompositePerformanceStats.class);

   private final QueryService _queryService;

   private final PerformanceCounterCache _perfCounterCache;

   public CompositePerformanceStats(
         ManagedObjectReference moRef,
         QueryService queryService,
         PerformanceManager performanceManager,
         PerformanceInfoQuerySpec params,
         PerformanceCounterProvider counterProvider,
         PerformanceCounterCache perfCounterCache){
      // Passing null historical intervals makes the base class fetch them lazily from the
      // PerformanceManager, and only for non-realtime queries.
      super(Collections.singletonList(moRef), params, performanceManager, null, counterProvider);
      _queryService = queryService;
      _perfCounterCache = perfCounterCache;
   }

   @Override
   protected Map<ManagedObjectReference, PerformanceManager.QuerySpec> prepareQuerySpec() {
      PerformanceManager.MetricId metricId = new PerformanceManager.MetricId();

      // Instance is always "".
      // Composite stats are a host-level query that also retrieves the values for all of its VMs.
      metricId.instance = HOST_REFERENCE;

      // Only the first requested counter id is sent; when none are given, counterId is left unset.
      if (hasCounterIdsItems()) {
         metricId.counterId = this.originalParams.counterIds.get(0).intValue();
      }

      ManagedObjectReference moRef = this.moRefs.get(0);
      // The base spec carries the entity, the optional format, and either a time range with a
      // sample interval or, for REALTIME, the entity's refresh rate.
      PerformanceManager.QuerySpec querySpec = initBaseQuerySpec(moRef);
      querySpec.metricId = new PerformanceManager.MetricId[] { metricId };

      // The key must be the same moRef that executeQuery looks up and that completeStats matches
      // against each result's entity.
      return Collections.singletonMap(moRef, querySpec);
   }

   @Override
   protected List<PerformanceCounterStats> executeQuery(
         Map<ManagedObjectReference, PerformanceManager.QuerySpec> querySpecs) {

      // querySpecs can contain only one entity!!!
      PerformanceManager.QuerySpec querySpec = querySpecs.get(this.moRefs.get(0));

      // An empty metricId array returns no stats without contacting the server.
      if (querySpec.metricId.length == 0) {
         return Collections.emptyList();
      }

      // get composite stats
      _logger.debug("Calling PerformanceManager.queryCompositeStats(" + querySpec + ")");
      // This single server call returns the host's series in entity and each VM's series in
      // childEntity.
      PerformanceManager.CompositeEntityMetric compositeMetric =
            this.perfManager.queryCompositeStats(querySpec);

      List<PerformanceCounterStats> result = new ArrayList<>();

      // process host alone
      if (isHostStatsRequested()) {
         // Host stats are included when relatedDeviceIds contains the wildcard or the
         // HOST_REFERENCE entry.
         result.addAll(retrieveHostStats(compositeMetric));
      }

      // process VMs' information
      result.addAll(retrieveRequestedVMStats(compositeMetric));
      return result;
   }

   private List<PerformanceCounterStats> retrieveHostStats(
         PerformanceManager.CompositeEntityMetric compositeMetric) {

      List<PerformanceCounterStats> result = new ArrayList<PerformanceCounterStats>();

      // the actual interesting part for entityMetricBase
      PerformanceManager.EntityMetricBase entityMetricBase = compositeMetric.entity;
      // The host entry is read as CSV form, so extractSamples takes every second comma-separated
      // item as a timestamp; for example, four items give two dates.
      PerformanceManager.EntityMetricCSV entityMetric = (PerformanceManager.EntityMetricCSV)entityMetricBase;

      if (entityMetric != null && entityMetric.getValue() != null) {
         PerformanceManager.MetricSeries[] metricSeriesArray = entityMetric.getValue();

         Date[] samples = extractSamples(entityMetricBase);

         // using metricSeries try to construct the PerformanceCounterStats
         addValuesToResult(metricSeriesArray, entityMetric.entity, samples, result);
      }

      return result;
   }

   /**
    * Extract VM stats from the composite metric.
    */
   private List<PerformanceCounterStats> retrieveRequestedVMStats(
         PerformanceManager.CompositeEntityMetric compositeMetric)
   {
      final PerformanceManager.EntityMetricBase[] vmEntityMetricBaseArr = compositeMetric.childEntity;
      // Without child entities the result holds at most the host stats.
      if (vmEntityMetricBaseArr == null) {
         // no VM stats
         return Collections.emptyList();
      }
      List<ManagedObjectReference> vms = new ArrayList<>(vmEntityMetricBaseArr.length);
      for (PerformanceManager.EntityMetricBase emb : vmEntityMetricBaseArr) {
         vms.add(emb.entity);
      }
      // One batched lookup returns key and name for every child VM, instead of one query per VM.
      ResultSet vmNames = this._queryService
            .select(new String[] { Constants.KEY_PROPERTY, Constants.NAME_PROPERTY })
            .from(new String[] {VirtualMachine.class.getSimpleName()})
            .where(Constants.KEY_PROPERTY, PropertyPredicate.ComparisonOperator.IN, vms)
            .opId("retrieve-composite-stats-vm-names")
            .fetch();

      // A VM that is missing from the lookup result maps to a null name, which is then passed to
      // createCounter unchanged.
      Map<ManagedObjectReference, String> vmNameMap = new HashMap<>();
      for(ResourceItem ri : vmNames.getItems()) {
         ManagedObjectReference key = (ManagedObjectReference) ri.getKey();
         String name = (String) ri.get(Constants.NAME_PROPERTY);
         vmNameMap.put(key, name);
      }

      List<PerformanceCounterStats> result = new ArrayList<PerformanceCounterStats>();

      for (PerformanceManager.EntityMetricBase entityMetricBase : vmEntityMetricBaseArr) {
         PerformanceManager.EntityMetricCSV entityMetric = (PerformanceManager.EntityMetricCSV)entityMetricBase;
         // A VM entry with no value series contributes nothing.
         if(entityMetric.value == null) {
            continue;
         }

         String vmName = vmNameMap.get(entityMetric.entity);
         if (isVmRequested(entityMetric.entity)) {
            // add it to result
            Date[] samples = extractSamples(entityMetricBase);

            PerformanceManager.MetricSeriesCSV[] value = entityMetric.getValue();
            for (PerformanceManager.MetricSeries metricSeries : value) {
               int counterId = metricSeries.getId().counterId;
               // Counter info comes from the shared cache by id. createCounter receives the VM
               // name, so the same counter id is labelled separately for each VM.
               PerformanceManager.CounterInfo counterInfo = this._perfCounterCache.getCounterById(this.perfManager, counterId);
               PerformanceCounter performanceCounter = PerformanceCounterUtil.createCounter(counterInfo, vmName);
               // using metricSeries try to construct the PerformanceCounterStats
               PerformanceCounterStats stats = new PerformanceCounterStats();
               stats.entity = entityMetricBase.entity;
               stats.performanceCounter = performanceCounter;
               // If the VM's value count differs from its sample count,
               // createPerfMetricStatsValues returns an empty array for this counter.
               stats.statistics = createPerfMetricStatsValues(
                     samples,
                     BasePerformanceStats.extractValues(metricSeries),
                     stats.performanceCounter.statsUnitKey,
                     stats.performanceCounter.isUptime);
               result.add(stats);
            }
         }
      }
      return result;
   }

   /**
    * Cheks if the VM with the given managed object reference is requested in the original query
    * @param vmMor to check for.
    * @return true if the MO is in list of Ids for which stats are requested
    */
   private boolean isVmRequested(ManagedObjectReference vmMor) {
      List<String> reqVmNames = this.originalParams.relatedDeviceIds;
      String moString = ManagedObjectUtil.morefToString(vmMor);
      // relatedDeviceIds holds string ids, so the reference is converted with morefToString before
      // comparison; the wildcard matches every VM.
      return reqVmNames.contains(ANY_RELATED_DEVICE_ID) || reqVmNames.contains(moString);
   }

   private boolean isHostStatsRequested() {
      List<String> reqVmNames = this.originalParams.relatedDeviceIds;
      return reqVmNames.contains(ANY_RELATED_DEVICE_ID) || reqVmNames.contains(HOST_REFERENCE);
   }
}

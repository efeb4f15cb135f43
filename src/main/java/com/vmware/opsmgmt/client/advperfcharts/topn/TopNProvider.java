/*
 * Ranks the objects related to a queried object by one performance counter over a time range.
 * queryReports gets the server's performance manager and its historical intervals once, then runs
 * each requested report through queryReport. queryReport finds the report's counter with
 * findCounter and lists the related objects with retrieveRankedObjects. It then fetches one
 * aggregate series per object through the stats proxy, sums each series and keeps the first ten
 * after sorting. Results come back in the order the report ids were given, each with its id, the
 * counter's level and the kept stats.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricStatValue;
import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;
import com.vmware.opsmgmt.client.advperfcharts.topn.metricid.MetricIdData;
import com.vmware.opsmgmt.client.advperfcharts.topn.metricid.ObjectNameTranslator;
import com.vmware.opsmgmt.client.advperfcharts.util.Constants;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterCache;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterUtil;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceManagerUtil;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceStatsProxy;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.fault.RestrictedByAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs top-N reports from the server's performance manager: the objects a report ranks are
 * queried for its counter, and the ten with the largest sums are kept.
 */
public class TopNProvider {
   private static final Log _logger = LogFactory.getLog(TopNProvider.class);
   /**
    * Upper bound on the series kept per report; fewer are kept when fewer objects return stats.
    */
   private static final int TOP_10 = 10;

   private final PerformanceManagerUtil _performanceManagerUtil;
   private final QueryService _queryService;
   private final PerformanceCounterCache _perfCounterCache;
   /**
    * Keyed by report id; a query naming an id absent from this map fails as a whole in
    * queryReports.
    */
   private final Map<String, ReportDescriptor> _reportDescriptors;
   /**
    * One proxy serves every report and every call of this provider.
    */
   private final PerformanceStatsProxy _statsProxy = new PerformanceStatsProxy();

   public TopNProvider(PerformanceManagerUtil performanceManagerUtil,
         QueryServiceFactory queryServiceFactory, PerformanceCounterCache perfCounterCache,
         Map<String, ReportDescriptor> reportDescriptors) {
      _performanceManagerUtil = performanceManagerUtil;
      // The query service is fetched once here and reused by every retrieveRankedObjects call.
      _queryService = queryServiceFactory.getQueryService();
      _perfCounterCache = perfCounterCache;
      _reportDescriptors = reportDescriptors;
   }

   /**
    * Runs each report of the query in order. A report restricted by an administrator gets that
    * error code and no stats, and the other reports still run.
    *
    * @throws IllegalArgumentException for a report id with no descriptor
    */
   public List<TopNResult> queryReports(ManagedObjectReference objectRef, TopNQuery query)
         throws Exception {
      // Every report in the query uses the performance manager of the queried object's server, so
      // all ranked objects are read from that one server.
      final PerformanceManager perfManager =
            _performanceManagerUtil.getPerformanceManager(objectRef.getServerGuid());
      // Read once per query and handed to each report, rather than once per report.
      final HistoricalInterval[] historicalIntervals = perfManager.getHistoricalInterval();
      final List<TopNResult> results = new ArrayList<>(query.reportIds.size());
      for (String reportId : query.reportIds) {
         final ReportDescriptor descriptor = _reportDescriptors.get(reportId);
         // Thrown from inside the loop, so the results of earlier reports are discarded and the
         // caller gets none.
         if (descriptor == null) {
            throw new IllegalArgumentException("Unsupported reportId: " + reportId);
         }
         final TopNResult result = new TopNResult();
         result.reportId = reportId;
         // Pre-set so that a report that finds no counter, finds no objects or is restricted still
         // returns an empty list rather than null; requiredLevel stays null in those cases.
         result.stats = Collections.emptyList();
         try {
            queryReport(objectRef, query.timeRange, descriptor, perfManager, historicalIntervals,
                  result);
         } catch (RestrictedByAdministrator e) {
            _logger.error("Failed to retrieve top-N stats for report " + reportId, e);
            result.errorCode = QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
         }
         results.add(result);
      }
      return results;
   }

   private void queryReport(ManagedObjectReference objectRef, TimeRange timeRange,
         ReportDescriptor descriptor, PerformanceManager perfManager,
         HistoricalInterval[] historicalIntervals, TopNResult result) throws Exception {
      // Only the first counter id of the descriptor is used; an empty counter list would make
      // get(0) throw.
      final CounterInfo counter = findCounter(descriptor.getCounterIds().get(0), perfManager);
      // The object lookup runs even when no counter matches, since both are fetched before the
      // check.
      final Map<ManagedObjectReference, String> objectNames = retrieveRankedObjects(objectRef,
            descriptor);
      // Returning here leaves stats empty and requiredLevel unset.
      if (counter == null || objectNames.isEmpty()) {
         return;
      }
      result.requiredLevel = counter.level;

      final MetricIdData metricIdData = new MetricIdData();
      metricIdData.queriedMetricIds = new HashMap<>();
      // Each object is asked only for the counter's aggregate instance "", which
      // ObjectNameTranslator labels with the object's name rather than an instance id.
      for (ManagedObjectReference object : objectNames.keySet()) {
         metricIdData.queriedMetricIds.put(object,
               Collections.singletonList(new PerformanceManager.MetricId(counter.key, "")));
      }
      metricIdData.nameTranslator = new ObjectNameTranslator(objectNames);

      final PerformanceInfoQuerySpec spec = new PerformanceInfoQuerySpec();
      spec.interval = timeRange.interval;
      spec.startDate = timeRange.startDate;
      spec.endDate = timeRange.endDate;
      spec.counterIds = Collections.singletonList(counter.key);
      // A single "" device id matches the aggregate instance set on every metric id above.
      spec.relatedDeviceIds = Collections.singletonList("");

      // The counter list holds just the one matched counter, so each returned stat is one object's
      // series of it.
      final List<PerformanceCounterStats> stats = _statsProxy.getStats(
            new ArrayList<>(objectNames.keySet()), spec, perfManager, historicalIntervals,
            new GlobalPerformanceCounterProvider(
                  PerformanceCounterUtil.createCounters(new CounterInfo[] { counter }),
                  metricIdData));

      final List<CounterStatsSummation> sums = new ArrayList<>(stats.size());
      for (PerformanceCounterStats stat : stats) {
         final CounterStatsSummation summation = new CounterStatsSummation();
         summation.stat = stat;
         // Samples equal to MISSING_STAT_VALUE are skipped so that gaps don't change a sum: values
         // 5, missing, 7 give 12.
         for (PerformanceMetricStatValue value : stat.statistics) {
            if (value.value != PerformanceManagerUtil.MISSING_STAT_VALUE) {
               summation.sum += value.value;
            }
         }
         sums.add(summation);
      }
      // Sorts in descending order of the comparator, so the prefix taken below starts with the
      // series it ranks greatest.
      Collections.sort(sums, Collections.reverseOrder(new CounterStatsSummationComparator()));

      result.stats = new ArrayList<>(TOP_10);
      // min keeps subList in range: 15 sums keep the first 10, and 3 sums keep all 3.
      for (CounterStatsSummation summation : sums.subList(0, Math.min(TOP_10, sums.size()))) {
         result.stats.add(summation.stat);
      }
   }

   /**
    * @return the server's counter with the group, name and rollup keys of the id, or null
    */
   private CounterInfo findCounter(CounterId counterId, PerformanceManager perfManager) {
      // A linear scan of the server's cached counters; the first match wins.
      for (CounterInfo counter : _perfCounterCache.getCountersForServer(perfManager)) {
         if (counterId.getGroupKey().equals(counter.groupInfo.key)
               && counterId.getNameKey().equals(counter.nameInfo.key)
               && counterId.getRollupType().equals(counter.rollupType.name())) {
            return counter;
         }
      }
      return null;
   }

   /**
    * @return the names of the objects of the report's types whose relation is the object
    */
   private Map<ManagedObjectReference, String> retrieveRankedObjects(
         ManagedObjectReference objectRef, ReportDescriptor descriptor) {
      // Selects name and key of the objects of any of the report's types whose relation property
      // equals the queried reference; the opId tags the call with that reference's string form.
      final List<ResourceItem> items = _queryService
            .select(Constants.NAME_PROPERTY, Constants.KEY_PROPERTY)
            .from(descriptor.getObjectTypes().toArray(new String[0]))
            .where(descriptor.getRelation(), ComparisonOperator.EQUAL, objectRef)
            .opId(ManagedObjectUtil.morefToString(objectRef) + ".topNObjects")
            .fetch()
            .getItems();
      // A LinkedHashMap keeps the fetched order, and a key returned twice keeps its first position
      // but takes the later name.
      final Map<ManagedObjectReference, String> objectNames = new LinkedHashMap<>();
      for (ResourceItem item : items) {
         objectNames.put((ManagedObjectReference) item.get(Constants.KEY_PROPERTY),
               (String) item.get(Constants.NAME_PROPERTY));
      }
      return objectNames;
   }
}

/*
 * Answers three performance queries for a managed object and shapes the results for charting.
 * getPerformanceStats picks a stats source by chart type and converts each counter's statistics to
 * a series through the injected adapter. It reports an administrator restriction as an error code
 * instead of throwing. getTopNStats maps each top-N report to a result carrying its id, required
 * level, error code and converted series. getTopNPerfChartsStats passes the query straight to the
 * second top-N provider. All collaborators arrive through the constructor and are never
 * reassigned.
 */
package com.vmware.opsmgmt.client.advperfcharts.impl;

import com.vmware.cis.data.api.QueryService;
import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptionsAdapter;
import com.vmware.opsmgmt.client.advperfcharts.ChartTypes;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceStatsData;
import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;
import com.vmware.opsmgmt.client.advperfcharts.topn.ChartSeriesTopNResult;
import com.vmware.opsmgmt.client.advperfcharts.topn.PerfchartsServiceTopNProvider;
import com.vmware.opsmgmt.client.advperfcharts.topn.TopNProvider;
import com.vmware.opsmgmt.client.advperfcharts.topn.TopNQuery;
import com.vmware.opsmgmt.client.advperfcharts.topn.TopNResult;
import com.vmware.opsmgmt.client.advperfcharts.util.CompositePerformanceStats;
import com.vmware.opsmgmt.client.advperfcharts.util.PerObjectPerformanceCounterProvider;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterCache;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterProvider;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceManagerUtil;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceStatsCollector;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.fault.RestrictedByAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Performance stats property provider.
 *
 */
public class PerformanceStatsPropertyProvider implements PropertyProviderBean
{
   private static final Log _logger = LogFactory
         .getLog(PerformanceStatsPropertyProvider.class);

   private final QueryService _queryService;
   private final PerformanceManagerUtil       _performanceManagerUtil;
   private final ChartSeriesOptionsAdapter    _chartSeriesOptionsAdapter;
   private final TopNProvider                 _topNProvider;
   private final PerfchartsServiceTopNProvider _topNPerfchartsProvider;
   private final PerformanceCounterCache      _perfCounterCache;

   public PerformanceStatsPropertyProvider(QueryService queryService,
         PerformanceManagerUtil       performanceManagerUtil,
         ChartSeriesOptionsAdapter  chartSeriesOptionsAdapter,
         TopNProvider               topNProvider,
         PerfchartsServiceTopNProvider topNPerfchartsProvider,
         PerformanceCounterCache    perfCounterCache)
   {
      _queryService = queryService;
      _performanceManagerUtil = performanceManagerUtil;
      _chartSeriesOptionsAdapter = chartSeriesOptionsAdapter;
      _topNProvider = topNProvider;
      _topNPerfchartsProvider = topNPerfchartsProvider;
      _perfCounterCache = perfCounterCache;
   }

   /**
    * Get performance stats property
    * @param mor
    * @param params
    * @return PerformanceStatsData
    * @throws Exception
    */
   @type("Datacenter,ResourcePool,ClusterComputeResource,HostSystem,Datastore,VirtualMachine,VirtualApp")
   public PerformanceStatsData getPerformanceStats(ManagedObjectReference mor,
         PerformanceInfoQuerySpec params) throws Exception
   {
      // The counter provider is built only from the counters the request lists as available, and
      // is handed to whichever stats source is chosen below.
      PerformanceCounterProvider counterProvider = new PerObjectPerformanceCounterProvider(
            params.availableCounters);
      // The performance manager is looked up by the object's server before the try block, so a
      // failure here propagates rather than becoming an error code.
      PerformanceManager performanceManager = _performanceManagerUtil
            .getPerformanceManager(mor.getServerGuid());
      PerformanceStatsData result = new PerformanceStatsData();
      try
      {
        List<PerformanceCounterStats> stats;
        // Line and stacked graphs read statistics straight from the collector. Every other chart
        // type goes through the composite source, which also gets the query service and counter
        // cache.
        if ( params.chartType == ChartTypes.LINE_GRAPH
                 || params.chartType == ChartTypes.STACKED_GRAPH )
        {
           // direct collector for line and stacked graphs
           PerformanceStatsCollector pcsc = new PerformanceStatsCollector(
                 mor, performanceManager, params, counterProvider);
           stats = pcsc.getStats();
        }
        else
        {
            CompositePerformanceStats statsProvider = new CompositePerformanceStats(
                    mor, _queryService, performanceManager, params,
                    counterProvider, _perfCounterCache);
            stats = statsProvider.getStats();
        }
        // Set only on success; when the restriction is caught below, this field stays unset and
        // errorCode carries the outcome.
        result.queriedPerformanceStats = chartSeriesFromStats(stats);
      }
      catch (RestrictedByAdministrator e)
      {
         // Only RestrictedByAdministrator is converted; any other exception from the stats sources
         // reaches the caller through the throws clause.
         _logger.error("Failed to retrieve performance counter stats", e);
         result.errorCode = QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
      }
      return result;
   }

   /**
    * Get TopN stats for vcenter provider
    * @param mor
    * @param query
    * @return list of ChartSeriesTopNResult
    * @throws Exception
    */
   @type("Datacenter,ResourcePool,ClusterComputeResource,StoragePod,HostSystem,Datastore,VirtualMachine,VirtualApp")
   public List<ChartSeriesTopNResult> getTopNStats(ManagedObjectReference mor,
         TopNQuery query) throws Exception
   {
      List<ChartSeriesTopNResult> result = new ArrayList<ChartSeriesTopNResult>();
      // One result is produced per report, in the order the provider returns them. A report
      // without stats still appears, with its error code and an empty series list rather than
      // null.
      List<TopNResult> topNResults = _topNProvider.queryReports(mor, query);
      for (TopNResult topNResult : topNResults)
      {
         ChartSeriesTopNResult seriesTopNResult = new ChartSeriesTopNResult();
         seriesTopNResult.reportId = topNResult.reportId;
         seriesTopNResult.requiredLevel = topNResult.requiredLevel;
         seriesTopNResult.errorCode = topNResult.errorCode;
         seriesTopNResult.series = new ArrayList<ChartSeriesOptions>();
         if (topNResult.stats != null)
         {
            for(PerformanceCounterStats stat : topNResult.stats)
            {
               // Each stat converts through the same adapter used by getPerformanceStats, so both
               // paths produce series of the same shape.
               seriesTopNResult.series.add(_chartSeriesOptionsAdapter.createSeriesOptions(stat));
            }
         }
         result.add(seriesTopNResult);
      }
      return result;
   }

   /**
    * Get TopN stats for perfcharts-service provider
    * @param mor
    * @param query
    * @return ChartSeriesTopNResult
    * @throws Exception
    */
   @type("Datacenter,ResourcePool,ClusterComputeResource,StoragePod,HostSystem,VirtualMachine,VirtualApp")
   public ChartSeriesTopNResult getTopNPerfChartsStats(ManagedObjectReference mor,
         TopNQuery query) throws Exception
   {
      // The second provider already returns a chart-ready result, so nothing is converted here;
      // its @type list omits Datastore, which getTopNStats accepts.
      return _topNPerfchartsProvider.queryReports(mor, query);
   }

   private List<ChartSeriesOptions> chartSeriesFromStats(
         List<PerformanceCounterStats> stats)
   {
      // A null stats list yields an immutable empty list, so callers never get a null series list
      // from this method.
      if ( stats == null )
      {
         return Collections.emptyList();
      }

      // Presized to the input; series order matches stats order one for one.
      List<ChartSeriesOptions> series = new ArrayList<ChartSeriesOptions>(
            stats.size());
      for ( PerformanceCounterStats stat : stats )
      {
         series.add(_chartSeriesOptionsAdapter.createSeriesOptions(stat));
      }
      return series;
   }
}

/*
 * Builds PerfchartsServiceTopNProvider instances by hand, from report descriptors and the top-N
 * service beans of the test context. Each built provider is then queried for a cluster. The checks
 * cover the time window computed for each interval, including custom dates and a rejected
 * interval. They also cover the legend unit taken from a report's counter, and the result for a
 * report id the provider has no route for.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptionsAdapter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;
import com.vmware.opsmgmt.client.advperfcharts.highcharts.VerboseLineChartSeriesOptions;
import com.vmware.vcenter.stats.topn.datastore.ByDatacenter;
import com.vmware.vcenter.stats.topn.datastore.ByStoragePod;
import com.vmware.vcenter.stats.topn.host.ByCluster;
import com.vmware.vcenter.stats.topn.resourcechild.ByResourcePool;
import com.vmware.vcenter.stats.topn.resourcechild.ByVapp;
import com.vmware.vcenter.stats.topn.vm.ByHost;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Top-N reports from the server's top-N services: their time range, their unit, their routing.
 */
public class PerfchartsServiceTopNProviderTest extends PluginFixture {

   /**
    * Durations in milliseconds; OFFSET is one minute.
    */
   private static final long HOUR = 3600000L;
   private static final long DAY = 24 * HOUR;
   /**
    * The custom-range case shows the provider moves the start forward by OFFSET and leaves the end
    * alone, so preset spans are measured with OFFSET added back.
    */
   private static final long OFFSET = 60000L;

   private static TopNQuery query(PerformanceMetricTimeIntervals interval, String reportId) {
      // The query holds one report id and an interval; startDate and endDate stay null unless a
      // test sets them.
      TopNQuery query = new TopNQuery();
      query.timeRange = new TimeRange();
      query.timeRange.interval = interval;
      query.reportIds = List.of(reportId);
      return query;
   }

   /** A provider whose hosts-of-cluster report ids rank by the given counters. */
   private static PerfchartsServiceTopNProvider provider(String... counters) {
      // Insertion order is kept, so counters map to report ids in the order given.
      Map<String, ReportDescriptor> descriptors = new LinkedHashMap<>();
      String[] reports = { "clusterStackedCpuReport", "clusterStackedMemReport",
            "clusterStackedDiskReport", "clusterStackedNetReport" };
      // Each counter string is split on dots into group, name and rollup. The first four take the
      // cluster report ids in order, and any further counter gets "<group>Report", e.g.
      // "vm.cpu.average" becomes "vmReport". Every descriptor targets HostSystem under "cluster".
      for (int i = 0; i < counters.length; i++) {
         String[] keys = counters[i].split("\\.");
         descriptors.put(i < reports.length ? reports[i] : keys[0] + "Report", new ReportDescriptor(
               List.of(new CounterId(keys[0], keys[1], keys[2])), List.of("HostSystem"), "cluster"));
      }
      // resourcechild.ByCluster is written out in full because the imported ByCluster is the host
      // one; each service bean is fetched by its name.
      return new PerfchartsServiceTopNProvider(descriptors,
            context.getBean(ChartSeriesOptionsAdapter.class), context.getBean("topHostsByCluster",
            ByCluster.class), context.getBean("topRpsByCluster",
            com.vmware.vcenter.stats.topn.resourcechild.ByCluster.class),
            context.getBean("topRpsByRp", ByResourcePool.class),
            context.getBean("topRpsByVApp", ByVapp.class),
            context.getBean("topVmsByHost", ByHost.class),
            context.getBean("topDatastoresByDatacenter", ByDatacenter.class),
            context.getBean("topDatastoresByPod", ByStoragePod.class));
   }

   private static long span(ChartSeriesTopNResult result) {
      return result.intervalEndTimestamp - result.intervalStartTimestamp;
   }

   @Test
   public void eachIntervalStartsOneUnitBackPlusTheOffset() throws Exception {
      PerfchartsServiceTopNProvider provider = provider("cpu.usage.average");
      // the shortest and longest span of each, a daylight saving change included
      long[][] expected = { { HOUR, HOUR }, { DAY - HOUR, DAY + HOUR },
            { 7 * DAY - HOUR, 7 * DAY + HOUR }, { 28 * DAY - HOUR, 31 * DAY + HOUR },
            { 365 * DAY - HOUR, 366 * DAY + HOUR } };
      PerformanceMetricTimeIntervals[] intervals = { PerformanceMetricTimeIntervals.REALTIME,
            PerformanceMetricTimeIntervals.LAST_DAY, PerformanceMetricTimeIntervals.LAST_WEEK,
            PerformanceMetricTimeIntervals.LAST_MONTH, PerformanceMetricTimeIntervals.LAST_YEAR };
      for (int i = 0; i < intervals.length; i++) {
         ChartSeriesTopNResult result = provider.queryReports(ref("ClusterComputeResource:domain-c1"),
               query(intervals[i], "clusterStackedCpuReport"));
         // For LAST_DAY the start is end minus one day plus one minute, so span is DAY - OFFSET
         // and adding OFFSET gives DAY, within an hour either way. LAST_MONTH may run from 28 to
         // 31 days.
         long span = span(result) + OFFSET;
         assertTrue(span >= expected[i][0] && span <= expected[i][1], intervals[i] + " " + span);
         // The end is taken as the current time, allowed five seconds of drift.
         assertEquals(System.currentTimeMillis(), result.intervalEndTimestamp, 5000L);
      }

      TopNQuery custom = query(PerformanceMetricTimeIntervals.CUSTOM, "clusterStackedCpuReport");
      custom.timeRange.startDate = new Date(1700000000000L);
      custom.timeRange.endDate = new Date(1700000000000L + DAY);
      ChartSeriesTopNResult result = provider.queryReports(ref("ClusterComputeResource:domain-c1"),
            custom);
      // Start is 1700000000000 + 60000 = 1700000060000; the end is the given end date unchanged.
      assertEquals(1700000000000L + OFFSET, result.intervalStartTimestamp);
      assertEquals(1700000000000L + DAY, result.intervalEndTimestamp);

      // HISTORICAL_STATS is not a range the provider accepts and ends in InvalidArgument instead
      // of a result.
      assertThrows(InvalidArgument.class, () -> provider.queryReports(
            ref("ClusterComputeResource:domain-c1"),
            query(PerformanceMetricTimeIntervals.HISTORICAL_STATS, "clusterStackedCpuReport")));
   }

   @Test
   public void unitComesFromTheReportCounter() throws Exception {
      // The unit comes from the counter, not the report id. cpu.usage.average gives MHz while
      // cpu.usage.percent gives %, and mem.usage.none gives an empty unit.
      PerfchartsServiceTopNProvider provider = provider("cpu.usage.average", "mem.usage.average",
            "disk.usage.average", "net.usage.average");
      PerfchartsServiceTopNProvider percent = provider("cpu.usage.percent", "space.usage.average",
            "mem.usage.none");
      String[][] expected = { { "MHz", "MB", "KB/s", "Mbps" }, { "%", "GB", "" } };
      PerfchartsServiceTopNProvider[] providers = { provider, percent };
      String[] reports = { "clusterStackedCpuReport", "clusterStackedMemReport",
            "clusterStackedDiskReport", "clusterStackedNetReport" };
      for (int p = 0; p < providers.length; p++) {
         // The second provider has only three reports, so the inner loop is bounded by its row of
         // expected units.
         for (int i = 0; i < expected[p].length; i++) {
            ChartSeriesTopNResult result = providers[p].queryReports(
                  ref("ClusterComputeResource:domain-c1"),
                  query(PerformanceMetricTimeIntervals.LAST_DAY, reports[i]));
            // The first series of each report is read as a verbose line series to reach its legend
            // unit.
            VerboseLineChartSeriesOptions series =
                  (VerboseLineChartSeriesOptions) result.series.get(0);
            assertEquals(expected[p][i], series.legendItem.units);
         }
      }
   }

   @Test
   public void unroutedReportGivesTimestampsAndNoSeries() throws Exception {
      // The fifth counter is registered as "vmReport". The provider has no service for it, so it
      // answers with the report id, timestamps and an empty series, and no error code.
      ChartSeriesTopNResult result = provider("cpu.usage.average", "mem.usage.average",
            "disk.usage.average", "net.usage.average", "vm.cpu.average").queryReports(
                  ref("ClusterComputeResource:domain-c1"),
                  query(PerformanceMetricTimeIntervals.LAST_DAY, "vmReport"));

      assertEquals("vmReport", result.reportId);
      assertTrue(result.series.isEmpty());
      assertNull(result.errorCode);
      // The window still follows LAST_DAY: DAY - OFFSET, within an hour.
      assertEquals(DAY - OFFSET, span(result), HOUR);
   }
}

/*
 * Runs the plug-in's performanceStats, topNStats and topNPerfChartsStats properties against the
 * sample inventory through PluginFixture. Chart specs and top-N queries are passed as JSON
 * strings, built inline or by topN. The tests check series steps, trailing values, legend names
 * and the rank order of top-N series. The last test checks that unknown report ids and a spec
 * without available counters are refused.
 */
package com.vmware.opsmgmt.client.advperfcharts.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceStatsData;
import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;
import com.vmware.opsmgmt.client.advperfcharts.highcharts.LineChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.highcharts.VerboseLineChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.topn.ChartSeriesTopNResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The chart series and top-N jobs of PerformanceStatsPropertyProvider, through the plug-in's start and the
 * stand-in server.
 */
public class PerformanceStatsJobsTest extends PluginFixture {

   /** The host's aggregate CPU usage counter, historical; its unit is percent. */
   private static final String HISTORICAL_CPU = "{\"id\":1,\"metricId\":{\"counterId\":1,"
         + "\"instance\":\"\"},\"relatedDeviceId\":\"\",\"relatedDeviceName\":\"esx-01.lab\","
         + "\"interval\":\"HISTORICAL_STATS\",\"statsUnitKey\":\"percent\"}";

   /**
    * Fails on any error code, so tests using it cover only successful queries.
    */
   private static List<ChartSeriesOptions> stats(String object, String spec) throws Exception {
      PerformanceStatsData data = query(object, "performanceStats", spec);
      assertNull(data.errorCode);
      return data.queriedPerformanceStats;
   }

   /**
    * Takes the final count samples, where the recent values sit: a 10-sample series with count 4
    * gives indexes 6 to 9.
    */
   private static Float[] last(ChartSeriesOptions series, int count) {
      Float[] data = ((LineChartSeriesOptions) series).data;
      return Arrays.copyOfRange(data, data.length - count, data.length);
   }

   @Test
   public void lastDayLineGraphFillsGapsAndDividesPercent() throws Exception {
      List<ChartSeriesOptions> series = stats("HostSystem:host-1", "{\"interval\":\"LAST_DAY\","
            + "\"chartType\":\"LINE_GRAPH\",\"counterIds\":[1],\"relatedDeviceIds\":[\"\"],"
            + "\"availableCounters\":[" + HISTORICAL_CPU + "]}");

      assertEquals(1, series.size());
      LineChartSeriesOptions line = (LineChartSeriesOptions) series.get(0);
      // LAST_DAY uses the 300000 ms (five-minute) step; the nulls in the tail are gaps in the
      // samples, and latest is the final value, 22.5.
      assertEquals(300000L, line.pointInterval);
      assertArrayEquals(new Float[] { null, 20f, 21f, null, 23f, 22.5f }, last(line, 6));
      assertEquals(22.5f, line.legendItem.latest);
      assertEquals("esx-01.lab", line.legendItem.relatedDeviceName);
   }

   @Test
   public void realtimeStackedGraphShowsUptimeInDays() throws Exception {
      List<ChartSeriesOptions> series = stats("HostSystem:host-1", "{\"interval\":\"REALTIME\","
            + "\"chartType\":\"STACKED_GRAPH\",\"counterIds\":[8],\"relatedDeviceIds\":[\"*\"],"
            + "\"availableCounters\":[{\"id\":8,\"metricId\":{\"counterId\":8,\"instance\":\"\"},"
            + "\"relatedDeviceId\":\"\",\"interval\":\"REALTIME\",\"statsUnitKey\":\"days\","
            + "\"isUptime\":true}]}");

      LineChartSeriesOptions line = (LineChartSeriesOptions) series.get(0);
      // REALTIME uses a 20000 ms step, and the uptime counter comes out in days as its unit key
      // asks.
      assertEquals(20000L, line.pointInterval);
      assertArrayEquals(new Float[] { 2f, 2f, 2f, 2.001f }, last(line, 4));
   }

   @Test
   public void customPeriodByUnitAndCount() throws Exception {
      List<ChartSeriesOptions> series = stats("HostSystem:host-1", "{\"interval\":\"CUSTOM\","
            + "\"customPeriodUnits\":\"HOUR\",\"customPeriodUnitsCount\":1,"
            + "\"chartType\":\"LINE_GRAPH\",\"counterIds\":[1],\"relatedDeviceIds\":[\"\"],"
            + "\"availableCounters\":[" + HISTORICAL_CPU + "]}");

      LineChartSeriesOptions line = (LineChartSeriesOptions) series.get(0);
      // One CUSTOM hour of this counter still uses the five-minute step and ends in the same
      // samples as LAST_DAY.
      assertEquals(300000L, line.pointInterval);
      assertArrayEquals(new Float[] { 20f, 21f, null, 23f, 22.5f }, last(line, 5));
   }

   @Test
   public void stackedGraphPerVmNamesVmSeriesAfterTheVm() throws Exception {
      // A VM is named as a related device by "Type:value:serverGuid"; the "" entry beside it asks
      // for the host's own series.
      String vm43 = "VirtualMachine:vm-43:" + server.getServerGuid();
      List<ChartSeriesOptions> series = stats("HostSystem:host-1", "{\"interval\":\"LAST_DAY\","
            + "\"chartType\":\"STACKED_GRAPH_PER_VM\",\"format\":\"csv\",\"counterIds\":[1],"
            + "\"relatedDeviceIds\":[\"\",\"" + vm43 + "\"],"
            + "\"availableCounters\":[" + HISTORICAL_CPU + "]}");

      // The host series comes first, then the VM's series, which carries the VM's id and name.
      assertEquals(2, series.size());
      LineChartSeriesOptions host = (LineChartSeriesOptions) series.get(0);
      LineChartSeriesOptions vm = (LineChartSeriesOptions) series.get(1);
      assertEquals("host-1", host.entityId);
      assertEquals("esx-01.lab", host.legendItem.relatedDeviceName);
      assertEquals("vm-43", vm.entityId);
      assertEquals("db-01", vm.legendItem.relatedDeviceName);
      assertArrayEquals(new Float[] { 8f, 8.1f, 8.2f, 8.3f, 8.4f }, vm.data);
   }

   private static String topN(String interval, String... reportIds) {
      // topN("LAST_DAY", "a", "b") gives
      // {"timeRange":{"interval":"LAST_DAY"},"reportIds":["a","b"]}.
      return "{\"timeRange\":{\"interval\":\"" + interval + "\"},\"reportIds\":[\""
            + String.join("\",\"", reportIds) + "\"]}";
   }

   @Test
   public void topNStatsRanksObjectsBySum() throws Exception {
      List<ChartSeriesTopNResult> cluster = query("ClusterComputeResource:domain-c1",
            "topNStats", topN("LAST_DAY", "clusterStackedCpuReport", "clusterStackedMemReport"));

      // Results follow the requested report order, and both cluster reports rank esx-02.lab ahead
      // of esx-01.lab.
      assertEquals(2, cluster.size());
      assertEquals("clusterStackedMemReport", cluster.get(1).reportId);
      for (ChartSeriesTopNResult result : cluster) {
         assertNull(result.errorCode);
         assertEquals(1, result.requiredLevel);
         assertEquals(List.of("esx-02.lab", "esx-01.lab"), deviceNames(result));
      }

      List<ChartSeriesTopNResult> host = query("HostSystem:host-1", "topNStats",
            topN("REALTIME", "hostCpuUsageHostedReport"));
      assertEquals(List.of("db-01", "web-01"), deviceNames(host.get(0)));
      // A REALTIME report keeps the realtime 20000 ms step.
      assertEquals(20000L, ((LineChartSeriesOptions) host.get(0).series.get(0)).pointInterval);
   }

   private static List<String> deviceNames(ChartSeriesTopNResult result) {
      List<String> names = new ArrayList<>();
      for (ChartSeriesOptions series : result.series) {
         names.add(((LineChartSeriesOptions) series).legendItem.relatedDeviceName);
      }
      return names;
   }

   @Test
   public void topNPerfChartsStatsFromTheTopNServices() throws Exception {
      ChartSeriesTopNResult cluster = query("ClusterComputeResource:domain-c1",
            "topNPerfChartsStats", topN("LAST_DAY", "clusterStackedCpuReport"));

      assertNull(cluster.errorCode);
      // The span is a day less one minute, 86340000 ms, checked within an hour either way.
      assertEquals(24 * 3600 * 1000L - 60000L,
            cluster.intervalEndTimestamp - cluster.intervalStartTimestamp, 3600 * 1000L);
      // Verbose series hold [timestamp, value] pairs: the last value is 3400 in MHz, and the first
      // timestamp falls after the interval start.
      VerboseLineChartSeriesOptions first = (VerboseLineChartSeriesOptions) cluster.series.get(0);
      assertEquals("esx-02.lab", first.name);
      assertEquals("host-2", first.entityId);
      assertEquals("MHz", first.legendItem.units);
      assertEquals(3400.0, first.data[first.data.length - 1][1]);
      assertTrue((Long) first.data[0][0] > cluster.intervalStartTimestamp);

      ChartSeriesTopNResult host = query("HostSystem:host-1", "topNPerfChartsStats",
            topN("REALTIME", "hostMemUsageHostedReport"));
      assertEquals("MB", ((VerboseLineChartSeriesOptions) host.series.get(0)).legendItem.units);
   }

   @Test
   public void unknownReportIdAndMissingCountersAreRefused() {
      // Both top-N properties refuse an unknown report id, and performanceStats refuses a spec
      // that carries no availableCounters.
      assertThrows(IllegalArgumentException.class, () -> query("HostSystem:host-1", "topNStats",
            topN("LAST_DAY", "noSuchReport")));
      assertThrows(IllegalArgumentException.class, () -> query("HostSystem:host-1",
            "topNPerfChartsStats", topN("LAST_DAY", "noSuchReport")));
      assertThrows(IllegalArgumentException.class, () -> query("HostSystem:host-1",
            "performanceStats", "{\"interval\":\"LAST_DAY\",\"chartType\":\"LINE_GRAPH\","
            + "\"counterIds\":[1],\"relatedDeviceIds\":[\"\"]}"));
   }
}

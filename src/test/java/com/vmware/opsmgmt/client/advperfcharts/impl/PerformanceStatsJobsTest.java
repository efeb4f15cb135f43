package com.vmware.opsmgmt.client.advperfcharts.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceStatsData;
import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;
import com.vmware.opsmgmt.client.advperfcharts.highcharts.LineChartSeriesOptions;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The chart series jobs of PerformanceStatsPropertyProvider, through the plug-in's start and the
 * stand-in server.
 */
public class PerformanceStatsJobsTest extends PluginFixture {

   /** The host's aggregate CPU usage counter, historical; its unit is percent. */
   private static final String HISTORICAL_CPU = "{\"id\":1,\"metricId\":{\"counterId\":1,"
         + "\"instance\":\"\"},\"relatedDeviceId\":\"\",\"relatedDeviceName\":\"esx-01.lab\","
         + "\"interval\":\"HISTORICAL_STATS\",\"statsUnitKey\":\"percent\"}";

   private static List<ChartSeriesOptions> stats(String object, String spec) throws Exception {
      PerformanceStatsData data = query(object, "performanceStats", spec);
      assertNull(data.errorCode);
      return data.queriedPerformanceStats;
   }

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
      assertEquals(300000L, line.pointInterval);
      assertArrayEquals(new Float[] { 20f, 21f, null, 23f, 22.5f }, last(line, 5));
   }

   @Test
   public void stackedGraphPerVmNamesVmSeriesAfterTheVm() throws Exception {
      String vm43 = "VirtualMachine:vm-43:" + server.getServerGuid();
      List<ChartSeriesOptions> series = stats("HostSystem:host-1", "{\"interval\":\"LAST_DAY\","
            + "\"chartType\":\"STACKED_GRAPH_PER_VM\",\"format\":\"csv\",\"counterIds\":[1],"
            + "\"relatedDeviceIds\":[\"\",\"" + vm43 + "\"],"
            + "\"availableCounters\":[" + HISTORICAL_CPU + "]}");

      assertEquals(2, series.size());
      LineChartSeriesOptions host = (LineChartSeriesOptions) series.get(0);
      LineChartSeriesOptions vm = (LineChartSeriesOptions) series.get(1);
      assertEquals("host-1", host.entityId);
      assertEquals("esx-01.lab", host.legendItem.relatedDeviceName);
      assertEquals("vm-43", vm.entityId);
      assertEquals("db-01", vm.legendItem.relatedDeviceName);
      assertArrayEquals(new Float[] { 8f, 8.1f, 8.2f, 8.3f, 8.4f }, vm.data);
   }
}

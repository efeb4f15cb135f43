/*
 * Gives PerObjectPerformanceCounterProvider a fixed list of counters and checks which metric ids
 * getAvailableMetricIds selects for counter id 1, devices and intervals. It also checks which
 * stats a PerformanceStatsCollector keeps from a stubbed queryStats reply, depending on the
 * requested devices. The metric id objects in the counter list are compared by identity to show
 * the selection returns them without copying.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceManagers;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Which metrics are queried for the requested counters, and which stats are kept for the
 * requested devices.
 */
public class PerObjectPerformanceCounterProviderTest {

   private static final ManagedObjectReference HOST =
         new ManagedObjectReference("HostSystem", "host-1", "guid");

   /**
    * The counter id doubles as the metric's counter id, and the device id is the metric's
    * instance.
    */
   private static PerformanceCounter counter(int id, String instance,
         PerformanceMetricTimeIntervals interval) {
      PerformanceCounter counter = new PerformanceCounter();
      counter.id = id;
      counter.metricId = new MetricId(id, instance);
      counter.relatedDeviceId = instance;
      counter.interval = interval;
      return counter;
   }

   /**
    * Counter 1 with an empty instance appears twice as HISTORICAL_STATS, at indexes 1 and 3, with
    * equal but separate MetricId objects; that is the duplicate the selection must collapse.
    */
   private static final List<PerformanceCounter> COUNTERS = List.of(
         counter(1, "", PerformanceMetricTimeIntervals.REALTIME),
         counter(1, "", PerformanceMetricTimeIntervals.HISTORICAL_STATS),
         counter(1, "vmnic0", PerformanceMetricTimeIntervals.HISTORICAL_STATS),
         counter(1, "", PerformanceMetricTimeIntervals.HISTORICAL_STATS),
         counter(2, "", PerformanceMetricTimeIntervals.HISTORICAL_STATS));

   /**
    * Only counter id 1 is asked for, so counter 2 never appears in a selection.
    */
   private static List<MetricId> metrics(List<String> devices,
         PerformanceMetricTimeIntervals interval) {
      return new PerObjectPerformanceCounterProvider(COUNTERS).getAvailableMetricIds(HOST,
            List.of(1), devices, interval);
   }

   @Test
   public void historicalIntervalsFoldIntoHistoricalStatsWithoutDuplicates() {
      for (PerformanceMetricTimeIntervals interval : Arrays.asList(
            PerformanceMetricTimeIntervals.LAST_WEEK, PerformanceMetricTimeIntervals.CUSTOM,
            PerformanceMetricTimeIntervals.RAW_DATA_FEED)) {
         // LAST_WEEK, CUSTOM and RAW_DATA_FEED all map to the HISTORICAL_STATS counters and yield
         // one id although two counters match.
         List<MetricId> metrics = metrics(List.of(""), interval);
         assertEquals(List.of(new MetricId(1, "")), metrics);
         // Identity with index 1 shows the first matching counter's own MetricId is returned.
         assertTrue(metrics.get(0) == COUNTERS.get(1).metricId);
      }
      // REALTIME selects the realtime counter at index 0, not a historical one.
      assertTrue(metrics(List.of(""), PerformanceMetricTimeIntervals.REALTIME).get(0)
            == COUNTERS.get(0).metricId);
      // A null list of counter ids selects nothing.
      assertTrue(new PerObjectPerformanceCounterProvider(COUNTERS).getAvailableMetricIds(HOST,
            null, List.of(""), PerformanceMetricTimeIntervals.LAST_DAY).isEmpty());
   }

   @Test
   public void anyDeviceOnlyAsTheFirstDevice() {
      // "*" as the first device selects each device of counter 1, "" and then vmnic0, in list
      // order. After a named device, "*" selects nothing more.
      assertEquals(List.of(new MetricId(1, ""), new MetricId(1, "vmnic0")),
            metrics(List.of("*"), PerformanceMetricTimeIntervals.LAST_DAY));
      assertEquals(List.of(new MetricId(1, "vmnic0")),
            metrics(List.of("vmnic0", "*"), PerformanceMetricTimeIntervals.LAST_DAY));
   }

   @Test
   public void collectorKeepsOnlyTheRequestedDevices() {
      // One entity metric carries two sample-less series for instances "" and vmnic0; the stub
      // returns it for any queryStats call.
      PerformanceManager.EntityMetric metric = new PerformanceManager.EntityMetric();
      metric.entity = HOST;
      metric.sampleInfo = new PerformanceManager.SampleInfo[0];
      List<PerformanceManager.MetricSeries> series = new ArrayList<>();
      for (String instance : List.of("", "vmnic0")) {
         PerformanceManager.IntSeries values = new PerformanceManager.IntSeries();
         values.id = new MetricId(1, instance);
         values.value = new long[0];
         series.add(values);
      }
      metric.value = series.toArray(new PerformanceManager.MetricSeries[0]);
      PerformanceManager perfManager = PerformanceManagers.answering(
            Map.of("queryStats", args -> new PerformanceManager.EntityMetricBase[] { metric }),
            null);
      PerformanceInfoQuerySpec params = new PerformanceInfoQuerySpec();
      params.interval = PerformanceMetricTimeIntervals.REALTIME;
      params.metricIds = new MetricId[] { new MetricId(1, ""), new MetricId(1, "vmnic0") };

      List<String> kept = new ArrayList<>();
      // Three rounds with one shared spec: vmnic0 keeps vmnic0, "*" keeps both, and null keeps
      // none. "|" marks the end of each round in the log.
      for (List<String> devices : Arrays.asList(List.of("vmnic0"), List.of("*"), null)) {
         params.relatedDeviceIds = devices;
         // A fresh collector is built per round so each reads the device list just set on the
         // spec.
         for (PerformanceCounterStats stats : new PerformanceStatsCollector(HOST, perfManager,
               params, new PerObjectPerformanceCounterProvider(COUNTERS)).getStats()) {
            kept.add(stats.performanceCounter.relatedDeviceId);
         }
         kept.add("|");
      }
      assertEquals(List.of("vmnic0", "|", "", "vmnic0", "|", "|"), kept);
   }
}

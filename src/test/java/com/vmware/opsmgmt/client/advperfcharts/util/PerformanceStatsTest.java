/*
 * Drives PerformanceStats against a fake performance manager whose queryStats records the specs it
 * is sent in _sent and returns a prepared answer. Each test then checks those specs and the parsed
 * PerformanceCounterStats. The helpers build one counter, query parameters for counter 1 on the
 * empty instance, and a normal-format series. The only historical interval offered samples every
 * 300 s over 3600 s. The cases cover gap filling with -1, working out the interval, CSV parsing,
 * value and sample counts that do not match, unit scaling, and skipping specs that have no
 * metrics.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceManagers;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricStatValue;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.EntityMetricBase;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vim.binding.vim.PerformanceManager.QuerySpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * BasePerformanceStats through PerformanceStats: query specs, result parsing, value formatting
 * and gap filling.
 */
public class PerformanceStatsTest {

   private static final ManagedObjectReference HOST =
         new ManagedObjectReference("HostSystem", "host-1", "guid");
   private static final ManagedObjectReference DATASTORE =
         new ManagedObjectReference("Datastore", "datastore-1", "guid");

   /**
    * Collects every QuerySpec passed to the fake queryStats, in order. JUnit Jupiter creates a new
    * test instance per method by default, so each test starts with this list empty.
    */
   private final List<QuerySpec> _sent = new ArrayList<>();

   /**
    * The instance serves both as the metric id's instance and as the related device id. The unit
    * is the stats unit key, and "percent" makes values scale down, as the percent test shows.
    */
   private static PerformanceCounter counter(int id, String instance, String unit) {
      PerformanceCounter counter = new PerformanceCounter();
      counter.id = id;
      counter.metricId = new MetricId(id, instance);
      counter.relatedDeviceId = instance;
      counter.statsUnitKey = unit;
      return counter;
   }

   /**
    * Asks only for counter 1 on the empty instance, which matches counter(1, "", ...) and the
    * MetricId(1, "") series built by normal. specsWithoutMetricsAreNotSent changes counterIds to
    * break that match.
    */
   private static PerformanceInfoQuerySpec params(PerformanceMetricTimeIntervals interval) {
      PerformanceInfoQuerySpec params = new PerformanceInfoQuerySpec();
      params.interval = interval;
      params.counterIds = List.of(1);
      params.relatedDeviceIds = List.of("");
      return params;
   }

   /** One normal-format series of counter 1 at the given times (ms) and values. */
   private static EntityMetricBase[] normal(ManagedObjectReference entity, long[] times,
         long[] values) {
      PerformanceManager.EntityMetric metric = new PerformanceManager.EntityMetric();
      metric.entity = entity;
      metric.sampleInfo = new PerformanceManager.SampleInfo[times.length];
      for (int i = 0; i < times.length; i++) {
         metric.sampleInfo[i] = new PerformanceManager.SampleInfo();
         metric.sampleInfo[i].timestamp = Calendar.getInstance();
         metric.sampleInfo[i].timestamp.setTimeInMillis(times[i]);
      }
      PerformanceManager.IntSeries series = new PerformanceManager.IntSeries();
      series.id = new MetricId(1, "");
      series.value = values;
      metric.value = new PerformanceManager.MetricSeries[] { series };
      return new EntityMetricBase[] { metric };
   }

   /**
    * Marks the counter REALTIME for realtime queries and HISTORICAL_STATS for any other interval.
    * It offers one historical interval with a 300 s sampling period and a 3600 s length, which is
    * where the LAST_DAY test's interval id 300 and its one-hour range come from.
    */
   private List<PerformanceCounterStats> stats(ManagedObjectReference entity,
         PerformanceInfoQuerySpec params, PerformanceCounter counter, EntityMetricBase[] answer) {
      counter.interval = params.interval == PerformanceMetricTimeIntervals.REALTIME
            ? PerformanceMetricTimeIntervals.REALTIME : PerformanceMetricTimeIntervals.HISTORICAL_STATS;
      HistoricalInterval day = new HistoricalInterval();
      day.samplingPeriod = 300;
      day.length = 3600;
      // The fake answers queryStats no matter what was asked. args[0] is the QuerySpec array, and
      // it is recorded before the fixed answer is returned.
      PerformanceManager perfManager = PerformanceManagers.answering(Map.of("queryStats", args -> {
         _sent.addAll(List.of((QuerySpec[]) args[0]));
         return answer;
      }), null);
      return new PerformanceStats(List.of(entity), params, perfManager,
            new HistoricalInterval[] { day }, new PerObjectPerformanceCounterProvider(
                  List.of(counter))).getStats();
   }

   private static float[] values(PerformanceMetricStatValue[] statistics) {
      float[] values = new float[statistics.length];
      for (int i = 0; i < values.length; i++) {
         values[i] = statistics[i].value;
      }
      return values;
   }

   @Test
   public void gapsAreFilledFromStartToEndAtTheQueriedInterval() {
      long step = 300000L;
      // Takes the time 30 minutes ago and rounds it down to a 5-minute boundary, so it falls
      // inside the one-hour range. The samples at first and at first + 600000 leave one empty slot
      // between them.
      long first = (System.currentTimeMillis() - 1800000L) / step * step;

      PerformanceCounterStats stats = stats(HOST, params(PerformanceMetricTimeIntervals.LAST_DAY),
            counter(1, "", "percent"), normal(HOST, new long[] { first, first + 2 * step },
                  new long[] { 1000, 2000 })).get(0);

      QuerySpec spec = _sent.get(0);
      assertEquals(300, spec.intervalId);
      // The span of one hour matches the interval's 3600 s length, within 1 s because the range is
      // taken from the current time.
      assertEquals(3600000L, spec.endTime.getTimeInMillis() - spec.startTime.getTimeInMillis(),
            1000L);
      assertEquals(step, stats.interval);
      PerformanceMetricStatValue[] samples = stats.statistics;
      // The first filled slot is later than the start and at most one step after it. The last
      // filled slot is at or before the end and within one step of it.
      assertTrue(samples[0].timestamp.getTime() > spec.startTime.getTimeInMillis());
      assertTrue(samples[0].timestamp.getTime() - step <= spec.startTime.getTimeInMillis());
      long last = samples[samples.length - 1].timestamp.getTime();
      assertTrue(last <= spec.endTime.getTimeInMillis()
            && last + step > spec.endTime.getTimeInMillis());
      // Filled slots are exactly one step apart, so the distance from the first slot to first,
      // divided by step, gives first's position in the array.
      int index = (int) ((first - samples[0].timestamp.getTime()) / step);
      float[] values = values(samples);
      // With the percent unit, 1000 becomes 10 and 2000 becomes 20. The empty slots around and
      // between them hold -1.
      assertArrayEquals(new float[] { -1f, 10f, -1f, 20f, -1f },
            Arrays.copyOfRange(values, index - 1, index + 4));
      float sum = 0;
      for (float value : values) {
         sum += value;
      }
      // The two real values add up to 30 and every other slot adds -1, so the total is 30 -
      // (length - 2). This proves that no other slot carries a value.
      assertEquals(30f - (values.length - 2), sum);
   }

   @Test
   public void intervalComesFromTwoSamplesWithoutAnIntervalOrRange() {
      PerformanceInfoQuerySpec params = params(PerformanceMetricTimeIntervals.REALTIME);

      // There is no historical interval and no date range, so the interval comes from the first
      // two samples: 60000 - 0 = 60000 ms. The third sample is 180000 ms later, yet all three are
      // kept and no gaps are filled.
      PerformanceCounterStats stats = stats(DATASTORE, params, counter(1, "", "number"),
            normal(DATASTORE, new long[] { 0L, 60000L, 240000L }, new long[] { 1, 2, 3 })).get(0);

      assertEquals(-1, _sent.get(0).intervalId);
      assertEquals(60000L, stats.interval);
      assertEquals(3, stats.statistics.length);
   }

   @Test
   public void intervalComesFromTheRangeInTwentyFourParts() {
      // The custom range has no sampling period, so its 24 hours are cut into 24 parts: 86400000 /
      // 24 = 3600000 ms. The spec is sent with a null interval id.
      PerformanceInfoQuerySpec params = params(PerformanceMetricTimeIntervals.CUSTOM);
      long start = 1700000000000L;
      params.startDate = new Date(start);
      params.endDate = new Date(start + 24 * 3600000L);

      // The single sample at start + 1 h lands in slot 0, with 7 kept as is for the number unit.
      // The slots then run through slot 23, whose time is the end date, so slots are filled up to
      // the range's end.
      PerformanceCounterStats stats = stats(HOST, params, counter(1, "", "number"),
            normal(HOST, new long[] { start + 3600000L }, new long[] { 7 })).get(0);

      assertEquals(null, _sent.get(0).intervalId);
      assertEquals(3600000L, stats.interval);
      assertEquals(24, stats.statistics.length);
      assertEquals(7f, stats.statistics[0].value);
      assertEquals(start + 24 * 3600000L, stats.statistics[23].timestamp.getTime());
   }

   @Test
   public void csvSamplesAndValuesAreParsedWithEmptyValueAsZero() {
      PerformanceInfoQuerySpec params = params(PerformanceMetricTimeIntervals.REALTIME);
      params.format = PerformanceManager.Format.csv;
      PerformanceManager.EntityMetricCSV metric = new PerformanceManager.EntityMetricCSV();
      metric.entity = HOST;
      // Holds pairs of interval seconds and ISO UTC timestamp, which gives three samples 20 s
      // apart. In "5,,7" the empty middle value is read as 0.
      metric.sampleInfoCSV = "20,2026-12-17T10:00:00Z,20,2026-12-17T10:00:20Z,20,2026-12-17T10:00:40Z";
      PerformanceManager.MetricSeriesCSV series = new PerformanceManager.MetricSeriesCSV();
      series.id = new MetricId(1, "");
      series.value = "5,,7";
      metric.value = new PerformanceManager.MetricSeriesCSV[] { series };

      PerformanceCounterStats stats = stats(HOST, params, counter(1, "", "number"),
            new EntityMetricBase[] { metric }).get(0);

      assertEquals("csv", _sent.get(0).format);
      assertArrayEquals(new float[] { 5f, 0f, 7f }, values(stats.statistics));
      assertEquals(20000L, stats.statistics[1].timestamp.getTime()
            - stats.statistics[0].timestamp.getTime());
      // The expected milliseconds are the first sample's ISO UTC time.
      assertEquals(1797501600000L, stats.statistics[0].timestamp.getTime());
   }

   @Test
   public void valuesNotMatchingTheSamplesGiveNoValues() {
      // Three samples with only two values do not pair up, so the series gives no statistics at
      // all.
      PerformanceCounterStats stats = stats(HOST, params(PerformanceMetricTimeIntervals.REALTIME),
            counter(1, "", "number"), normal(HOST, new long[] { 0L, 20000L, 40000L },
                  new long[] { 1, 2 })).get(0);

      assertEquals(0, stats.statistics.length);
   }

   @Test
   public void percentAndUptimeValuesAreScaledAndRoundedToThreeDecimals() {
      // Only createPerfMetricStatsValues is called here, so no performance manager or historical
      // intervals are given and no counters are provided.
      PerformanceStats stats = new PerformanceStats(List.of(HOST), params(
            PerformanceMetricTimeIntervals.REALTIME), null, null,
            new PerObjectPerformanceCounterProvider(Collections.emptyList()));
      Date[] dates = { new Date(0L), new Date(1L) };

      // Percent values are divided by 100: 12345 becomes 123.45 and 1 becomes 0.01.
      assertArrayEquals(new float[] { 123.45f, 0.01f }, values(stats.createPerfMetricStatsValues(
            dates, new long[] { 12345, 1 }, "percent", false)));
      assertArrayEquals(new float[] { 1.157f, 1.1f }, values(stats.createPerfMetricStatsValues(
            dates, new long[] { 100000, 95000 }, "percent", true)));
      // Even with the flag set, -1 stays -1, so the missing-value mark used in gap filling is not
      // scaled.
      assertArrayEquals(new float[] { -1f }, values(stats.createPerfMetricStatsValues(
            new Date[] { new Date(0L) }, new long[] { -1 }, "percent", true)));
      assertArrayEquals(new float[] { 12345f, 1f }, values(stats.createPerfMetricStatsValues(
            dates, new long[] { 12345, 1 }, "number", false)));
   }

   @Test
   public void specsWithoutMetricsAreNotSent() {
      PerformanceInfoQuerySpec params = params(PerformanceMetricTimeIntervals.REALTIME);
      // The counter has id 1 but the query asks for id 2, so no spec gets a metric. Nothing is
      // sent, the result is empty, and the null answer is never read.
      params.counterIds = List.of(2);

      assertTrue(stats(HOST, params, counter(1, "", "number"), null).isEmpty());
      assertTrue(_sent.isEmpty());
   }
}

/*
 * Builds a PerformanceTimeIntervalRetriever from four historical intervals, a query's time
 * interval and a provider summary. It then checks the start date, the end date and the sampling
 * interval that come out. Fixed periods take their matching historical interval and end now. A
 * custom period uses its unit and count if the count is set, and the given dates if it is not. A
 * provider without summary support gives no range and -1.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.opsmgmt.client.advperfcharts.CustomDateTimeUnits;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The start, end and sampling interval that a query's time interval asks for.
 */
public class PerformanceTimeIntervalRetrieverTest {

   /**
    * Pairs of sampling period and length in seconds, ordered to line up with LAST_DAY, LAST_WEEK,
    * LAST_MONTH and LAST_YEAR in the first test.
    */
   private static final int[][] INTERVALS = { { 300, 86400 }, { 1800, 604800 },
         { 7200, 2592000 }, { 86400, 31536000 } };

   /**
    * Writes the interval into the given params, so a params object reused across calls takes the
    * latest interval.
    */
   private static PerformanceTimeIntervalRetriever retriever(
         PerformanceMetricTimeIntervals interval, PerformanceInfoQuerySpec params,
         boolean summarySupported) {
      HistoricalInterval[] historical = new HistoricalInterval[INTERVALS.length];
      for (int i = 0; i < INTERVALS.length; i++) {
         historical[i] = new HistoricalInterval();
         historical[i].samplingPeriod = INTERVALS[i][0];
         historical[i].length = INTERVALS[i][1];
      }
      params.interval = interval;
      PerformanceManager.ProviderSummary summary = new PerformanceManager.ProviderSummary();
      summary.summarySupported = summarySupported;
      return new PerformanceTimeIntervalRetriever(historical, params, summary);
   }

   private static long span(PerformanceTimeIntervalRetriever retriever) {
      return retriever.getEndDate().getTime() - retriever.getStartDate().getTime();
   }

   @Test
   public void eachFixedPeriodTakesItsHistoricalInterval() {
      PerformanceMetricTimeIntervals[] periods = { PerformanceMetricTimeIntervals.LAST_DAY,
            PerformanceMetricTimeIntervals.LAST_WEEK, PerformanceMetricTimeIntervals.LAST_MONTH,
            PerformanceMetricTimeIntervals.LAST_YEAR };
      for (int i = 0; i < periods.length; i++) {
         PerformanceTimeIntervalRetriever retriever = retriever(periods[i],
               new PerformanceInfoQuerySpec(), true);
         assertEquals(INTERVALS[i][0], retriever.getSampleInterval());
         // The span equals the matching interval's length converted to milliseconds, and the end
         // is the current time, both within 1 s.
         assertEquals(INTERVALS[i][1] * 1000L, span(retriever), 1000L);
         assertEquals(System.currentTimeMillis(), retriever.getEndDate().getTime(), 1000L);
      }
   }

   @Test
   public void rawDataFeedTakesTheShortestSamplingAndNoDates() {
      PerformanceTimeIntervalRetriever retriever = retriever(
            PerformanceMetricTimeIntervals.RAW_DATA_FEED, new PerformanceInfoQuerySpec(), true);

      // 300 is the smallest sampling period among the four intervals, and no range is set.
      assertEquals(300, retriever.getSampleInterval());
      assertNull(retriever.getStartDate());
      assertNull(retriever.getEndDate());
   }

   @Test
   public void customTakesUnitAndCountOrElseTheGivenDates() {
      PerformanceInfoQuerySpec params = new PerformanceInfoQuerySpec();
      params.startDate = new Date(1000L);
      params.endDate = new Date(5000L);
      params.customPeriodUnits = CustomDateTimeUnits.HOUR;
      params.customPeriodUnitsCount = 3;

      // With HOUR and a count of 3, the span is 3 hours ending now and the sampling interval is
      // -1. The given start and end dates are not used.
      PerformanceTimeIntervalRetriever byUnit = retriever(PerformanceMetricTimeIntervals.CUSTOM,
            params, true);
      assertEquals(-1, byUnit.getSampleInterval());
      assertEquals(3 * 3600000L, span(byUnit), 1000L);

      // A count of 0 falls back to the given dates, which are returned as they were passed in.
      params.customPeriodUnitsCount = 0;
      PerformanceTimeIntervalRetriever byDates = retriever(PerformanceMetricTimeIntervals.CUSTOM,
            params, true);
      assertEquals(params.startDate, byDates.getStartDate());
      assertEquals(params.endDate, byDates.getEndDate());
   }

   @Test
   public void realtimeAndHistoricalStatsAreRefused() {
      // The constructor itself throws for these two intervals, so no retriever is built.
      assertThrows(IllegalStateException.class, () -> retriever(
            PerformanceMetricTimeIntervals.REALTIME, new PerformanceInfoQuerySpec(), true));
      assertThrows(IllegalStateException.class, () -> retriever(
            PerformanceMetricTimeIntervals.HISTORICAL_STATS, new PerformanceInfoQuerySpec(), true));
   }

   @Test
   public void withoutSummaryStatisticsThereIsNoRange() {
      // Without summary support even LAST_DAY gets no dates and a -1 interval, unlike the first
      // test.
      PerformanceTimeIntervalRetriever retriever = retriever(
            PerformanceMetricTimeIntervals.LAST_DAY, new PerformanceInfoQuerySpec(), false);

      assertNull(retriever.getStartDate());
      assertNull(retriever.getEndDate());
      assertEquals(-1, retriever.getSampleInterval());
   }
}

/*
 * Checks that LineChartSeriesOptionsAdapter turns a stats series with missing samples into line
 * chart data: -1 samples become null gaps, the point range runs from the first to the last
 * timestamp, and the legend figures are computed over the present samples only.
 */
package com.vmware.opsmgmt.client.advperfcharts.highcharts;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricStatValue;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The line chart series that the stats providers hand to the client.
 */
public class LineChartSeriesOptionsAdapterTest {

   @Test
   public void missingSampleBecomesGapAndLegendSkipsIt() {
      PerformanceCounterStats stats = new PerformanceCounterStats();
      stats.entity = new ManagedObjectReference("HostSystem", "host-1", "guid");
      stats.performanceCounter = new PerformanceCounter();
      stats.interval = 20000L;
      // Samples sit at 0, 1000, 2000 and 3000 ms; the legend sees only 2 and 4, so average 3, min
      // 2, max 4, and latest 4 even though the final sample is a gap.
      float[] values = { 2f, -1f, 4f, -1f };
      stats.statistics = new PerformanceMetricStatValue[values.length];
      for (int i = 0; i < values.length; i++) {
         stats.statistics[i] = new PerformanceMetricStatValue();
         stats.statistics[i].timestamp = new Date(1000L * i);
         stats.statistics[i].value = values[i];
      }

      LineChartSeriesOptions series = (LineChartSeriesOptions)
            new LineChartSeriesOptionsAdapter().createSeriesOptions(stats);

      assertArrayEquals(new Float[] { 2f, null, 4f, null }, series.data);
      assertEquals(0L, series.pointStart);
      assertEquals(3000L, series.pointEnd);
      assertEquals(3f, series.legendItem.average);
      assertEquals(2f, series.legendItem.min);
      assertEquals(4f, series.legendItem.max);
      assertEquals(4f, series.legendItem.latest);
   }
}

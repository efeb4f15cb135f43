/*
 * Turns performance data into line-chart series for the front end by two paths. Counter statistics
 * go through createIndividualSeries. It copies counter metadata, takes start and end from the
 * sample timestamps, and nulls out missing samples. It then computes legend min, max, average and
 * latest from those values. Top-N rows go through createVerboseLineChartSeriesOptions, which
 * builds [timestamp, value] pairs instead. The helpers are static and stateless.
 */
package com.vmware.opsmgmt.client.advperfcharts.highcharts;

import com.google.common.base.Preconditions;
import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptionsAdapter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricStatValue;
import com.vmware.opsmgmt.client.advperfcharts.legend.LegendItem;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceManagerUtil;
import com.vmware.vcenter.stats.topn.Datum;
import com.vmware.vcenter.stats.topn.TopRow;
import com.vmware.vim.vmomi.cis.CisIdConverter;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * LineChartSeriesOptionsAdapter is used to adapt
 * {@link com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats} to
 * LineChartSeriesOptions, which contains data structures in a format in line with the front-end charting
 * library.
 *
 */
public class LineChartSeriesOptionsAdapter implements ChartSeriesOptionsAdapter
{

   public ChartSeriesOptions createSeriesOptions(String unit, TopRow row)
   {
      // A top-N legend gets only the object name and the caller's unit; the measurement, rollup
      // and statistics fields that createLegendItem fills stay unset.
      LegendItem legendItem = new LegendItem();
      legendItem.relatedDeviceName = row.getObjectName();
      legendItem.units = unit;

      return createVerboseLineChartSeriesOptions(row, legendItem);
   }

   public ChartSeriesOptions createSeriesOptions(PerformanceCounterStats stats)
   {
      return createIndividualSeries(stats);
   }

   /**
    * Creates an individual series.
    *
    * In this case, an individual series is a line graph where
    * the data points are single values.
    *
    * Example:
    *
    *    [0, 1, 2]
    *
    * This is different from a non-primitive data point:
    *
    *   [[0, 0], [1, 1], [2, 2]].
    */
   public static LineChartSeriesOptions createIndividualSeries(
         PerformanceCounterStats stats)
   {
      // Counter and statistics are dereferenced by every step below; stats.entity is read without
      // a check, so it must be non-null too.
      Preconditions.checkNotNull(stats);
      Preconditions.checkNotNull(stats.performanceCounter);
      Preconditions.checkNotNull(stats.statistics);
      LineChartSeriesOptions seriesOptions = new LineChartSeriesOptions();
      seriesOptions.name = stats.performanceCounter.description;
      seriesOptions.entityId = stats.entity.getValue();
      seriesOptions.groupName = stats.performanceCounter.groupName;
      seriesOptions.groupId = stats.performanceCounter.groupId;
      seriesOptions.yAxis = stats.performanceCounter.statsUnitKey;
      // Start and end come from the first and last sample timestamps: with samples at t0, t1, t2
      // the start is t0 and the end is t2, in getTime() units. The interval comes from the stats
      // object, not from the timestamps.
      seriesOptions.pointStart = LineChartSeriesOptionsAdapter
            .getPointStart(stats.statistics);
      seriesOptions.pointEnd = LineChartSeriesOptionsAdapter
            .getPointEnd(stats.statistics);
      seriesOptions.pointInterval = stats.interval;
      // Data must be extracted before the legend is built, because the legend statistics are
      // computed from this array with missing samples already nulled.
      seriesOptions.data = LineChartSeriesOptionsAdapter
            .extractData(stats.statistics);
      seriesOptions.legendItem = createLegendItem(stats.performanceCounter,
            seriesOptions.data);
      return seriesOptions;
   }

   private static LegendItem createLegendItem(
         PerformanceCounter performanceCounter, Float[] seriesOptionsData)
   {
      LegendItem legendItem = new LegendItem();
      legendItem.id = performanceCounter.id;
      legendItem.measurement = performanceCounter.name;
      legendItem.rollupType = performanceCounter.rollupType;
      legendItem.units = performanceCounter.statsUnitName;
      legendItem.relatedDeviceName = performanceCounter.relatedDeviceName;
      legendItem.nameKey = performanceCounter.nameKey;
      legendItem.relatedDeviceId = performanceCounter.relatedDeviceId;
      populateStatistics(legendItem, seriesOptionsData);
      return legendItem;
   }

   private static VerboseLineChartSeriesOptions
         createVerboseLineChartSeriesOptions(TopRow report,
               LegendItem legendItem)
   {
      VerboseLineChartSeriesOptions verboseLineChartSeriesOptions = new VerboseLineChartSeriesOptions();
      verboseLineChartSeriesOptions.legendItem = legendItem;
      verboseLineChartSeriesOptions.name = report.getObjectName();
      // The row gives a global id plus its object type, and both are needed to convert back to the
      // id whose value becomes the entity id.
      verboseLineChartSeriesOptions.entityId = CisIdConverter.fromGlobalCisId(
            report.getObjectId(), report.getObjectType()).getValue();
      verboseLineChartSeriesOptions.data = toDataPointsArray(report
            .getDatumValues());

      return verboseLineChartSeriesOptions;
   }

   private static Number[][] toDataPointsArray(List<Datum> datumValues)
   {
      // A null or empty list yields a zero-length array rather than null.
      if ( CollectionUtils.isEmpty(datumValues) )
      {
         return new Double[0][0];
      }

      int listSize = datumValues.size();
      // Each row is one [timestamp in milliseconds, value] pair, so two datums give [[t0, v0],
      // [t1, v1]] in list order.
      Number[][] dataPointsArray = new Number[listSize][2];

      for ( int index = 0; index < listSize; index++ )
      {
         Datum datum = datumValues.get(index);
         dataPointsArray[index][0] = datum.getTimestamp().getTimeInMillis();
         dataPointsArray[index][1] = datum.getValue();
      }

      return dataPointsArray;
   }

   private static void
         populateStatistics(LegendItem outLegendItem, Float[] seriesOptionsData)
   {
      float sum = 0.0f;
      // Nulls are skipped, so gaps do not pull the average or min down. If every value is null or
      // the array is empty, the count stays zero. The legend then gets an average of NaN from 0/0,
      // min Float.MAX_VALUE, max negative infinity and a null latest.
      float min = Float.MAX_VALUE;
      float max = Float.NEGATIVE_INFINITY;
      int nonNullValuesCount = 0;
      Float latestNonNullValue = null;
      for ( Float value : seriesOptionsData )
      {
         if ( value != null )
         {
            // The loop runs in array order, so the last non-null assignment wins. For [1, null, 4,
            // null], latest is 4, average 2.5, min 1 and max 4.
            latestNonNullValue = value;
            nonNullValuesCount++;
            sum += value;
            max = Math.max(value, max);
            min = Math.min(value, min);
         }
      }
      outLegendItem.average = sum / nonNullValuesCount;
      outLegendItem.min = min;
      outLegendItem.max = max;
      outLegendItem.latest = latestNonNullValue;
   }

   /**
    * For the front-end chart, replace -1's with null
    */
   private static Float[] extractData(PerformanceMetricStatValue[] statistics)
   {
      Float[] data = new Float[statistics.length];
      int statIndex = 0;

      for ( PerformanceMetricStatValue stat : statistics )
      {
         data[statIndex++] = stat.value != PerformanceManagerUtil.MISSING_STAT_VALUE ? stat.value : null;
      }

      return data;
   }

   private static Long
         getPointStart(PerformanceMetricStatValue[] statistics)
   {
      Long pointStart = null;
      // Null or empty statistics, or a missing first timestamp, give a null start instead of an
      // exception; the end below checks only the last timestamp.
      if ( statistics != null && statistics.length > 0
            && statistics[0].timestamp != null )
      {
         pointStart = statistics[0].timestamp.getTime();
      }
      return pointStart;
   }

   private static Long getPointEnd(PerformanceMetricStatValue[] statistics)
   {
      Long pointEnd = null;
      if ( statistics != null && statistics.length > 0
            && statistics[statistics.length - 1].timestamp != null )
      {
         pointEnd = statistics[statistics.length - 1].timestamp.getTime();
      }
      return pointEnd;
   }

}

package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricStatValue;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extending classes must implement prepareQuerySpec and executeQuery in order to build and
 * execute the queries, e.g. return List<PerformanceCounterStats> for the requested counters.
 */
public abstract class BasePerformanceStats {

   /** Sent to VIM to indicate any counters. */
   static final String ANY_RELATED_DEVICE_ID = "*";

   /**
    * Indicates that the entity for which the sample infos are extracted is host
    */
   static final String HOST_REFERENCE = "";

   /**
    * Values whose stats unit key equals this are divided by 100 before display, e.g. a raw 12345
    * becomes 123.45.
    */
   private static final String STATS_UNIT_PERCENT = "percent";

   /**
    * Every formatted value is rounded half up to this many decimals, e.g. 1.1574074 becomes 1.157.
    */
   private static final int VALUE_MAX_DECIMAL_POSITIONS = 3;

   /**
    * Uptime values are taken as seconds and converted to days, e.g. 172800 becomes 2.0.
    */
   private static final int DAY_IN_SECONDS = 86400;

   private static final int SECOND_IN_MILLISECONDS = 1000;

   /**
    * Default count of intervals requested when no specific sampling period is requested, i.e. all
    * date period requested
    */
   private static final long DEFAULT_INTERVALS_COUNT = 24;

   private static final Log _logger = LogFactory.getLog(BasePerformanceStats.class);

   PerformanceInfoQuerySpec originalParams;

   PerformanceManager perfManager;

   List<ManagedObjectReference> moRefs;

   PerformanceCounterProvider counterProvider;

   /**
    * Null until needed: when the constructor receives null, the intervals are fetched once from
    * the PerformanceManager on the first non-realtime query and then reused.
    */
   private HistoricalInterval[] _historicalInterval;

   BasePerformanceStats(List<ManagedObjectReference> moRefs, PerformanceInfoQuerySpec params,
         PerformanceManager perfMgr, HistoricalInterval[] historicalIntervals,
         PerformanceCounterProvider counterProvider) {
      this.moRefs = moRefs;
      this.perfManager = perfMgr;
      this._historicalInterval = historicalIntervals;
      this.originalParams = params;
      this.counterProvider = counterProvider;
   }

   /**
    * Creates performance query spec, sends the query and populates the gaps for the time period
    * requested.
    *
    * @return List of {@link PerformanceCounterStats} objects
    */
   public List<PerformanceCounterStats> getStats() {

      /*
       * Try to retrieve statistics: 1. prepare the query
       */
      Map<ManagedObjectReference, PerformanceManager.QuerySpec> querySpecs = prepareQuerySpec();

      /*
       * 2. retrieve stats
       */
      List<PerformanceCounterStats> result = executeQuery(querySpecs);

      /*
       * 3. complete missing samples in the retrieved stats
       */
      result = completeStats(result, querySpecs);
      // completeStats runs last because it needs each entity's query spec to know the requested
      // time range and interval.
      return result;
   }

   /**
    * Builds the request PerformanceQuerySpec objects to contain samples according to the passed
    * startTime and endTime!
    *
    * @return map with Query specs by entity
    */
   protected abstract Map<ManagedObjectReference, PerformanceManager.QuerySpec> prepareQuerySpec();

   /**
    * Execute the data query based on the specified query specs.
    *
    * @param querySpecs
    * @return list of PerformanceCounterStats objects
    */
   protected abstract List<PerformanceCounterStats> executeQuery(
            Map<ManagedObjectReference, PerformanceManager.QuerySpec> querySpecs);

   // helper methods

   boolean hasMetricIdsItems() {
      // isNullOrEmpty counts only a non-empty List or object array as having items; any other type
      // reads as empty.
      return !isNullOrEmpty(this.originalParams.metricIds);
   }

   boolean hasCounterIdsItems() {
      return !isNullOrEmpty(this.originalParams.counterIds);
   }

   /*
    * If the interval is set to REALTIME the query spec will populate the
    * query spec with interval id = refresh rate of queried entity
    */
   PerformanceManager.QuerySpec initBaseQuerySpec(ManagedObjectReference entity) {
      PerformanceManager.QuerySpec querySpec = new PerformanceManager.QuerySpec();
      querySpec.entity = entity;
      if (this.originalParams.format != null){
         querySpec.setFormat(this.originalParams.format.name());
      }

      //summary infor about the provider of performance data
      PerformanceManager.ProviderSummary summary
         = PerformanceCounterCollector.getProviderSummary(entity);

      // Realtime queries carry no start or end time, so populateMissingSamples later returns their
      // samples unchanged. Their interval is the refresh rate in seconds.
      if (this.originalParams.interval == PerformanceMetricTimeIntervals.REALTIME) {
         // no time range, sample at the entity's refresh rate
         querySpec.startTime = null;
         querySpec.endTime = null;
         querySpec.intervalId = summary.refreshRate;
         return querySpec;
      }

      HistoricalInterval[] historicalIntervals = getHistoricalInterval();

      PerformanceTimeIntervalRetriever intervalRetriever = new PerformanceTimeIntervalRetriever(
            historicalIntervals, this.originalParams, summary);

      // set query specs start and end date:
      if (intervalRetriever.getStartDate() != null) {
         // The calendar's default time zone does not matter here; only the instant copied from the
         // retriever's date is sent.
         querySpec.startTime = Calendar.getInstance();
         querySpec.startTime.setTime(intervalRetriever.getStartDate());
      }

      if (intervalRetriever.getEndDate() != null) {
         querySpec.endTime = Calendar.getInstance();
         querySpec.endTime.setTime(intervalRetriever.getEndDate());
      }

      // if we have a valid sample interval - use it, otherwise do not set it
      Integer sampleInterval = intervalRetriever.getSampleInterval();
      // -1 is treated as "no interval", and calculateSampleInterval applies the same rule when
      // reading intervalId back.
      if (sampleInterval != null && sampleInterval.intValue() != -1){
         querySpec.intervalId = intervalRetriever.getSampleInterval();
      }

      return querySpec;
   }

   /**
    * Creates an array of {@link PerformanceMetricStatValue} using the passed dates array and
    * metricSeries array.
    *
    * @param samples
    *           provides the timestamp for the statistic values
    * @param metricSeries
    *           values representing the actual statistic for the currently processed counter
    * @param valueStatsUnitKey
    *           the key identifies the unit of the statistics values.
    * @return PerformanceMetricStatValue[] Array of Performance Stat Values created from both input
    *         parameters. It is empty unless the lengths of metricSeries and the dates array
    *         are equal.
    *
    *         If the toValue is with units percentage: then the value will be divided by 100,
    *         unless it is the server's -1 for a missing sample.
    *
    */
   PerformanceMetricStatValue[] createPerfMetricStatsValues(
         Date[] samples, long[] metricSeries, String valueStatsUnitKey, boolean isUptimeMetric) {
      List<PerformanceMetricStatValue> metricStatValues = new ArrayList<>();

      int metricSeriesLength = metricSeries != null ? metricSeries.length : 0;
      // A length mismatch, or null values with a non-empty date array, yields an empty array
      // rather than a partial one. Null values with no dates also yields an empty array.
      if (samples.length == metricSeriesLength) {
         for (int i = 0; i < samples.length; i++) {
            float formattedValue = formatMetricValue(
                  metricSeries[i], valueStatsUnitKey, isUptimeMetric);
            PerformanceMetricStatValue metric = statValue(samples[i], formattedValue);
            metricStatValues.add(metric);
         }
      }
      return metricStatValues.toArray(new PerformanceMetricStatValue[0]);

   }

   /**
    * Formats value according to its stats unit (percent) or as days for uptime metrics,
    * rounded to three decimal positions. The server's "no value" marker (-1) stays
    * MISSING_STAT_VALUE whatever the unit.
    * @param value to be processed
    * @param valueStatsUnitKey used for conversion
    * @return formatted value
    */
   private float formatMetricValue(long value, String valueStatsUnitKey, boolean isUptimeMetric) {
      if (value == PerformanceManagerUtil.MISSING_STAT_VALUE) {
         return PerformanceManagerUtil.MISSING_STAT_VALUE;
      }
      double unformattedResult = value;
      // The uptime branch below reads the raw value, so for an uptime metric it replaces any
      // percent division done here.
      if (STATS_UNIT_PERCENT.equals(valueStatsUnitKey)) {
         unformattedResult = (double) value / 100;
      }
      if (isUptimeMetric) {
         unformattedResult = (double) value / DAY_IN_SECONDS;
      }
      // BigDecimal(double) keeps the exact binary value before rounding, and the float conversion
      // can add a tiny representation error back.
      BigDecimal bd = new BigDecimal(unformattedResult);
      bd = bd.setScale(VALUE_MAX_DECIMAL_POSITIONS , BigDecimal.ROUND_HALF_UP);
      return bd.floatValue();
   }

   //GETTERS:

   private HistoricalInterval[] getHistoricalInterval() {
      // If not already initialized from super classes return historical intervals from
      // PerformanceManager
      if (this._historicalInterval == null) {
         // Fetched from the server once, then cached for every later query made by this instance.
         this._historicalInterval = this.perfManager.getHistoricalInterval();
      }
      return this._historicalInterval;
   }

   /**
    * Populates the missing samples
    *
    * @param retrievedCounterStats
    * @param querySpecs
    * @return
    */
   private List<PerformanceCounterStats> completeStats(
         List<PerformanceCounterStats> retrievedCounterStats,
         Map<ManagedObjectReference, PerformanceManager.QuerySpec> querySpecs) {
      // Mutates the retrieved stats in place and returns the same list. If an entity has no query
      // spec, the interval falls back to the spacing of its samples.
      for (PerformanceCounterStats singleCounterStats : retrievedCounterStats) {
         PerformanceManager.QuerySpec querySpec = querySpecs.get(singleCounterStats.entity);
         singleCounterStats.interval = calculateSampleInterval(singleCounterStats.statistics,
               querySpec);
         // A null interval leaves the statistics exactly as retrieved, with no gap filling.
         if (singleCounterStats.interval != null) {
            singleCounterStats.statistics = populateMissingSamples(
                  singleCounterStats.statistics, querySpec, singleCounterStats.interval);
         }
      }
      return retrievedCounterStats;
   }

   /**
    * Fills the gaps in the samples over the time range of the passed
    * {@link PerformanceManager.QuerySpec} with empty values, one per interval.
    *
    * @param samples
    * @param querySpec
    * @return
    */
   private PerformanceMetricStatValue[] populateMissingSamples(
         PerformanceMetricStatValue[] samples, PerformanceManager.QuerySpec querySpec, long interval) {

      // Without a start and end time there is no range to fill, so the samples are returned as
      // received.
      if (isNullOrEmpty(samples) || querySpec == null || querySpec.getStartTime() == null
            || querySpec.getEndTime() == null) {
         return samples;
      }

      List<PerformanceMetricStatValue> result = new ArrayList<>();

      long queryStartTime = querySpec.getStartTime().getTimeInMillis();
      long queryEndTime = querySpec.getEndTime().getTimeInMillis();
      // Assumes samples are in ascending time order, so the first one is the earliest.
      long firstSampleTime = samples[0].timestamp.getTime();

      // populate time before the first actual sample
      for (long timeBeforeFirstSample = firstSampleTime - interval;
            timeBeforeFirstSample > queryStartTime; timeBeforeFirstSample -= interval) {

         PerformanceMetricStatValue emptyValue =
               emptyStatValue(new Date(timeBeforeFirstSample));
         // Inserting at index 0 while walking backward keeps the result in chronological order.
         result.add(0, emptyValue);
      }

      // for each time increment in the interval [firstSampleTime, endTime]
      // lookup actual value if exists
      for (long lookupDate = firstSampleTime; lookupDate <= queryEndTime; lookupDate += interval) {
         PerformanceMetricStatValue value = getSampleForTimestamp(lookupDate, samples);
         result.add(value);

      }
      return result.toArray(new PerformanceMetricStatValue[0]);
   }

   /**
    * Linear scan with an exact millisecond match. A sample slightly off the grid is replaced by an
    * empty value.
    */
   private PerformanceMetricStatValue getSampleForTimestamp(
         long lookupDate, PerformanceMetricStatValue[] samples) {
      for (PerformanceMetricStatValue sample : samples) {
         if (sample.timestamp.getTime() == lookupDate) {
            return sample;
         }
      }
      return emptyStatValue(new Date(lookupDate));
   }

   /**
    * Calculates sample interval in milliseconds. First check the intervalId in the query spec. If
    * not set and the samples array contains at least 2 items then the interval is calculated as the
    * difference between two consecutive samples (samples are arranged chronologically as received
    * from the server). If samples contain only one item or are empty use time from the query spec
    * to calculate the interval length. See
    * {@link BasePerformanceStats#DEFAULT_INTERVALS_COUNT} for default value.
    *
    * @param samples
    * @param querySpec
    * @return
    */
   private Long calculateSampleInterval(
         PerformanceMetricStatValue[] samples, PerformanceManager.QuerySpec querySpec){
      // if queried query spec have defined interval id
      if (querySpec != null && querySpec.intervalId != null
            && querySpec.intervalId.intValue() != -1){
         // intervalId is in seconds, e.g. 20 gives 20000 ms. The long cast keeps the
         // multiplication in long arithmetic.
         return querySpec.intervalId.intValue() * (long) SECOND_IN_MILLISECONDS;
      }
      if (!isNullOrEmpty(samples) && samples.length >= 2) {
         long firstSampleTime = samples[0].timestamp.getTime();
         long secondSampleTime = samples[1].timestamp.getTime();
         // Relies on the samples being chronological and evenly spaced; only the first gap is
         // measured.
         return secondSampleTime - firstSampleTime;
      } else {
         if (querySpec != null && querySpec.getStartTime() != null
               && querySpec.getEndTime() != null) {
            long queryStartTime = querySpec.getStartTime().getTimeInMillis();
            long queryEndTime = querySpec.getEndTime().getTimeInMillis();
            // The range is split into DEFAULT_INTERVALS_COUNT slots, e.g. one day of 86,400,000 ms
            // gives 3,600,000 ms. The division truncates, and a range under 24 ms gives 0.
            return (queryEndTime - queryStartTime) / DEFAULT_INTERVALS_COUNT;
         }
      }
      // Null means no interval could be found, and completeStats then leaves the samples unfilled.
      return null;
   }

   private boolean isNullOrEmpty(Object parameter) {
      if (parameter == null) {
         return true;
      }
      if (parameter instanceof List<?>) {
         // the cast is needed to avoid warning in eclipse
         return ((List<?>) parameter).size() == 0;
      } else if (parameter instanceof Object[]) {
         // the cast is needed to avoid warning in eclipse
         return ((Object[]) parameter).length == 0;
      }
      // Non-collection values are reported as empty.
      return true;
   }

   /**
    * Extract the counter value and sampleInfos; then use them to create performance counter stats
    * and add them to the located result; note: the counters might have more than 1 item.
    *
    * @param metricSeries
    *           from the EntityMetricBase...!
    * @param entity
    *           for which the values are retrieved
    * @param samples
    *           for the metrics of the associated entity
    * @param result
    *           list for storing the created stats
    */
   void addValuesToResult(PerformanceManager.MetricSeries[] metricSeries,
         ManagedObjectReference entity, Date[] samples, List<PerformanceCounterStats> result) {
      // metricSeries must be non-null. Every series shares the same sample dates and becomes its
      // own stats entry.
      for (PerformanceManager.MetricSeries metricSerie : metricSeries) {
         long[] values = BasePerformanceStats.extractValues(metricSerie);
         PerformanceCounterStats stats = new PerformanceCounterStats();
         stats.entity = entity;
         // The counter info is dereferenced on the next line, so the provider must return one for
         // every series id.
         stats.performanceCounter = this.counterProvider.findCounterInfo(entity,
               metricSerie.getId());
         stats.statistics = createPerfMetricStatsValues(samples, values,
               stats.performanceCounter.statsUnitKey, stats.performanceCounter.isUptime);
         result.add(stats);
      }
   }

   static Date[] extractSamples(
         PerformanceManager.EntityMetricBase entityMetricBase){
      Date[] samples = new Date[0];

      // Any other metric subtype yields an empty array, and the values then match only if they are
      // empty too.
      if(entityMetricBase instanceof PerformanceManager.EntityMetric) {
         PerformanceManager.SampleInfo[] sampleInfos =
               ((PerformanceManager.EntityMetric)entityMetricBase).getSampleInfo();
         if (sampleInfos != null) {
            samples = new Date[sampleInfos.length];
            for (int sampleIndex = 0; sampleIndex < sampleInfos.length; sampleIndex++) {
               samples[sampleIndex] = sampleInfos[sampleIndex].timestamp.getTime();
            }
         }
      } else if (entityMetricBase instanceof PerformanceManager.EntityMetricCSV) {
         PerformanceManager.EntityMetricCSV entityMetricCsv = (PerformanceManager.EntityMetricCSV) entityMetricBase;

         // separate items by comma; every second item is a timestamp
         String[] samplesAsString = entityMetricCsv.getSampleInfoCSV().split(",");

         // fill in the number of samples with the original dates
         samples = new Date[samplesAsString.length/2];
         for (int index = 1; index < samplesAsString.length; index = index+2) {
            // Parses the lexical xsd:dateTime form. An unparsable item throws
            // IllegalArgumentException.
            samples[index/2] = DatatypeConverter.parseDateTime(samplesAsString[index]).getTime();
         }
      }
      return samples;
   }

   static long[] extractValues(PerformanceManager.MetricSeries metricSerie) {
      long[] values = new long[0];

      // IntSeries values are used as returned, and may be null. Other series types yield an empty
      // array.
      if(metricSerie instanceof PerformanceManager.IntSeries){
         values = ((PerformanceManager.IntSeries) metricSerie).value;
      } else if (metricSerie instanceof PerformanceManager.MetricSeriesCSV) {
         PerformanceManager.MetricSeriesCSV metricSeriesCSV = (PerformanceManager.MetricSeriesCSV) metricSerie;

         // separate values by comma
         String[] valuesAsString = metricSeriesCSV.getValue().split(",");

         // fill in the number of values with the original numbers
         values = new long[valuesAsString.length];
         for (int index = 0; index < valuesAsString.length; index++) {
            String valueToParse = valuesAsString[index];
            // An empty CSV field is read as 0, not as the -1 missing marker. A non-numeric field
            // throws NumberFormatException.
            values[index] = StringUtils.isEmpty(valueToParse) ? 0 : Long.parseLong(valueToParse);
         }
      }
      return values;
   }

   private static PerformanceMetricStatValue statValue(Date timeStamp, float value) {
      PerformanceMetricStatValue statValue = new PerformanceMetricStatValue();
      statValue.timestamp = timeStamp;
      statValue.value = value;
      return statValue;
   }

   private static PerformanceMetricStatValue emptyStatValue(Date timeStamp) {
      PerformanceMetricStatValue statValue = new PerformanceMetricStatValue();
      statValue.timestamp = timeStamp;
      statValue.value = PerformanceManagerUtil.MISSING_STAT_VALUE;
      return statValue;
   }
}

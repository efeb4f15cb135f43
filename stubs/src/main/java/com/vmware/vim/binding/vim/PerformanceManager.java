package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;
import java.util.Objects;

/**
 * Stand-in for the server's PerformanceManager managed object and its data types. The stand-in
 * server in the host example answers these calls.
 */
public interface PerformanceManager {

   CounterInfo[] getPerfCounter();

   CounterInfo[] queryCounter(int[] counterIds);

   HistoricalInterval[] getHistoricalInterval();

   /**
    * @param intervalId the refresh rate for realtime metrics, or null for historical ones
    */
   MetricId[] queryAvailableMetric(ManagedObjectReference entity, Calendar beginTime,
         Calendar endTime, Integer intervalId);

   EntityMetricBase[] queryStats(QuerySpec[] querySpecs);

   CompositeEntityMetric queryCompositeStats(QuerySpec querySpec);

   ManagedObjectReference _getRef();

   /** Result formats of a stats query. */
   enum Format {
      normal, csv
   }

   /** A counter and one of its instances; "" is the aggregate, "*" every instance. */
   class MetricId {
      public int counterId;
      public String instance;

      public MetricId() {
      }

      public MetricId(int counterId, String instance) {
         this.counterId = counterId;
         this.instance = instance;
      }

      public int getCounterId() {
         return counterId;
      }

      public String getInstance() {
         return instance;
      }

      @Override
      public boolean equals(Object other) {
         return other instanceof MetricId && ((MetricId) other).counterId == counterId
               && Objects.equals(((MetricId) other).instance, instance);
      }

      @Override
      public int hashCode() {
         return Objects.hash(counterId, instance);
      }

      @Override
      public String toString() {
         return counterId + "/" + instance;
      }
   }

   /** What to query for one entity. */
   class QuerySpec {
      public ManagedObjectReference entity;
      public Calendar startTime;
      public Calendar endTime;
      public MetricId[] metricId;
      public Integer intervalId;
      public String format;

      public Calendar getStartTime() {
         return startTime;
      }

      public Calendar getEndTime() {
         return endTime;
      }

      public void setFormat(String format) {
         this.format = format;
      }
   }

   /** A performance counter of the server's catalog. */
   class CounterInfo {
      public int key;
      public ElementDescription nameInfo;
      public ElementDescription groupInfo;
      public ElementDescription unitInfo;
      public RollupType rollupType;
      public StatsType statsType;
      public Integer level;
      public Integer perDeviceLevel;
      public int[] associatedCounterId;

      public int getKey() {
         return key;
      }

      public ElementDescription getNameInfo() {
         return nameInfo;
      }

      public ElementDescription getGroupInfo() {
         return groupInfo;
      }

      public ElementDescription getUnitInfo() {
         return unitInfo;
      }

      public RollupType getRollupType() {
         return rollupType;
      }

      public StatsType getStatsType() {
         return statsType;
      }

      public Integer getLevel() {
         return level;
      }

      /** How the samples of a counter are rolled up. */
      public enum RollupType {
         average, maximum, minimum, latest, summation, none
      }

      /** What the samples of a counter measure. */
      public enum StatsType {
         absolute, delta, rate
      }
   }

   /** What statistics an entity offers. */
   class ProviderSummary {
      public ManagedObjectReference entity;
      public boolean currentSupported;
      public boolean summarySupported;
      public Integer refreshRate;

      public void setEntity(ManagedObjectReference entity) {
         this.entity = entity;
      }

      public void setCurrentSupported(boolean currentSupported) {
         this.currentSupported = currentSupported;
      }

      public void setSummarySupported(boolean summarySupported) {
         this.summarySupported = summarySupported;
      }

      public void setRefreshRate(Integer refreshRate) {
         this.refreshRate = refreshRate;
      }
   }

   /** The statistics of one entity. */
   class EntityMetricBase {
      public ManagedObjectReference entity;

      public ManagedObjectReference getEntity() {
         return entity;
      }
   }

   /** Statistics in the normal format: sample infos and integer series. */
   class EntityMetric extends EntityMetricBase {
      public SampleInfo[] sampleInfo;
      public MetricSeries[] value;

      public SampleInfo[] getSampleInfo() {
         return sampleInfo;
      }

      public MetricSeries[] getValue() {
         return value;
      }
   }

   /** Statistics in the csv format: "interval,timestamp,..." and comma-separated values. */
   class EntityMetricCSV extends EntityMetricBase {
      public String sampleInfoCSV;
      public MetricSeriesCSV[] value;

      public String getSampleInfoCSV() {
         return sampleInfoCSV;
      }

      public MetricSeriesCSV[] getValue() {
         return value;
      }
   }

   /** One sample's time and interval. */
   class SampleInfo {
      public Calendar timestamp;
      public int interval;
   }

   /** The values of one metric. */
   class MetricSeries {
      public MetricId id;

      public MetricId getId() {
         return id;
      }
   }

   /** Values of one metric in the normal format. */
   class IntSeries extends MetricSeries {
      public long[] value;
   }

   /** Values of one metric in the csv format. */
   class MetricSeriesCSV extends MetricSeries {
      public String value;

      public String getValue() {
         return value;
      }
   }

   /** A host's statistics with those of its child entities. */
   class CompositeEntityMetric {
      public EntityMetricBase entity;
      public EntityMetricBase[] childEntity;
   }
}

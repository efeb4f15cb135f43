/*
 * Answers performance queries from the inventory, building new counter, interval and description
 * objects on each call rather than handing out the inventory's own. queryStats and
 * queryCompositeStats first refuse when the inventory is marked restricted. They then pick an
 * interval: the spec's own, or else the shortest historical one whose length reaches back to the
 * start time, falling back to the longest. Each matched series is laid onto one sorted timeline,
 * and a time that a series lacks holds -1.
 */
package standin;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.fault.RestrictedByAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringJoiner;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * Stand-in for the management server's performance manager, answering from the inventory file
 * with fresh objects on every call, as a remote server does. Not part of the plug-in.
 */
public class StandInPerformanceManager implements PerformanceManager {

   private final StandInServer _server;

   StandInPerformanceManager(StandInServer server) {
      _server = server;
   }

   @Override
   public CounterInfo[] getPerfCounter() {
      List<CounterInfo> result = new ArrayList<>();
      for (Inventory.Counter counter : _server.getInventory().counters) {
         result.add(counterInfo(counter));
      }
      return result.toArray(new CounterInfo[0]);
   }

   @Override
   public CounterInfo[] queryCounter(int[] counterIds) {
      List<CounterInfo> result = new ArrayList<>();
      for (int id : counterIds) {
         Inventory.Counter counter = _server.counter(id);
         if (counter != null) {
            result.add(counterInfo(counter));
         }
      }
      return result.toArray(new CounterInfo[0]);
   }

   @Override
   public HistoricalInterval[] getHistoricalInterval() {
      List<HistoricalInterval> result = new ArrayList<>();
      for (HistoricalInterval interval : _server.getInventory().historicalIntervals) {
         HistoricalInterval copy = new HistoricalInterval();
         copy.key = interval.key;
         copy.samplingPeriod = interval.samplingPeriod;
         copy.name = interval.name;
         copy.length = interval.length;
         copy.level = interval.level;
         copy.enabled = interval.enabled;
         result.add(copy);
      }
      return result.toArray(new HistoricalInterval[0]);
   }

   /**
    * The metrics the object has series for: at the given interval, or with none, at any
    * historical one.
    */
   @Override
   public MetricId[] queryAvailableMetric(ManagedObjectReference entity, Calendar beginTime,
         Calendar endTime, Integer intervalId) {
      Set<Integer> historical = new TreeSet<>();
      for (HistoricalInterval interval : _server.getInventory().historicalIntervals) {
         historical.add(interval.samplingPeriod);
      }
      Set<MetricId> result = new LinkedHashSet<>();
      for (Inventory.Series series : _server.getInventory().series) {
         if (_server.ref(series.object).equals(entity) && (intervalId != null
               ? intervalId == series.interval : historical.contains(series.interval))) {
            result.add(metricId(series));
         }
      }
      return result.toArray(new MetricId[0]);
   }

   @Override
   public EntityMetricBase[] queryStats(QuerySpec[] querySpecs) {
      checkRestriction();
      List<EntityMetricBase> result = new ArrayList<>();
      for (QuerySpec spec : querySpecs) {
         result.add(entityMetric(spec.entity, spec, interval(spec)));
      }
      return result.toArray(new EntityMetricBase[0]);
   }

   /**
    * The host's stats, and those of each VM on the host, for the spec's metrics.
    */
   @Override
   public CompositeEntityMetric queryCompositeStats(QuerySpec querySpec) {
      checkRestriction();
      int interval = interval(querySpec);
      CompositeEntityMetric result = new CompositeEntityMetric();
      result.entity = entityMetric(querySpec.entity, querySpec, interval);
      List<EntityMetricBase> children = new ArrayList<>();
      for (Inventory.ObjectEntry vm : _server.related(
            Collections.singleton("VirtualMachine"), "host", querySpec.entity)) {
         children.add(entityMetric(_server.ref(vm), querySpec, interval));
      }
      result.childEntity = children.toArray(new EntityMetricBase[0]);
      return result;
   }

   @Override
   public ManagedObjectReference _getRef() {
      return _server.getPerfManagerRef();
   }

   private void checkRestriction() {
      if (_server.getInventory().restrictedByAdministrator) {
         throw new RestrictedByAdministrator("Statistics are restricted by an administrator");
      }
   }

   /**
    * The spec's interval, or with none the shortest historical interval that reaches back to
    * its start.
    */
   private int interval(QuerySpec spec) {
      if (spec.intervalId != null) {
         return spec.intervalId;
      }
      List<HistoricalInterval> intervals = _server.getInventory().historicalIntervals;
      long now = System.currentTimeMillis() / 1000;
      for (HistoricalInterval interval : intervals) {
         if (spec.startTime == null
               || now - spec.startTime.getTimeInMillis() / 1000 <= interval.length) {
            return interval.samplingPeriod;
         }
      }
      return intervals.get(intervals.size() - 1).samplingPeriod;
   }

   /**
    * The entity's series for the spec's metrics in the spec's format; a time at which a series
    * has no sample while another has one holds -1. With no series, the value is null.
    */
   private EntityMetricBase entityMetric(ManagedObjectReference entity, QuerySpec spec,
         int interval) {
      Long start = spec.startTime != null ? spec.startTime.getTimeInMillis() / 1000 : null;
      Long end = spec.endTime != null ? spec.endTime.getTimeInMillis() / 1000 : null;
      Set<Inventory.Series> matched = new LinkedHashSet<>();
      for (MetricId metricId : spec.metricId) {
         matched.addAll(_server.series(entity, metricId.counterId, metricId.instance, interval));
      }
      List<SortedMap<Long, Long>> samples = new ArrayList<>();
      Set<Long> times = new TreeSet<>();
      for (Inventory.Series series : matched) {
         samples.add(_server.samples(series, start, end));
         times.addAll(samples.get(samples.size() - 1).keySet());
      }
      List<Inventory.Series> seriesList = new ArrayList<>(matched);
      boolean csv = Format.csv.name().equals(spec.format);
      EntityMetricBase result = csv ? new EntityMetricCSV() : new EntityMetric();
      result.entity = entity;
      if (seriesList.isEmpty()) {
         return result;
      }
      if (csv) {
         EntityMetricCSV metric = (EntityMetricCSV) result;
         StringJoiner sampleInfo = new StringJoiner(",");
         for (long time : times) {
            sampleInfo.add(interval + "," + Instant.ofEpochSecond(time));
         }
         metric.sampleInfoCSV = sampleInfo.toString();
         metric.value = new MetricSeriesCSV[seriesList.size()];
         for (int i = 0; i < seriesList.size(); i++) {
            StringJoiner values = new StringJoiner(",");
            for (long time : times) {
               values.add(String.valueOf(samples.get(i).getOrDefault(time, -1L)));
            }
            metric.value[i] = new MetricSeriesCSV();
            metric.value[i].id = metricId(seriesList.get(i));
            metric.value[i].value = values.toString();
         }
      } else {
         EntityMetric metric = (EntityMetric) result;
         List<SampleInfo> sampleInfos = new ArrayList<>();
         for (long time : times) {
            SampleInfo info = new SampleInfo();
            info.interval = interval;
            info.timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            info.timestamp.setTimeInMillis(time * 1000);
            sampleInfos.add(info);
         }
         metric.sampleInfo = sampleInfos.toArray(new SampleInfo[0]);
         metric.value = new MetricSeries[seriesList.size()];
         for (int i = 0; i < seriesList.size(); i++) {
            IntSeries series = new IntSeries();
            series.id = metricId(seriesList.get(i));
            series.value = new long[times.size()];
            int index = 0;
            for (long time : times) {
               series.value[index++] = samples.get(i).getOrDefault(time, -1L);
            }
            metric.value[i] = series;
         }
      }
      return result;
   }

   private static MetricId metricId(Inventory.Series series) {
      return new MetricId(series.counter, series.instance);
   }

   private static CounterInfo counterInfo(Inventory.Counter counter) {
      CounterInfo info = new CounterInfo();
      info.key = counter.key;
      info.nameInfo = copy(counter.name);
      info.groupInfo = copy(counter.group);
      info.unitInfo = copy(counter.unit);
      info.rollupType = CounterInfo.RollupType.valueOf(counter.rollup);
      info.statsType = CounterInfo.StatsType.valueOf(counter.stats);
      info.level = counter.level;
      info.perDeviceLevel = counter.level;
      return info;
   }

   private static ElementDescription copy(ElementDescription description) {
      ElementDescription copy = new ElementDescription();
      copy.key = description.key;
      copy.label = description.label;
      copy.summary = description.summary;
      return copy;
   }
}

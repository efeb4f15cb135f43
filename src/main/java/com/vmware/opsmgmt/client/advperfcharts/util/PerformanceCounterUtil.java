/*
 * Converts vim performance counter descriptions into PerformanceCounter objects for the charts.
 * Every factory funnels into the single-argument createCounter, which copies the key, name, group,
 * unit, rollup, stats type and level; the other overloads add interval, metric id and device
 * fields on top. The metric-based createCounters variants look up each metric's counter id in a
 * supplied map and skip, with a warning, any id the map lacks. Uptime counters are singled out and
 * relabelled with a days unit from the AdvPerfCharts resource bundle.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.data.PerfCounterGroupsData;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Util class to transform the vim entities to advperfcharts entities.
 */
public class PerformanceCounterUtil{

    /**
     * Receives one warning for each metric id that has no counter description in the supplied map.
     */
    private static final Log _logger =
    LogFactory.getLog(PerformanceCounterUtil.class);

    private final static String GROUP_KEY_SYS = "sys";
    private final static String NAME_KEY_UPTIME = "uptime";
    private final static String STATS_UNIT_KEY_DAYS = "days";
    /**
     * Each prefix is joined with a unit key to form a resource key, for example
     * "statsunit.name.days".
     */
    private final static String STATS_UNIT_NAME_PREFIX =
    "statsunit.name.";
    private final static String STATS_UNIT_DESC_PREFIX =
    "statsunit.description.";

    public static List<PerformanceCounter> createCounters(
       PerformanceManager.CounterInfo[] counterInfos) {
       // Validate.notNull throws IllegalArgumentException on a null array; an empty array yields
       // an empty list.
       Validate.notNull(counterInfos);

       List<PerformanceCounter> result =
       new ArrayList<PerformanceCounter>(counterInfos.length);

       // These counters carry no interval, metric id or device, only what the description itself
       // holds.
       for (PerformanceManager.CounterInfo ci : counterInfos) {
          result.add(createCounter(ci));
       }

       return result;
    }


    /**
     * Builds one counter per metric id, in array order. Metric ids that share a counter id but
     * differ in instance, such as instances "" and "0" for counter 6, produce separate counters
     * built from the same description. Device names are not filled in.
     */
    public static List<PerformanceCounter> createCounters(
       PerformanceManager.MetricId[] metricIds,
       Map<Integer, PerformanceManager.CounterInfo> counterInfoMap,
       PerformanceMetricTimeIntervals interval) {
       Validate.notNull(metricIds);
       Validate.notNull(counterInfoMap);

       List<PerformanceCounter> counters =
       new ArrayList<PerformanceCounter>(metricIds.length);

       for (PerformanceManager.MetricId metricId : metricIds) {
          PerformanceManager.CounterInfo counterInfo = counterInfoMap.get(metricId.counterId);
          // An id absent from the map drops just that metric, so the result can be shorter than
          // the input array.
          if (counterInfo == null) {
             _logger.warn("No counter with ID: " + metricId.counterId);
             continue;
          }

          PerformanceCounter counter = createCounter(counterInfo, metricId, interval);
          counters.add(counter);
       }

       return counters;
    }

    /**
     * Uses the entity name as both device id and device name, and sets no interval or metric id.
     */
    static PerformanceCounter createCounter(PerformanceManager.CounterInfo counterInfo,
                                            String entityName) {
       PerformanceCounter counter = createCounter(counterInfo);
       counter.relatedDeviceId = entityName;
       counter.relatedDeviceName = entityName;

       return counter;
    }

    /**
     * Works like the three-argument variant, but also resolves device names through an
     * InstanceNameTranslator over the counter-groups data; this is the variant
     * PerformanceCounterCollector calls.
     */
    static List<PerformanceCounter> createCounters(
       PerformanceManager.MetricId[] metricIds,
       Map<Integer, PerformanceManager.CounterInfo> counterInfoMap,
       PerformanceMetricTimeIntervals interval,
       PerfCounterGroupsData countersData) {

       Validate.notNull(countersData);
       Validate.notNull(metricIds);
       Validate.notNull(counterInfoMap);

       // Created once per call and shared by every counter built in the loop.
       InstanceNameTranslator instanceNameTranslator = new InstanceNameTranslator(countersData);

       List<PerformanceCounter> counters =
       new ArrayList<PerformanceCounter>(metricIds.length);

       for (PerformanceManager.MetricId metricId : metricIds) {
          PerformanceManager.CounterInfo counterInfo = counterInfoMap.get(metricId.counterId);
          if (counterInfo == null) {
             _logger.warn("No counter with ID: " + metricId.counterId);
             continue;
          }

          PerformanceCounter counter = createCounter(counterInfo, metricId, interval, instanceNameTranslator);
          counters.add(counter);
       }

       return counters;
    }



    private static PerformanceCounter createCounter(PerformanceManager.CounterInfo counterInfo,
                                                    PerformanceManager.MetricId metricId,
                                                    PerformanceMetricTimeIntervals interval,
                                                    InstanceNameTranslator instanceNameTranslator) {

       Validate.notNull(counterInfo);
       Validate.notNull(metricId);

       // Base fields are set first, then the metric-specific ones. The device name is resolved
       // last, so the counter handed to the translator already carries its interval, metric id and
       // instance.
       PerformanceCounter counter = createCounter(counterInfo);
       counter.interval = interval;
       counter.metricId = metricId;
       counter.relatedDeviceId = metricId.getInstance();
       counter.relatedDeviceName = instanceNameTranslator.getInstanceName(counter);

       return counter;
    }


    private static PerformanceCounter createCounter(PerformanceManager.CounterInfo counterInfo,
                                                    PerformanceManager.MetricId metricId,
                                                    PerformanceMetricTimeIntervals interval) {

       Validate.notNull(counterInfo);
       Validate.notNull(metricId);

       PerformanceCounter counter = createCounter(counterInfo);
       counter.interval = interval;
       counter.metricId = metricId;
       // The device name is left unassigned in this variant.
       counter.relatedDeviceId = metricId.getInstance();

       return counter;
    }

    /**
     * Shared base for every overload; the nested vim descriptions (name, group, unit, rollup and
     * stats type) are dereferenced directly, so each must be present.
     */
    private static PerformanceCounter createCounter(PerformanceManager.CounterInfo counterInfo) {
       PerformanceCounter counter = new PerformanceCounter();
       counter.id = counterInfo.getKey();

       // Must run before populateStatsUnitInfo, which reads the isUptime flag set here; swapping
       // the two would leave that flag unset when the unit is chosen.
       populateNameAndGroupInfo(counter, counterInfo);
       populateStatsUnitInfo(counter, counterInfo);

       // Stores the enum constant names as strings.
       counter.rollupType = counterInfo.getRollupType().name();
       counter.statsType = counterInfo.getStatsType().name();
       counter.level = counterInfo.getLevel();
       return counter;
    }

    private static void populateNameAndGroupInfo(PerformanceCounter counter, PerformanceManager.CounterInfo counterInfo) {
       ElementDescription nameDesc = counterInfo.getNameInfo();
       counter.name = nameDesc.getLabel();
       counter.nameKey = nameDesc.getKey();
       counter.description = nameDesc.getSummary();

       ElementDescription groupDesc = counterInfo.getGroupInfo();
       counter.groupId = groupDesc.getKey();
       counter.groupName = groupDesc.getLabel();
       counter.groupDescription = groupDesc.getSummary();

       counter.isUptime = isUptimeCounter(counter);
    }

    /*
     * Returns true if performance counter is of uptime type.
     *
     * In such case the value, returned from vim service, represents number of
     * seconds and we want to present the value in days.
     */
    private static boolean isUptimeCounter(PerformanceCounter performanceCounter) {
       // Both keys must match: a "sys" counter with another name key, or an "uptime" key in
       // another group, is not treated as uptime.
       return GROUP_KEY_SYS.equals(performanceCounter.groupId)
          && NAME_KEY_UPTIME.equals(performanceCounter.nameKey);
    }

    private static void populateStatsUnitInfo(PerformanceCounter counter, PerformanceManager.CounterInfo counterInfo) {
       ElementDescription elementDesc = counterInfo.getUnitInfo();
       // For uptime counters the vim unit description is ignored and replaced by a days unit with
       // a localized name and description.
       if (counter.isUptime) {
          counter.statsUnitKey = STATS_UNIT_KEY_DAYS;

          // Looked up in the AdvPerfCharts bundle under "statsunit.name.days", using the class
          // loader of Constants.
          counter.statsUnitName = ResourceUtil.getString("AdvPerfCharts",
             STATS_UNIT_NAME_PREFIX + STATS_UNIT_KEY_DAYS,
             Constants.class.getClassLoader());
          counter.statsUnitDescription = ResourceUtil.getString("AdvPerfCharts",
             STATS_UNIT_DESC_PREFIX + STATS_UNIT_KEY_DAYS,
             Constants.class.getClassLoader());

       } else {
          counter.statsUnitKey = elementDesc.getKey();
          counter.statsUnitName = elementDesc.getLabel();
          counter.statsUnitDescription = elementDesc.getSummary();
       }
    }
}

/*
 * Derives "total" counters for fault-tolerant VMs. Each device-less primary counter that also
 * appears in the secondary list gets a copy bound to a fixed total device id and a localized
 * label. build copies every descriptive field, replaces the metric and device fields, and marks
 * the result as not belonging to a secondary VM.
 */
package com.vmware.opsmgmt.client.advperfcharts.util.builder;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Builds a total FT performance counter from the performance counter.
 *
 */
public class TotalFTPerformanceCounter {

   /**
    * This string is the instance part of each built counter's metricId, and also its
    * relatedDeviceId.
    */
   public static final String TOTAL_DEVICE_ID = "total_device_id";
   private static final String TOTAL_DEVICE_LABEL = "vm.ft.total.label";

   public PerformanceCounter build(PerformanceCounter counter) {

      PerformanceCounter result = new PerformanceCounter();
      result.id = counter.id;
      result.nameKey = counter.nameKey;
      result.name = counter.name;
      result.description = counter.description;
      result.rollupType = counter.rollupType;
      result.statsType = counter.statsType;
      result.statsUnitKey = counter.statsUnitKey;
      result.statsUnitName = counter.statsUnitName;
      result.statsUnitDescription = counter.statsUnitDescription;
      result.groupId = counter.groupId;
      result.groupName = counter.groupName;
      result.groupDescription = counter.groupDescription;
      // The new MetricId keeps the source counter id but uses the total instance, so it differs
      // from the source counter's metric.
      result.metricId = new PerformanceManager.MetricId(counter.id, TOTAL_DEVICE_ID);
      result.relatedDeviceId = TOTAL_DEVICE_ID;
      // The label comes from the AdvPerfCharts resource bundle, resolved with this class's class
      // loader.
      result.relatedDeviceName = ResourceUtil.getString(
                                          "AdvPerfCharts",
                                          TOTAL_DEVICE_LABEL,
                                          getClass().getClassLoader());
      result.interval = counter.interval;
      result.level = counter.level;
      result.isUptime = counter.isUptime;
      result.isForSecondaryFtVm = false;

      return result;
   }

   public List<PerformanceCounter> buildTotalCounters(List<PerformanceCounter> primaryCounters,
                                    List<PerformanceCounter> secondaryCounters) {
      List<PerformanceCounter> result = new ArrayList<PerformanceCounter>();
      for (PerformanceCounter counter : primaryCounters) {
         // A null relatedDeviceId is skipped without error. For example, a primary counter with id
         // 6 and instance "" yields one total counter if a secondary has id 6 and instance "", but
         // none if the secondary has only instance "0".
         if ( "".equals(counter.relatedDeviceId) &&
               containsCounter(secondaryCounters, counter.metricId) ){
            PerformanceCounter summaryCounter = build(counter);
            result.add(summaryCounter);
         }
      }
      return result;
   }

   private boolean containsCounter(List<PerformanceCounter> counters,
                                   PerformanceManager.MetricId metricId) {
      for (PerformanceCounter counter : counters) {
         // Each secondary counter needs a non-null metricId and instance, because equals is called
         // on the secondary's instance.
         if (counter.metricId.instance.equals(metricId.instance) &&
       counter.metricId.counterId == metricId.counterId) {
            return true;
         }
      }
      return false;
   }
}

package com.vmware.opsmgmt.client.advperfcharts;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vim.binding.vim.PerformanceManager;

/**
 * Represents a performance counter.
 *
 * Please note:
 * - Some counter properties are specified
 * as non JSON serializable fields.
 *
 */

public class PerformanceCounter {
   /**
    * Counter id.
    */
   public int                    id;

   /**
    * Name key of the counter.
    */
   public String                 nameKey;

   /**
    * Name of the counter.
    */
   public String                 name;

   /**
    * Description of the counter.
    */
   public String                 description;

   /**
    * Rollup type of the counter.
    */
   public String                 rollupType;

   /**
    * Stats type of the counter.
    */
   public String                 statsType;

   /**
    * Units of given statistics counter (KB/second, number, etc.) name key.
    */
   public String                 statsUnitKey;

   /**
    * Units of given statistics counter (KB/second, number, etc.) name.
    */
   public String                 statsUnitName;

   /**
    * Description of units of given statistics counter.
    */
   @JsonIgnore
   public String                 statsUnitDescription;

   /**
    * Performance Metrics Counter group id (e.g. cpu, net, virtualDisk, disk)
    */
   public String                 groupId;

   /**
    * The performance counter group name of the counter.
    */
   public String                 groupName;

   /**
   * Performance Metrics Counter group description
   */
   @JsonIgnore
   public String                 groupDescription;

   /**
    * Metric identifier.
    */
   public PerformanceManager.MetricId metricId;

   /**
    * Identifier of the related device; can be null if the counter
    * is aggregated across multiple devices too.
    */
   public String                 relatedDeviceId;

   /**
    * Name of the related device.
    */
   public String                 relatedDeviceName;

   /**
    * Rollup interval for the counter.
    */
   public PerformanceMetricTimeIntervals interval;

   /**
    *  The level of the counter.
    */
   public Integer                level;

   /**
    *  Flag if the counter measures uptime.
    */
   public boolean isUptime;

   /**
    *  Flag if the counter belongs to the secondary VM of a fault tolerant pair.
    */
   public boolean isForSecondaryFtVm;

   /**
    * Creates a new {@link PerformanceCounter}.
    */
   public PerformanceCounter() {

   }

   /**
    * Creates a {@link PerformanceCounter}
    *  as a copy of the provided parameter.
    *
    * @param counter the counter with the data that is copied.
    */
   public PerformanceCounter(PerformanceCounter counter) {
      // Copies field by field. A field added to the class must also be added here, or copies
      // silently keep its default. A null counter throws NullPointerException.
      this.id = counter.id;
      this.nameKey = counter.nameKey;
      this.name = counter.name;
      this.description = counter.description;
      this.rollupType = counter.rollupType;
      this.statsType = counter.statsType;
      this.statsUnitKey = counter.statsUnitKey;
      this.statsUnitName = counter.statsUnitName;
      // Fields marked @JsonIgnore are copied too, so a copy keeps the unit and group descriptions
      // that JSON output drops.
      this.statsUnitDescription = counter.statsUnitDescription;

      this.groupId = counter.groupId;
      this.groupName = counter.groupName;
      this.groupDescription = counter.groupDescription;

      // The metric id object is shared by reference, not cloned. Changing it through the copy also
      // changes the source counter.
      this.metricId = counter.metricId;
      this.relatedDeviceId = counter.relatedDeviceId;
      this.relatedDeviceName = counter.relatedDeviceName;

      this.interval = counter.interval;
      // level is a boxed Integer and stays null in the copy when the source has none.
      this.level = counter.level;
      this.isUptime = counter.isUptime;
      this.isForSecondaryFtVm = counter.isForSecondaryFtVm;
   }
}

package com.vmware.opsmgmt.client.advperfcharts;

import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vise.core.model.annotation.optional;

import java.util.Date;
import java.util.List;

/**
 * Represents a query to a performance information service.
 *
 */
public class PerformanceInfoQuerySpec {
   /**
    * Time interval of the query.
   */
   public PerformanceMetricTimeIntervals           interval;

   /**
    * Start time reference for actual query valid for custom interval.
   */
   @optional
   public Date                startDate;

   /**
    * End time reference for actual query valid for custom interval.
   */
   @optional
   public Date                endDate;

   /**
    * Custom period units (in case interval type == custom).
    */
   @optional
   public CustomDateTimeUnits customPeriodUnits;

   /**
    * Custom period units count (in case interval type == custom).
    */
   @optional
   public int                customPeriodUnitsCount;

   /**
    * Filter by metric IDs.
    */
   @optional
   public PerformanceManager.MetricId[] metricIds;

   /**
    * Filter by related devices.
    */
   @optional
   public List<String>       relatedDeviceIds;

   /**
    * Related secondary FT VM device IDs.
    */
   @optional
   public List<String>       relatedToSecFtVmDeviceIds;

   /**
    * Performance counter ids to query.
    */
   @optional
   public List<Integer>       counterIds;

   /**
    * Chart type to render. Used for data formatting.
    */
   @optional
   public ChartTypes         chartType;

   /**
    * The available counters.
    */
   @optional
   public List<PerformanceCounter>
                              availableCounters;

   /**
    * Format of query result.
    */
   @optional
   public PerformanceManager.Format format;

   /**
    * Creates a new {@link PerformanceInfoQuerySpec}.
    */
   public PerformanceInfoQuerySpec() {

   }
}

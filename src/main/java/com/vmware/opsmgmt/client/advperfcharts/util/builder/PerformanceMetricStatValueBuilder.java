/*
 * Static factories for PerformanceMetricStatValue samples. emptyStatValue marks a timestamp that
 * has no data by storing MISSING_STAT_VALUE instead of a measurement.
 */
package com.vmware.opsmgmt.client.advperfcharts.util.builder;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricStatValue;

import java.util.Date;

/**
 *
 * Builder for {@link PerformanceMetricStatValue}
 *
 */
public class PerformanceMetricStatValueBuilder {

   /**
    * This is the sentinel that emptyStatValue stores in place of a measured value.
    */
   public final static float MISSING_STAT_VALUE = -1;

   public static PerformanceMetricStatValue statValue(Date timeStamp, float value) {
      PerformanceMetricStatValue statValue = new PerformanceMetricStatValue();
      statValue.timestamp = timeStamp;
      statValue.value = value;
      return statValue;
   }

   public static PerformanceMetricStatValue emptyStatValue(Date timeStamp) {
      PerformanceMetricStatValue statValue = new PerformanceMetricStatValue();
      statValue.timestamp = timeStamp;
      statValue.value = MISSING_STAT_VALUE;
      return statValue;
   }
}

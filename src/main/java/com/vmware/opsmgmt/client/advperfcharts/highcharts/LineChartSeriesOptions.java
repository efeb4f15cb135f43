package com.vmware.opsmgmt.client.advperfcharts.highcharts;

import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.legend.LegendItem;

/**
 * LineChartSeriesOptions is an object representing what the front end
 * expects for a line chart to be displayed
 *
 */
public class LineChartSeriesOptions implements ChartSeriesOptions {

   public String name;
   public String entityId;
   public String groupName;
   public String groupId;
   public String yAxis;
   /**
    * Null entries mark samples reported as -1, so the chart shows a gap; points are spaced
    * pointInterval apart from pointStart.
    */
   public Float[] data;
   public Long pointStart;
   public Long pointEnd;
   public Long pointInterval;
   public LegendItem legendItem;
}

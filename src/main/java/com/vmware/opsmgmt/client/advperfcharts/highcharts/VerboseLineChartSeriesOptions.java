package com.vmware.opsmgmt.client.advperfcharts.highcharts;

import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.legend.LegendItem;

/**
 * Line chart series whose data points are [timestamp, value] pairs.
 */
public class VerboseLineChartSeriesOptions implements ChartSeriesOptions
{
   // ---------- Field members
   public String      name;
   public String      entityId;
   public String      groupName;
   public String      groupId;
   public String      yAxis;
   /**
    * Each row is [timestamp in milliseconds, value] in the order of the source datum list.
    */
   public Number[][]  data;
   public LegendItem  legendItem;
   // ----------- end of Field members
}

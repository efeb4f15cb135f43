package com.vmware.opsmgmt.client.advperfcharts;

/**
 * The chart types.
 *
 */
public enum ChartTypes {
    /**
     * The line graph.
     */
    LINE_GRAPH,

   /**
    * The stacked graph.
    */
   STACKED_GRAPH,

   /**
    * The stacked graph, one per VM.
    */
   STACKED_GRAPH_PER_VM
}

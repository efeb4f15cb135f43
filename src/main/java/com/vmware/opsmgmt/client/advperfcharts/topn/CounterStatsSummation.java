/*
 * Pairs one counter's statistics with a float sum used for ordering.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;

public class CounterStatsSummation {
    public PerformanceCounterStats stat;
    public float sum;
}

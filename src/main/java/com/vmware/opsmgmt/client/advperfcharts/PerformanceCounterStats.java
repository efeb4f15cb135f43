package com.vmware.opsmgmt.client.advperfcharts;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Represents statistics data for a single performance counter.
 *
 */
public class PerformanceCounterStats {
    /**
     * statistics holds the samples of this counter for entity. The sampling interval is kept
     * separately, in seconds.
     */
    public PerformanceCounter       performanceCounter;
    public PerformanceMetricStatValue[]     statistics;
    /**
     * Interval of data population, in seconds.
    */
    public Long                     interval;
    /**
     * Entity for which data is populated.
     */
    public ManagedObjectReference        entity;
}

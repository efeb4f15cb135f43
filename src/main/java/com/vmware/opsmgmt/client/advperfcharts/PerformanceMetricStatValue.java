/*
 * Holds one timestamped sample of a performance counter.
 */
package com.vmware.opsmgmt.client.advperfcharts;

import java.util.Date;

/**
 * Single metric data entry.
 *
 */
public class PerformanceMetricStatValue {
    public Date                       timestamp;
    /**
     * A primitive float, so an unset sample reads as 0.
     */
    public float value;
}

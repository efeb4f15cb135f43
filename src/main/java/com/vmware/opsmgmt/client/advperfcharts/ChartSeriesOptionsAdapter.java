package com.vmware.opsmgmt.client.advperfcharts;

import com.vmware.vcenter.stats.topn.TopRow;

/**
 * Represents an adapter that creates chart series options.
 *
 */
public interface ChartSeriesOptionsAdapter {

    /**
     * Creates ChartSeriesOptions from input counter level
     * metrics data per entity.
     *
     * @param counterStats Counter level metrics data for a single entity.
     * @return the series options.
     */
    ChartSeriesOptions createSeriesOptions(
            PerformanceCounterStats counterStats);

    /**
     * Creates ChartSeriesOptions from input top metrics
     * information.
     *
     * @param topCounterLabel Top counter label
     * @param topRow Retrieved top metrics information.
     * @return the series options.
     */
    ChartSeriesOptions createSeriesOptions(final String topCounterLabel,
            final TopRow topRow);
}

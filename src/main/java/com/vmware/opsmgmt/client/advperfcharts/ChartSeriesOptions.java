package com.vmware.opsmgmt.client.advperfcharts;

/**
 * Chart series options interface. Each chart type may have individual
 * settings; common options are kept in this interface.
 */

public interface ChartSeriesOptions {
}

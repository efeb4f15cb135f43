/*
 * Carries the outcome of a top-N chart query: the report id, one series per returned row, an
 * optional error code and the queried span in epoch milliseconds.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptions;
import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;

import java.util.List;

public class ChartSeriesTopNResult {
    public String reportId;
    public List<ChartSeriesOptions> series;
    public QueryStatsError errorCode;
    public Long intervalStartTimestamp;
    public Long intervalEndTimestamp;
    
    public Integer requiredLevel; // may be null
} //ChartSeriesTopNResult

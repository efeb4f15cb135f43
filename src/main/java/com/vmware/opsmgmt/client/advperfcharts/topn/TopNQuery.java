package com.vmware.opsmgmt.client.advperfcharts.topn;

import java.util.List;

/**
 * A top-N query: the reports to run over one time range.
 */
public class TopNQuery {
   public TimeRange timeRange;
   public List<String> reportIds;
}

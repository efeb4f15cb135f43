package com.vmware.opsmgmt.client.advperfcharts.topn.metricid;

import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;
import java.util.Map;

/**
 * The metric ids to query for each object of a top-N report, and how their series are named.
 */
public class MetricIdData {
   public Map<ManagedObjectReference, List<PerformanceManager.MetricId>> queriedMetricIds;
   public ObjectNameTranslator nameTranslator;
}

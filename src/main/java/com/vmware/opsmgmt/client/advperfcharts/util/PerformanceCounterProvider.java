package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.List;

/** {@vise.shared} */
public interface PerformanceCounterProvider {

    /** {@vise.shared} */
    List<PerformanceManager.MetricId> getAvailableMetricIds(ManagedObjectReference object,
                                       List<Integer> counterIds,
                                       List<String> relatedDeviceIds,
                                       PerformanceMetricTimeIntervals interval);

    /** {@vise.shared} */
    PerformanceCounter findCounterInfo(ManagedObjectReference object, PerformanceManager.MetricId metricId);
}

/*
 * Answers counter lookups from data supplied at construction rather than from a live query. Metric
 * ids come from a per-object map inside the given MetricIdData, and counter details are matched by
 * id against the given counter list. Both are stored by reference, so later changes to them show
 * up in lookups. getAvailableMetricIds ignores its counter id, instance and interval arguments and
 * returns whatever the map holds for the object.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.topn.metricid.MetricIdData;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterProvider;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Collections;
import java.util.List;

public class GlobalPerformanceCounterProvider implements PerformanceCounterProvider {
    @Override
    public List<PerformanceManager.MetricId> getAvailableMetricIds(
            final ManagedObjectReference objectRef, final List<Integer> counterIds, 
            final List<String> instances, final PerformanceMetricTimeIntervals interval) {

        // Returns the stored list itself, so callers share it; an object without an entry gets an
        // immutable empty list.
        final List<PerformanceManager.MetricId> queriedMetricsForObject = _metricIdData.queriedMetricIds.get(objectRef);
        if (queriedMetricsForObject != null)
            return queriedMetricsForObject;
    return Collections.emptyList();

    } // getAvailableMetricIds()

    @Override
    public PerformanceCounter findCounterInfo(
            final ManagedObjectReference objectRef, final PerformanceManager.MetricId metricId) {

        // Linear scan over the counter list; the first counter with a matching id wins, and null
        // is returned when none matches.
        for (PerformanceCounter perfCounter : _availableCounters) {
            if (perfCounter.id == metricId.getCounterId()) {
                // We create a new counter that replaces the name 
                PerformanceCounter result = new PerformanceCounter(perfCounter);
                result.metricId = metricId;
                result.relatedDeviceName = _metricIdData.nameTranslator.getInstanceName(objectRef, metricId);
                return result;
            }
        }

        return null;
    }

    public GlobalPerformanceCounterProvider(final List<PerformanceCounter> counters, final MetricIdData metricIdData) {
        _availableCounters = counters;
        _metricIdData = metricIdData;
    }

    private final List<PerformanceCounter> _availableCounters;
    private final MetricIdData _metricIdData;
}

/*
 * Fetches the top ten entities for one chart report from the top-N statistics services and turns
 * each returned row into a chart series. queryReports derives the time window and sampling step
 * from the query's interval, maps the report id to a counter name through the report descriptors,
 * and picks one of seven service stubs by matching the id against fixed report id groups. An
 * InternalServerError whose message names RestrictedByAdministrator becomes an empty result
 * carrying an error code, while any other such error is rethrown. The descriptor map and stubs are
 * set once in the constructor and never reassigned.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.vmware.opsmgmt.client.advperfcharts.ChartSeriesOptionsAdapter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;
import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.std.errors.InternalServerError;
import com.vmware.vcenter.stats.topn.TopResult;
import com.vmware.vcenter.stats.topn.TopRow;
import com.vmware.vcenter.stats.topn.datastore.ByDatacenter;
import com.vmware.vcenter.stats.topn.datastore.ByStoragePod;
import com.vmware.vcenter.stats.topn.host.ByCluster;
import com.vmware.vcenter.stats.topn.resourcechild.ByResourcePool;
import com.vmware.vcenter.stats.topn.resourcechild.ByVapp;
import com.vmware.vcenter.stats.topn.vm.ByHost;
import com.vmware.vim.binding.vim.fault.RestrictedByAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.fault.InvalidArgument;
import com.vmware.vim.vmomi.cis.CisIdConverter;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PerfchartsServiceTopNProvider {
    private static final Log _logger = LogFactory.getLog(PerfchartsServiceTopNProvider.class);
    private static final String VERBOSITY = "verbose";
    /**
     * Row limit sent to every top-N service; it also appears in the error log text.
     */
    private static final long TOP_TEN = 10;
    
    /**
     * Offset in seconds added to the start date of the TopN query
     */
    private static final int INTERVAL_OFFSET_IN_SECONDS = 60;
    /**
     * Report id groups; getTopResult tests them in a fixed order (hosts in cluster, resource pools
     * in cluster, pool, vApp, VMs in host, datacenter, storage pod) and the first group that
     * contains the id picks the service.
     */
    private final static List<String> HOSTS_IN_CLUSTER_REPORTS = ImmutableList.of(
        "clusterStackedCpuReport", "clusterStackedMemReport", "clusterStackedDiskReport",
        "clusterStackedNetReport");
    private final static List<String> VMS_IN_HOST_REPORTS = ImmutableList.of(
        "hostCpuUsageHostedReport", "hostMemUsageHostedReport", "hostNetUsageHostedReport",
        "hostDiskUsageHostedReport");
    private final static List<String> DATASTORES_BY_POD_REPORTS = ImmutableList.of(
        "storagePodDiskProvisionedReport", "storagePodDiskCapacityReport", "storagePodDiskUsageReport");
    private final static List<String> RPS_IN_RP_REPORTS = ImmutableList.of(
        "resourcePoolCpuUsagemhzHostedReport", "resourcePoolMemUsageHostedReport");
    private final static List<String> RPS_IN_VAPP_REPORTS = ImmutableList.of(
        "vAppCpuUsagemhzHostedReport", "vAppMemUsageHostedReport");
    private final static List<String> RPS_IN_CLUSTER_REPORTS = ImmutableList.of(
        "clusterRpVmStackedCpuReport", "clusterRpVmStackedMemReport");
    /**
     * The only report served by the datacenter service, matched with equals rather than a list
     * lookup.
     */
    private final static String DATASTORES_BY_DATACENTER_REPORT = "datacenterDiskIOReport";
    
    /**
     * The value of the map represents the sample interval in seconds
     */
    private static final ImmutableMap<PerformanceMetricTimeIntervals, Long> SAMPLING_INTERVALS = ImmutableMap
        .<PerformanceMetricTimeIntervals, Long> builder()
        .put(PerformanceMetricTimeIntervals.REALTIME, 20L)
        .put(PerformanceMetricTimeIntervals.LAST_DAY, 5L * 60)
        .put(PerformanceMetricTimeIntervals.LAST_WEEK, 30L * 60)
        .put(PerformanceMetricTimeIntervals.LAST_MONTH, 2L * 3600)
        .put(PerformanceMetricTimeIntervals.LAST_YEAR, 24L * 3600)
        .put(PerformanceMetricTimeIntervals.CUSTOM, 5L * 60)
        .build();
    /**
     * Maps each sample interval to a Calendar field; the time range starts one unit of that field
     * before the end date (REALTIME: 1 hour, LAST_DAY: 1 day, LAST_WEEK: 1 week,
     * LAST_MONTH: 1 month, LAST_YEAR: 1 year).
     * For CUSTOM the user specified dates are taken.
     */
    private static final ImmutableMap<PerformanceMetricTimeIntervals, Integer> INTERVAL_DURATION = 
        ImmutableMap
        .<PerformanceMetricTimeIntervals, Integer> of(
            PerformanceMetricTimeIntervals.REALTIME, Calendar.HOUR, PerformanceMetricTimeIntervals.LAST_DAY, Calendar.DATE,
            PerformanceMetricTimeIntervals.LAST_WEEK, Calendar.WEEK_OF_YEAR, PerformanceMetricTimeIntervals.LAST_MONTH, Calendar.MONTH,
            PerformanceMetricTimeIntervals.LAST_YEAR, Calendar.YEAR);
    
    /**
     * Package-private; keeps the descriptor map and the seven service stubs by reference and
     * validates none of them.
     */
    PerfchartsServiceTopNProvider(Map<String, ReportDescriptor> reportDescriptors, 
                       ChartSeriesOptionsAdapter chartSeriesOptionsAdapter,
                       ByCluster topHostsByCluster,
                       com.vmware.vcenter.stats.topn.resourcechild.ByCluster topRpsByCluster,
                       ByResourcePool topRpsByRp,
                       ByVapp topRpsByVApp,
                       ByHost topVmsByHost, 
                       ByDatacenter topDatastoresByDatacenter,
                       ByStoragePod topDatastoresByPod) {
        _reportDescriptors = reportDescriptors;
        _topHostsByCluster = topHostsByCluster;
        _chartSeriesOptionsAdapter = chartSeriesOptionsAdapter;
        _topRpsByCluster = topRpsByCluster;
        _topRpsByRp = topRpsByRp;
        _topRpsByVApp = topRpsByVApp;
        _topVmsByHost = topVmsByHost;
        _topDatastoresByDatacenter = topDatastoresByDatacenter;
        _topDatastoresByPod = topDatastoresByPod;
    } // PerfchartsServiceTopNProvider()

    /**
     * Only the first entry of query.reportIds is used; the rest are ignored, and an empty list
     * throws IndexOutOfBoundsException from the get(0) call.
     */
    public ChartSeriesTopNResult queryReports(final ManagedObjectReference objectRef, final TopNQuery query) throws Exception {
        // Start and end are built from separate clones of the same instant, so moving the start
        // back cannot shift the end.
        final Calendar now = Calendar.getInstance();
        final Calendar startDate = getStartDate(query.timeRange, (Calendar) now.clone());
        final Calendar endDate = getEndDate(query.timeRange, (Calendar) now.clone());
        // Sampling step in seconds, e.g. LAST_WEEK gives 30 * 60 = 1800.
        final long interval = getInterval(query.timeRange.interval);
        // We currently support only one report
        final String reportId = query.reportIds.get(0);
        // An id without a descriptor throws IllegalArgumentException here, before any remote call.
        final String counter = getCounter(reportId);
        // Both timestamps come from the adjusted calendars, so for REALTIME the span is one hour
        // minus the 60 second start offset, i.e. 59 minutes.
        final long startTimestamp = startDate.getTimeInMillis();
        final long endTimestamp = endDate.getTimeInMillis();
        
        TopResult topResult = null;
        boolean isRestrictedByAdministrator = false;
        //Expect value: "com.vmware.vim.binding.vim.fault.RestrictedByAdministrator"
        try {
            // Only InternalServerError is handled; any other exception from the service propagates
            // to the caller.
            topResult = getTopResult(objectRef, reportId, startDate, endDate, interval, counter);
        } catch (InternalServerError e) {
            _logger.error("Error occurred while retrieving top " + TOP_TEN + " stats: ", e);
            // The restriction is recognised only by finding the fault's simple class name in the
            // message text.
            if (e.getMessage().contains(RestrictedByAdministrator.class.getSimpleName())) {
                isRestrictedByAdministrator = true;
            } else {
                throw e;
            }
        }
        
        // An id that belongs to no report group also leaves topResult null and lands here, giving
        // an empty series list with no error code.
        if (topResult == null || topResult.getDataset() == null) {
            final ChartSeriesTopNResult result = createChartSeriesTopNResult(reportId, startTimestamp, endTimestamp);
            if (isRestrictedByAdministrator) {
                result.errorCode = QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
            }
            return result;
        }
        
        // The unit is resolved once and shared by every series; an unknown counter yields an empty
        // unit instead of failing.
        final String unit = getUnit(reportId);
        final List<TopRow> rows = topResult.getDataset();
        final ChartSeriesTopNResult result = createChartSeriesTopNResult(reportId, startTimestamp, endTimestamp);
        
        // Series keep the order in which the service returned the rows.
        for (TopRow row : rows) {
            result.series.add(_chartSeriesOptionsAdapter.createSeriesOptions(unit, row));
        }
        
        return result;
    } // queryReports()

    /**
     * Every branch passes identical arguments and differs only in the service called; null is
     * returned when no group contains the report id.
     */
    private TopResult getTopResult(final ManagedObjectReference objectRef, final String reportId, final Calendar startDate,
                                   final Calendar endDate, final long interval, final String counter) {
        TopResult topResult = null;
        // The object id is the global CIS id built from the reference and its server GUID, and the
        // invocation config targets that same server.
        final String objectId = getObjectId(objectRef);
        final InvocationConfig invocationConfig = getInvocationConfig(objectRef);
        
        if (HOSTS_IN_CLUSTER_REPORTS.contains(reportId)) {
            topResult = _topHostsByCluster.get(
             counter, TOP_TEN, objectId, interval, startDate, endDate, VERBOSITY, invocationConfig);
        } else if (RPS_IN_CLUSTER_REPORTS.contains(reportId)) {
            topResult = _topRpsByCluster.get(
               counter, TOP_TEN, objectId, interval, startDate, endDate, VERBOSITY, invocationConfig);
        } else if (RPS_IN_RP_REPORTS.contains(reportId)) {
            topResult = _topRpsByRp.get(
               counter, TOP_TEN, objectId, interval, startDate, endDate, VERBOSITY, invocationConfig);
        } else if (RPS_IN_VAPP_REPORTS.contains(reportId)) {
            topResult = _topRpsByVApp.get(
               counter, TOP_TEN, objectId, interval, startDate, endDate, VERBOSITY, invocationConfig);
        } else if (VMS_IN_HOST_REPORTS.contains(reportId)) {
            topResult = _topVmsByHost.get(
               counter, TOP_TEN, objectId, interval, startDate, endDate, VERBOSITY, invocationConfig);
        } else if (DATASTORES_BY_DATACENTER_REPORT.equals(reportId)) {
            topResult = _topDatastoresByDatacenter.get(
               counter, TOP_TEN, objectId, interval, startDate, endDate, VERBOSITY, invocationConfig);
        } else if (DATASTORES_BY_POD_REPORTS.contains(reportId)) {
            topResult = _topDatastoresByPod.get(
               counter, TOP_TEN, objectId, interval, startDate, endDate, VERBOSITY, invocationConfig);
        } // else an unsupported report id, no result
        return topResult;
    }

    /**
     * Creates a ChartSeriesTopNResult without filled series.
     * The series are filled later on.
     */
    private static ChartSeriesTopNResult createChartSeriesTopNResult(final String reportId, 
            final long startTimestamp, final long endTimestamp) {
        // series starts as a mutable empty list so queryReports can append to it; errorCode and
        // requiredLevel stay null unless a caller sets them.
        final ChartSeriesTopNResult result = new ChartSeriesTopNResult();
        result.reportId = reportId;
        result.series = new ArrayList<>();
        result.intervalStartTimestamp = startTimestamp;
        result.intervalEndTimestamp = endTimestamp;
        return result;
    }

    /**
     * Rebuilds the full key group.name.rollup from the descriptor's first counter, so the rollup
     * decides the unit: cpu.usage.average gets a frequency unit while cpu.usage.percent gets %.
     */
    private String getUnit(final String reportId) {
        // Same check as getCounter, which queryReports has already called with this id.
        if (!_reportDescriptors.containsKey(reportId)) {
            throw new IllegalArgumentException("Unsupported reportId: " + reportId);
        }
        
        final ReportDescriptor reportDescriptor = _reportDescriptors.get(reportId);
        // each report has only one counter
        final CounterId counterId = reportDescriptor.getCounterIds().get(0);
        final String counter = counterId.getGroupKey() + "." + counterId.getNameKey() + '.' + counterId.getRollupType();
        final String unit;
        switch (counter) {
            case "cpu.usage.average":
                // Each case passes its own multiplier to the FormatUtil helper for its kind of
                // value; the three space counters share one case and one multiplier.
                unit = FormatUtil.getFrequencyUnit(1000000L);
                break;
            case "mem.usage.average":
                unit = FormatUtil.getStorageUnit(1048576L);
                break;
            case "disk.usage.average":
                unit = FormatUtil.getByteRateUnit(1000L);
                break;
            case "net.usage.average":
                unit = FormatUtil.getBitRateUnit(1000000L);
                break;
            case "space.usage.average":
            case "space.capacity.average":
            case "space.allocated.average":
                unit = FormatUtil.getStorageUnit(1073741824L);
                break;
            case "cpu.usage.percent":
            case "mem.usage.percent":
                unit = "%";
                break;
            default:
                // Unknown counters are only logged, so the query still returns its series with no
                // unit.
                unit = "";
                _logger.error("Unsupported counter: " + counter);
        }
        return unit;
    }

    /**
     * Returns group.name without the rollup, which is the form passed to the top-N services, e.g.
     * group cpu and name usage give cpu.usage.
     */
    private String getCounter(final String reportId) {
        if (!_reportDescriptors.containsKey(reportId)) {
            throw new IllegalArgumentException("Unsupported reportId: " + reportId);
        }
        
        final ReportDescriptor reportDescriptor = _reportDescriptors.get(reportId);
        // each report has only one counter
        final CounterId counterId = reportDescriptor.getCounterIds().get(0);
        return counterId.getGroupKey() + "." + counterId.getNameKey();
    }
    
    /**
     * CUSTOM uses the same 300 second step as LAST_DAY; any interval missing from the map throws
     * InvalidArgument.
     */
    private static long getInterval(PerformanceMetricTimeIntervals interval) {
        if (SAMPLING_INTERVALS.containsKey(interval)) {
            return SAMPLING_INTERVALS.get(interval);
        } // else
        throw new InvalidArgument("Unsupported interval: " + interval);
    }
    
    private static String getObjectId(final ManagedObjectReference object) {
        return CisIdConverter.toGlobalCisId(object, object.getServerGuid());
    }
    
    private static InvocationConfig getInvocationConfig(final ManagedObjectReference objectRef) {
        return VapiUtil.newInvocationConfig(objectRef.getServerGuid());
    }

    /**
     * Preset intervals end at the given current time, and CUSTOM replaces it with the user's end
     * date; the passed calendar is modified and returned, so callers hand in a clone.
     */
    private static Calendar getEndDate(final TimeRange timeRange, final Calendar now) {
        final Calendar endDate = now;
        switch (timeRange.interval) {
            case REALTIME:
            case LAST_DAY:
            case LAST_WEEK:
            case LAST_MONTH:
            case LAST_YEAR:
                break;
            case CUSTOM:
                endDate.setTime(timeRange.endDate);
                break;
            default:
                throw new InvalidArgument("Unsupported interval: " + timeRange.interval);
        }

        return endDate;
    } // getEndDate()

    /**
     * Moves the calendar back one unit of the interval's Calendar field, or sets the user's start
     * for CUSTOM, then adds 60 seconds; e.g. LAST_DAY at 12:00 goes back to 12:00 the previous
     * day, then to 12:01.
     */
    private static Calendar getStartDate(final TimeRange timeRange, final Calendar now) {
        final Calendar startDate = now;
        final PerformanceMetricTimeIntervals interval = timeRange.interval;
        if (INTERVAL_DURATION.containsKey(interval)) {
            // Calendar.add clamps the day when needed, e.g. LAST_MONTH from 31 March lands on the
            // last day of February.
            startDate.add(INTERVAL_DURATION.get(interval), -1);
        } else if (PerformanceMetricTimeIntervals.CUSTOM.equals(interval)) {
            startDate.setTime(timeRange.startDate);
        } else {
            throw new InvalidArgument(String.format("Unsupported interval: %s", interval)); 
        }
        // This runs for CUSTOM as well, so a user-chosen start is also moved one minute later.
        startDate.add(Calendar.SECOND, INTERVAL_OFFSET_IN_SECONDS);
        return startDate;
    }

    
    /**
     * Report id to descriptor; only the first counter of each descriptor is ever read.
     */
    private final Map<String, ReportDescriptor> _reportDescriptors;

    
    private final ChartSeriesOptionsAdapter _chartSeriesOptionsAdapter;
    
    /**
     * One stub per report group; the next field spells out its type in full because the simple
     * name ByCluster is already taken by the host import.
     */
    private final ByCluster _topHostsByCluster;
    private final com.vmware.vcenter.stats.topn.resourcechild.ByCluster _topRpsByCluster;
    private final ByResourcePool _topRpsByRp;
    private final ByVapp _topRpsByVApp;
    private final ByHost _topVmsByHost;
    private final ByDatacenter _topDatastoresByDatacenter;
    private final ByStoragePod _topDatastoresByPod;
}

package com.vmware.opsmgmt.client.advperfcharts.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The counter jobs of PerformanceCountersPropertyProvider, through the plug-in's start and the
 * stand-in server.
 */
public class PerformanceCountersJobsTest extends PluginFixture {

   @Test
   public void availableCountersOfHostAreSortedWithDeviceNames() throws Exception {
      PerformanceCounter[] counters = query("HostSystem:host-1", "availablePerformanceCounters",
            null);

      Map<String, String> deviceNames = new HashMap<>();
      List<PerformanceMetricTimeIntervals> intervals = new ArrayList<>();
      for (PerformanceCounter counter : counters) {
         assertFalse("rescpu".equals(counter.groupId));
         deviceNames.put(counter.relatedDeviceId, counter.relatedDeviceName);
         intervals.add(counter.interval);
      }
      assertEquals("esx-01.lab", deviceNames.get(""));
      assertEquals("Local SSD (naa.600a0b80001)", deviceNames.get("naa.600a0b80001"));
      assertEquals("datastore1", deviceNames.get("5f1e2d3c-aaaa"));
      assertEquals("vvol-ds", deviceNames.get("1234-5678"));
      assertEquals("nfs-share", deviceNames.get("nfs-abc"));
      assertEquals("VMHBA1:C0:T2:L5", deviceNames.get("sas.5001-naa.600a0b80001"));
      assertEquals(PerformanceMetricTimeIntervals.REALTIME, intervals.get(0));
      assertEquals(PerformanceMetricTimeIntervals.HISTORICAL_STATS,
            intervals.get(intervals.size() - 1));
      assertEquals(intervals.lastIndexOf(PerformanceMetricTimeIntervals.REALTIME) + 1,
            intervals.indexOf(PerformanceMetricTimeIntervals.HISTORICAL_STATS));
      assertEquals("days", counters[intervals.indexOf(PerformanceMetricTimeIntervals.HISTORICAL_STATS)
            - 1].statsUnitKey);
   }

   @Test
   public void aggregateObjectHasHistoricalCountersOnly() throws Exception {
      PerformanceCounter[] counters = query("ClusterComputeResource:domain-c1",
            "availablePerformanceCounters", null);

      assertEquals(2, counters.length);
      for (PerformanceCounter counter : counters) {
         assertEquals(PerformanceMetricTimeIntervals.HISTORICAL_STATS, counter.interval);
         assertEquals("Cluster-A", counter.relatedDeviceName);
      }
   }

   @Test
   public void counterGroupsByGroupThenNameAndRollup() throws Exception {
      Map<String, Map<String, List<PerformanceCounter>>> groups = query("HostSystem:host-1",
            "performanceCounterGroups", null);

      assertEquals(2, groups.get("cpu").get("usage.average").size());
      assertEquals(3, groups.get("datastore").get("totalReadLatency.average").size());
      assertTrue(groups.get("sys").containsKey("uptime.latest"));
      assertFalse(groups.containsKey("rescpu"));

      Map<String, Map<String, List<PerformanceCounter>>> datastoreGroups = query(
            "Datastore:datastore-1", "performanceCounterGroups", null);
      assertEquals(8, datastoreGroups.get("disk").get("used.latest").size());
   }
}

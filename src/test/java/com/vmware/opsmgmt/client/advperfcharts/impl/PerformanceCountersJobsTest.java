/*
 * Runs the plug-in's counter listing, counter grouping and space utilization properties against
 * the sample inventory through PluginFixture and checks their output. Each test queries one
 * property of one inventory object with no parameters. The space tests pass their results through
 * resultIds, which fails on any error code before returning the stat IDs in order.
 */
package com.vmware.opsmgmt.client.advperfcharts.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;
import com.vmware.opsmgmt.client.advperfcharts.data.DataPoint;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.IdentifiableStat;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationResult;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationStat;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationStatGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The counter and space jobs of PerformanceCountersPropertyProvider, through the plug-in's start and the
 * stand-in server.
 */
public class PerformanceCountersJobsTest extends PluginFixture {

   @Test
   public void availableCountersOfHostAreSortedWithDeviceNames() throws Exception {
      PerformanceCounter[] counters = query("HostSystem:host-1", "availablePerformanceCounters",
            null);

      Map<String, String> deviceNames = new HashMap<>();
      List<PerformanceMetricTimeIntervals> intervals = new ArrayList<>();
      // The rescpu group is never offered, and each related device id maps to a readable name: ""
      // to the host's own name, the other ids to disks, datastores and an adapter path.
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
      // Realtime counters come first and historical ones last, and the index check makes them two
      // contiguous blocks: if realtime ends at index 9, historical must start at index 10.
      assertEquals(PerformanceMetricTimeIntervals.REALTIME, intervals.get(0));
      assertEquals(PerformanceMetricTimeIntervals.HISTORICAL_STATS,
            intervals.get(intervals.size() - 1));
      assertEquals(intervals.lastIndexOf(PerformanceMetricTimeIntervals.REALTIME) + 1,
            intervals.indexOf(PerformanceMetricTimeIntervals.HISTORICAL_STATS));
      // The last realtime counter, the one just before the historical block, is reported in days.
      assertEquals("days", counters[intervals.indexOf(PerformanceMetricTimeIntervals.HISTORICAL_STATS)
            - 1].statsUnitKey);
   }

   @Test
   public void aggregateObjectHasHistoricalCountersOnly() throws Exception {
      PerformanceCounter[] counters = query("ClusterComputeResource:domain-c1",
            "availablePerformanceCounters", null);

      // A cluster gets only historical counters, each named after the cluster itself.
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

      // Groups nest by group key, then by "name.rollup", then list the matching counters; the
      // counts are what the sample inventory yields for each pair.
      assertEquals(2, groups.get("cpu").get("usage.average").size());
      assertEquals(3, groups.get("datastore").get("totalReadLatency.average").size());
      assertTrue(groups.get("sys").containsKey("uptime.latest"));
      assertFalse(groups.containsKey("rescpu"));

      Map<String, Map<String, List<PerformanceCounter>>> datastoreGroups = query(
            "Datastore:datastore-1", "performanceCounterGroups", null);
      // A datastore object is grouped on its own, apart from the host's groups.
      assertEquals(8, datastoreGroups.get("disk").get("used.latest").size());
   }

   /**
    * Fails the test on any error code before handing back the stat IDs in order.
    */
   private static List<String> resultIds(UtilizationResult<? extends IdentifiableStat> result) {
      assertNull(result.errorCode);
      return ids(result.data);
   }

   @Test
   public void spaceByTypeOfDatastoreAndVm() throws Exception {
      UtilizationResult<UtilizationStat> datastore = query("Datastore:datastore-1",
            "spaceUtilizationByType", null);
      // A datastore lists the file kinds, then free space and capacity; names join the label and a
      // size in GB.
      assertEquals(List.of("DISKFILE", "SWAPFILE", "DELTAFILE", "OTHER", "FREE", "CAPACITY"),
            resultIds(datastore));
      assertEquals("Virtual disks: 40 GB", datastore.data.get(0).name);
      assertEquals(10485760f, datastore.data.get(3).y);
      assertEquals("Free space: 40 GB", datastore.data.get(4).name);
      assertEquals(104857600f, datastore.data.get(5).y);

      UtilizationResult<UtilizationStat> vm = query("VirtualMachine:vm-42",
            "spaceUtilizationByType", null);
      // A VM has other files and a total-used entry where a datastore has delta files, free space
      // and capacity.
      assertEquals(List.of("DISKFILE", "SWAPFILE", "OTHERFILE", "OTHER", "TOTAL_USED"),
            resultIds(vm));
      assertEquals("Total used: 53 GB", vm.data.get(4).name);
   }

   @Test
   public void spaceByDatastoreOfVmKeepsTopFive() throws Exception {
      UtilizationResult<UtilizationStat> result = query("VirtualMachine:vm-42",
            "spaceUtilizationByDatastore", null);

      List<String> ids = resultIds(result);
      // Five datastores plus a closing total: the top five are kept and the total comes last, at
      // index 5.
      assertEquals(6, ids.size());
      assertEquals(ref("Datastore:datastore-1").toString(), ids.get(0));
      assertEquals(ref("Datastore:datastore-5").toString(), ids.get(4));
      assertEquals("datastore2: 15 GB", result.data.get(1).name);
      assertEquals("Total used: 57 GB", result.data.get(5).name);

      // A VM with no datastore space gets an empty list, not an error.
      assertTrue(resultIds(query("VirtualMachine:vm-44", "spaceUtilizationByDatastore", null))
            .isEmpty());
   }

   @Test
   public void topSpaceByTypeGroupsDatastoresInGb() throws Exception {
      // Each group is keyed by file kind and holds one data point per datastore, valued in GB:
      // datastore1's free space is 40.
      UtilizationResult<UtilizationStatGroup> datacenter = query("Datacenter:datacenter-1",
            "topSpaceUtilizationByType", null);
      Map<String, List<DataPoint>> groups = new HashMap<>();
      for (UtilizationStatGroup group : datacenter.data) {
         groups.put(group.ID, new ArrayList<>(group.data));
      }
      assertEquals("Virtual disks",
            datacenter.data.get(resultIds(datacenter).indexOf("DISKFILE")).name);
      List<DataPoint> free = groups.get("FREE");
      assertEquals(6, free.size());
      assertEquals("datastore1", free.get(0).name);
      assertEquals(40f, free.get(0).y);
      assertEquals("datastore6", free.get(5).name);
      assertEquals(3, groups.get("DISKFILE").size());

      UtilizationResult<UtilizationStatGroup> pod = query("StoragePod:group-p1",
            "topSpaceUtilizationByType", null);
      // Under a storage pod, every group starts with datastore1 and has at most two points.
      for (UtilizationStatGroup group : pod.data) {
         assertEquals("datastore1", group.data.iterator().next().name);
         assertTrue(group.data.size() <= 2);
      }
   }

   @Test
   public void spaceByVmOfDatastoreNamesKnownVms() throws Exception {
      UtilizationResult<UtilizationStat> result = query("Datastore:datastore-1",
            "spaceUtilizationByVm", null);

      // vm-43 is ordered ahead of vm-42, each entry named after its VM, and the total comes last.
      assertEquals(List.of(ref("VirtualMachine:vm-43").toString(),
            ref("VirtualMachine:vm-42").toString(), "TOTAL_USED"), resultIds(result));
      assertEquals("db-01: 30 GB", result.data.get(0).name);
      assertEquals("Total used: 50 GB", result.data.get(2).name);
   }
}

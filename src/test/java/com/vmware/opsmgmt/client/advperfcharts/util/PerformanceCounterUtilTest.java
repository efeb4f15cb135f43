/*
 * Builds three counter infos (disk.usage, datastore.totalReadLatency and sys.uptime, all in
 * seconds) and turns metric ids into counters with PerformanceCounterUtil.createCounters. It
 * checks the device name chosen for each metric instance on a host with storage data, on a host
 * without it, and on a datastore. It also checks that the uptime counter is marked and given a
 * unit of days.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.data.GenericMoPerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.HostPerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.PerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.StorageSystemDataModel;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vim.host.MountInfo;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Counters made from the server's counter infos, with their device names.
 */
public class PerformanceCounterUtilTest {

   /**
    * Counters 1 to 3 are keyed by info.key and filled by the static block below.
    */
   private static final Map<Integer, CounterInfo> COUNTERS = new HashMap<>();

   static {
      String[][] keys = { { "disk", "usage" }, { "datastore", "totalReadLatency" },
            { "sys", "uptime" } };
      // Key is index + 1: 1 is disk.usage, 2 is datastore.totalReadLatency and 3 is sys.uptime.
      for (int i = 0; i < keys.length; i++) {
         CounterInfo info = new CounterInfo();
         info.key = i + 1;
         info.groupInfo = description(keys[i][0]);
         info.nameInfo = description(keys[i][1]);
         info.unitInfo = description("second");
         info.rollupType = CounterInfo.RollupType.average;
         info.statsType = CounterInfo.StatsType.absolute;
         COUNTERS.put(info.key, info);
      }
   }

   private static ElementDescription description(String key) {
      ElementDescription description = new ElementDescription();
      description.key = key;
      // Label equals key, so any name seen in results that is not a device name is recognizable.
      description.label = key;
      return description;
   }

   private static FileSystemMountInfo mount(String path, FileSystemVolume volume) {
      FileSystemMountInfo mount = new FileSystemMountInfo();
      mount.mountInfo = new MountInfo();
      mount.mountInfo.path = path;
      mount.volume = volume;
      return mount;
   }

   /**
    * The host has one LUN (naa.1, shown as "LUN one"), a VMFS volume with uuid 5f1e-aa and a vvol
    * with scId ab-cd-ef, each mounted under /vmfs/volumes/<id>.
    */
   private static HostPerfCounterGroupsData host() {
      HostPerfCounterGroupsData host = new HostPerfCounterGroupsData();
      host.provider = new ManagedObjectReference("HostSystem", "host-1", "guid");
      host.name = "esx";
      host.storageSystemData = new StorageSystemDataModel();
      ScsiLun lun = new ScsiLun();
      lun.canonicalName = "naa.1";
      lun.displayName = "LUN one";
      host.storageSystemData.scsiLun = new ScsiLun[] { lun };
      VmfsVolume vmfs = new VmfsVolume();
      vmfs.uuid = "5f1e-aa";
      vmfs.name = "vmfs-ds";
      VvolVolume vvol = new VvolVolume();
      vvol.scId = "ab-cd-ef";
      vvol.name = "vvol-ds";
      host.storageSystemData.fileSystemMountInfo = new FileSystemMountInfo[] {
         mount("/vmfs/volumes/5f1e-aa", vmfs), mount("/vmfs/volumes/ab-cd-ef", vvol) };
      return host;
   }

   private static List<String> names(PerfCounterGroupsData data, MetricId... metricIds) {
      List<String> names = new ArrayList<>();
      // All counters are created for REALTIME, and only their device names are collected, in
      // metric order.
      for (PerformanceCounter counter : PerformanceCounterUtil.createCounters(metricIds, COUNTERS,
            PerformanceMetricTimeIntervals.REALTIME, data)) {
         names.add(counter.relatedDeviceName);
      }
      return names;
   }

   @Test
   public void devicesOfAHostAreNamedFromItsStorage() {
      // Worked through in order: an empty instance takes the host name esx, naa.1 takes its LUN's
      // display name, and naa.2 matches no LUN so it keeps its id. "ds:5f1e-aa:1" is named
      // vmfs-ds, "abcd" is named vvol-ds, and "x" matches nothing and stays "x".
      assertEquals(List.of("esx", "LUN one", "naa.2", "vmfs-ds", "vvol-ds", "x"),
            names(host(), new MetricId(1, ""), new MetricId(1, "naa.1"), new MetricId(1, "naa.2"),
                  new MetricId(2, "ds:5f1e-aa:1"), new MetricId(2, "abcd"), new MetricId(2, "x")));
   }

   @Test
   public void devicesKeepTheirIdsWithoutStorageOrOnOtherTypes() {
      ManagedObjectReference host = new ManagedObjectReference("HostSystem", "host-2", "guid");
      // Without storage data the LUN id is kept, and an empty instance takes the name given with
      // the object.
      assertEquals(List.of("naa.1", "host-two"), names(
            new GenericMoPerfCounterGroupsData(host, "host-two"), new MetricId(1, "naa.1"),
            new MetricId(1, "")));
      ManagedObjectReference datastore = new ManagedObjectReference("Datastore", "ds-1", "guid");
      // On a datastore the instance "5f1e-aa" is left as the id, and an empty instance takes the
      // given empty name.
      assertEquals(List.of("5f1e-aa", ""), names(new GenericMoPerfCounterGroupsData(datastore, ""),
            new MetricId(2, "5f1e-aa"), new MetricId(1, "")));
   }

   @Test
   public void uptimeCountersAreInDays() {
      // This form takes counter infos only, and the counters come back in the order given.
      List<PerformanceCounter> counters = PerformanceCounterUtil.createCounters(
            new CounterInfo[] { COUNTERS.get(3), COUNTERS.get(1) });

      // The sys.uptime counter is marked as uptime with unit key "days" and name "Days", while
      // disk.usage keeps "second".
      assertTrue(counters.get(0).isUptime);
      assertEquals("days", counters.get(0).statsUnitKey);
      assertEquals("Days", counters.get(0).statsUnitName);
      assertEquals("second", counters.get(1).statsUnitKey);
      assertEquals(false, counters.get(1).isUptime);
   }
}

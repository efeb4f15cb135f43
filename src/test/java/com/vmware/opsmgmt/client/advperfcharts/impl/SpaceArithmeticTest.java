/*
 * Extends the sample inventory with a storage pod, an overfull datastore in it, and five more
 * datastores in datacenter-1, each fed space series. The tests then read space utilization through
 * the plug-in's query path. They check the data points: an "other" slice dropped at zero, negative
 * free space kept as is, the top-ten cut in a datacenter, and the object types the provider
 * rejects.
 */
package com.vmware.opsmgmt.client.advperfcharts.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;
import com.vmware.opsmgmt.client.advperfcharts.data.DataPoint;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationResult;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationStat;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationStatGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The space arithmetic of PerformanceCountersPropertyProvider, on datastores added to the sample
 * inventory: datastore-9, overfull in its own datastore cluster, and datastore-10 to -14 in the
 * datacenter.
 */
public class SpaceArithmeticTest extends PluginFixture {

   /**
    * The display name is the id without hyphens, e.g. "datastore-9" becomes "datastore9", which is
    * why later assertions look for names such as "datastore1".
    */
   private static void add(String type, String value, Map<String, Object> relations) {
      addObject(type, value, value.replace("-", ""), relations);
   }

   /**
    * Each series is a datastore counter and instance with the given value in KB.
    */
   private static void series(String datastore, int counter, String instance, long kb) {
      addSeries("Datastore:" + datastore, counter, instance, 300, kb);
   }

   @BeforeAll
   public static void addDatastores() {
      add("StoragePod", "group-p2", Map.of());
      add("Datastore", "datastore-9", Map.of("dc", "Datacenter:datacenter-1",
            "parentStoragePod", "StoragePod:group-p2"));
      // datastore-9 gets 1048576 KB (1 GB) on counter 11 and 2097152 KB (2 GB) on counter 10, both
      // in total and under DISKFILE. That makes free space 1048576 - 2097152 = -1048576 KB, and
      // leaves nothing outside DISKFILE.
      series("datastore-9", 11, "", 1048576);
      series("datastore-9", 10, "", 2097152);
      series("datastore-9", 10, "DISKFILE", 2097152);
      // Each of datastore-10 to -14 gets 52428800 KB (50 GB) on counter 11 and 5242880 KB (5 GB)
      // on counter 10.
      for (int i = 10; i <= 14; i++) {
         add("Datastore", "datastore-" + i, Map.of("dc", "Datacenter:datacenter-1"));
         series("datastore-" + i, 11, "", 52428800);
         series("datastore-" + i, 10, "", 5242880);
      }
   }

   @Test
   public void otherIsLeftOutAtZeroAndFreeIsNotClamped() throws Exception {
      UtilizationResult<UtilizationStat> result = query("Datastore:datastore-9",
            "spaceUtilizationByType", null);

      // No OTHER entry appears between DISKFILE and FREE, because DISKFILE accounts for all of the
      // used space.
      assertEquals(List.of("DISKFILE", "FREE", "CAPACITY"), ids(result.data));
      // Free space is shown as -1048576 KB and named "-1 GB", so a negative value is reported
      // rather than raised to zero.
      assertEquals(-1048576f, result.data.get(1).y);
      assertEquals("Free space: -1 GB", result.data.get(1).name);

      // The pod groups are in GB: its FREE point is -1 and the first group's point is 2, matching
      // datastore-9 alone.
      UtilizationResult<UtilizationStatGroup> pod = query("StoragePod:group-p2",
            "topSpaceUtilizationByType", null);
      assertEquals("FREE", pod.data.get(1).ID);
      assertEquals(-1f, pod.data.get(1).data.iterator().next().y);
      assertEquals(2f, pod.data.get(0).data.iterator().next().y);
   }

   @Test
   public void topTenDatastoresByTheirAggregateUse() throws Exception {
      UtilizationResult<UtilizationStatGroup> result = query("Datacenter:datacenter-1",
            "topSpaceUtilizationByType", null);

      List<String> names = new ArrayList<>();
      // Only the FREE group is read for names, since each group carries one point per ranked
      // datastore.
      for (UtilizationStatGroup group : result.data) {
         if ("FREE".equals(group.ID)) {
            for (DataPoint point : group.data) {
               names.add(point.name);
            }
         }
      }
      // The datacenter holds more datastores than ten, so the cut is checked by count and by the
      // first and last names kept.
      assertEquals(10, names.size());
      assertEquals("datastore1", names.get(0));
      assertEquals("datastore5", names.get(9));
      assertFalse(names.contains("datastore6") || names.contains("datastore9"));
   }

   @Test
   public void otherTypesAreRefused() {
      // Calls the provider bean directly, because the refusal is an IllegalArgumentException from
      // the method rather than an error code in a result.
      PerformanceCountersPropertyProvider provider =
            context.getBean(PerformanceCountersPropertyProvider.class);

      assertThrows(IllegalArgumentException.class,
            () -> provider.getTopSpaceUtilizationByType(ref("HostSystem:host-1")));
      assertThrows(IllegalArgumentException.class,
            () -> provider.getSpaceUtilizationByDatastore(ref("Datastore:datastore-1")));
   }
}

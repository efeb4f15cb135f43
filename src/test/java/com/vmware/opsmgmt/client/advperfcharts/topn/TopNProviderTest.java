/*
 * Adds realtime disk usage samples for VMs on two hosts, then ranks each host's VMs with
 * TopNProvider. The performance manager is wrapped so that any statistics query whose first metric
 * uses counter 3 throws RestrictedByAdministrator. The tests check three things: server missing
 * values are skipped, only ten VMs are kept, and a restriction on one report leaves the other
 * reports of the same request intact.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceManagers;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;
import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterCache;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceManagerUtil;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.QuerySpec;
import com.vmware.vim.binding.vim.fault.RestrictedByAdministrator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Top-N reports ranked by the plug-in: VMs of a host by disk, memory and CPU usage. The sample
 * inventory gets realtime disk usage for vm-42 (3, then four samples of -1, the server's missing
 * value), vm-43 (2) and eleven more VMs on host-2 (1 to 11).
 */
public class TopNProviderTest extends PluginFixture {

   private static void diskUsage(String vm, Long... values) {
      // Counter 4, empty instance; the values are the samples in order.
      addSeries("VirtualMachine:" + vm, 4, "", 20, values);
   }

   @BeforeAll
   public static void addDiskUsage() {
      // vm-42 has one real sample, 3, followed by four -1 entries; the expected ranking only holds
      // if those entries are not taken as usage.
      diskUsage("vm-42", 3L, -1L, -1L, -1L, -1L);
      diskUsage("vm-43", 2L);
      // Eleven VMs vm-101 to vm-111, named vm1 to vm11, sit on host-2 with disk usage 1 to 11, so
      // a top ten must drop vm1.
      for (long i = 1; i <= 11; i++) {
         addObject("VirtualMachine", "vm-" + (100 + i), "vm" + i,
               Map.of("host", "HostSystem:host-2"));
         diskUsage("vm-" + (100 + i), i);
      }
   }

   /** Ranks the VMs of a host; the memory counter's queries are restricted. */
   private static List<TopNResult> query(String host, String... reportIds) throws Exception {
      // vmNone asks for a counter named "none", and its report comes back with no stats and no
      // required level.
      Map<String, ReportDescriptor> descriptors = Map.of(
            "vmDisk", descriptor("disk", "usage"), "vmMem", descriptor("mem", "usage"),
            "vmCpu", descriptor("cpu", "usage"), "vmNone", descriptor("cpu", "none"));
      // getPerformanceManager is overridden so every manager handed out is the real one wrapped,
      // with queryStats answered by the lambda and the real manager given as the second argument.
      PerformanceManagerUtil restricting = new PerformanceManagerUtil() {
         @Override
         public PerformanceManager getPerformanceManager(String serverUuid) throws Exception {
            PerformanceManager server = super.getPerformanceManager(serverUuid);
            return PerformanceManagers.answering(Map.of("queryStats", args -> {
               QuerySpec[] specs = (QuerySpec[]) args[0];
               // Only the first spec's first metric is inspected, so a query is refused only when
               // counter 3 comes first in it.
               if (specs[0].metricId[0].counterId == 3) {
                  throw new RestrictedByAdministrator("memory statistics are restricted");
               }
               return server.queryStats(specs);
            }), server);
         }
      };
      TopNQuery query = new TopNQuery();
      query.timeRange = new TimeRange();
      query.timeRange.interval = PerformanceMetricTimeIntervals.REALTIME;
      query.reportIds = List.of(reportIds);
      // The real query service factory and counter cache come from the test context, so only the
      // statistics calls are altered.
      return new TopNProvider(restricting, context.getBean("queryServiceFactory", QueryServiceFactory.class),
            context.getBean(PerformanceCounterCache.class), descriptors)
                  .queryReports(ref(host), query);
   }

   private static ReportDescriptor descriptor(String group, String name) {
      return new ReportDescriptor(List.of(new CounterId(group, name, "average")),
            List.of("VirtualMachine"), "host");
   }

   private static List<String> names(TopNResult result) {
      List<String> names = new ArrayList<>();
      // Names are kept in ranking order, so assertions on the list check the order as well as
      // membership.
      for (PerformanceCounterStats stats : result.stats) {
         names.add(stats.performanceCounter.relatedDeviceName);
      }
      return names;
   }

   @Test
   public void missingSamplesAreNotCounted() throws Exception {
      assertEquals(List.of("web-01", "db-01"), names(query("HostSystem:host-1", "vmDisk").get(0)));
   }

   @Test
   public void topTenAreKept() throws Exception {
      // Highest usage first, and vm1 with the lowest value is cut.
      assertEquals(List.of("vm11", "vm10", "vm9", "vm8", "vm7", "vm6", "vm5", "vm4", "vm3", "vm2"),
            names(query("HostSystem:host-2", "vmDisk").get(0)));
   }

   @Test
   public void restrictionOnOneReportLeavesTheOthers() throws Exception {
      // Results come back in the order of the requested report ids, so index 1 is vmMem, the
      // restricted one.
      List<TopNResult> results = query("HostSystem:host-1", "vmDisk", "vmMem", "vmCpu", "vmNone");

      assertEquals(4, results.size());
      assertEquals(QueryStatsError.RESTRICTED_BY_ADMINISTRATOR, results.get(1).errorCode);
      assertTrue(results.get(1).stats.isEmpty());
      assertNull(results.get(2).errorCode);
      // vmCpu still ranks both VMs after the vmMem query failed, and its order differs from the
      // disk ranking.
      assertEquals(List.of("db-01", "web-01"), names(results.get(2)));
      assertEquals(2, results.get(0).stats.size());
      assertTrue(results.get(3).stats.isEmpty());
      assertNull(results.get(3).requiredLevel);
   }
}

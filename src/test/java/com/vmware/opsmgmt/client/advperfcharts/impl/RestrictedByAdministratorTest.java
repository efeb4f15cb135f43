/*
 * Sets the shared server's inventory to refuse statistics before any test runs. It then asks each
 * statistics property in turn and checks that the answer carries RESTRICTED_BY_ADMINISTRATOR
 * instead of data. The properties covered are the four space utilization ones, performanceStats
 * for two chart types, and both top-N properties. Each result must also come back empty wherever a
 * data or series collection is returned.
 */
package com.vmware.opsmgmt.client.advperfcharts.impl;

import static com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceStatsData;
import com.vmware.opsmgmt.client.advperfcharts.PluginFixture;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationResult;
import com.vmware.opsmgmt.client.advperfcharts.topn.ChartSeriesTopNResult;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An administrator's restriction on statistics reaches each provider path as an error code.
 */
public class RestrictedByAdministratorTest extends PluginFixture {

   /**
    * Runs once, before any test method, so the flag is already on for every query made below.
    */
   @BeforeAll
   public static void restrict() {
      server.getInventory().restrictedByAdministrator = true;
   }

   @Test
   public void everyStatsPathReportsTheRestriction() throws Exception {
      // Each job is an object reference written as "Type:id" plus the property to ask for on it;
      // the null third argument sends no query parameters.
      for (String[] job : new String[][] { { "Datastore:datastore-1", "spaceUtilizationByType" },
            { "VirtualMachine:vm-42", "spaceUtilizationByDatastore" },
            { "Datacenter:datacenter-1", "topSpaceUtilizationByType" },
            { "Datastore:datastore-1", "spaceUtilizationByVm" } }) {
         UtilizationResult<?> result = query(job[0], job[1], null);
         // The property name is passed as the failure message, so a failing assertion names the
         // path that let data through.
         assertEquals(RESTRICTED_BY_ADMINISTRATOR, result.errorCode, job[1]);
         assertTrue(result.data.isEmpty());
      }

      // A JSON fragment listing one available counter (id 1, empty instance, historical) is
      // spliced into both performanceStats parameter strings.
      String cpu = "\"availableCounters\":[{\"id\":1,\"metricId\":{\"counterId\":1,"
            + "\"instance\":\"\"},\"relatedDeviceId\":\"\",\"interval\":\"HISTORICAL_STATS\"}]";
      for (String chartType : new String[] { "LINE_GRAPH", "STACKED_GRAPH_PER_VM" }) {
         PerformanceStatsData stats = query("HostSystem:host-1", "performanceStats",
               "{\"interval\":\"LAST_DAY\",\"chartType\":\"" + chartType + "\",\"format\":\"csv\","
               + "\"counterIds\":[1],\"relatedDeviceIds\":[\"\"]," + cpu + "}");
         assertEquals(RESTRICTED_BY_ADMINISTRATOR, stats.errorCode, chartType);
      }

      // The same two-report query is sent to both top-N properties so they are checked on equal
      // input.
      String query = "{\"timeRange\":{\"interval\":\"LAST_DAY\"},"
            + "\"reportIds\":[\"clusterStackedCpuReport\",\"clusterStackedMemReport\"]}";
      List<ChartSeriesTopNResult> topN = query("ClusterComputeResource:domain-c1", "topNStats",
            query);
      // topNStats answers with one result per requested report id; topNPerfChartsStats below
      // answers with a single result for both.
      assertEquals(2, topN.size());
      for (ChartSeriesTopNResult result : topN) {
         assertEquals(RESTRICTED_BY_ADMINISTRATOR, result.errorCode);
         assertTrue(result.series.isEmpty());
      }
      ChartSeriesTopNResult perfCharts = query("ClusterComputeResource:domain-c1",
            "topNPerfChartsStats", query);
      assertEquals(RESTRICTED_BY_ADMINISTRATOR, perfCharts.errorCode);
      assertTrue(perfCharts.series.isEmpty());
   }
}

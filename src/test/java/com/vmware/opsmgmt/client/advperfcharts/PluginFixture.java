package com.vmware.opsmgmt.client.advperfcharts;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.IdentifiableStat;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.springframework.context.support.GenericApplicationContext;

import standin.HostExample;
import standin.Inventory;
import standin.StandInServer;

/**
 * Starts the plug-in from its bean definitions against the stand-in server loaded from the
 * sample inventory, and queries it as the host does.
 */
public abstract class PluginFixture {
   protected static StandInServer server;
   protected static GenericApplicationContext context;

   @BeforeAll
   public static void startPlugin() throws Exception {
      server = StandInServer.load(Paths.get("stubs/inventory.json"));
      context = HostExample.startPlugin(server);
   }

   @AfterAll
   public static void stopPlugin() {
      context.close();
   }

   /**
    * @return the reference "Type:value" on the stand-in server
    */
   protected static ManagedObjectReference ref(String typeAndValue) {
      return server.ref(typeAndValue);
   }

   /**
    * Adds an object with its name and its relations, as "Type:value", to the sample inventory.
    */
   protected static void addObject(String type, String value, String name,
         Map<String, Object> relations) {
      Inventory.ObjectEntry entry = new Inventory.ObjectEntry();
      entry.type = type;
      entry.value = value;
      entry.properties = JsonNodeFactory.instance.objectNode().put("name", name);
      entry.relations.putAll(relations);
      server.getInventory().objects.add(entry);
   }

   /**
    * Adds the samples of a "Type:value" object's counter instance at an interval (seconds) to the
    * sample inventory.
    */
   protected static void addSeries(String object, int counter, String instance, int interval,
         Long... values) {
      Inventory.Series series = new Inventory.Series();
      series.object = object;
      series.counter = counter;
      series.instance = instance;
      series.interval = interval;
      series.values.addAll(Arrays.asList(values));
      server.getInventory().series.add(series);
   }

   /**
    * Queries a property of the object as the host's data service does.
    */
   @SuppressWarnings("unchecked")
   protected static <T> T query(String typeAndValue, String property, String parameterJson)
         throws Exception {
      return (T) HostExample.queryProperty(context, ref(typeAndValue), property, parameterJson);
   }

   /**
    * @return the IDs of the utilization stats, in their order
    */
   protected static List<String> ids(List<? extends IdentifiableStat> stats) {
      List<String> ids = new ArrayList<>();
      for (IdentifiableStat stat : stats) {
         ids.add(stat.ID);
      }
      return ids;
   }
}

package standin;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.HistoricalInterval;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server's data, read from an inventory JSON file (see stubs/inventory.json).
 */
public class Inventory {
   public String serverGuid;
   /** When set, statistics queries are refused as an administrator's restriction. */
   public boolean restrictedByAdministrator;
   /** Configuration values, served by the host's configuration service. */
   public Map<String, String> configuration = new HashMap<>();
   /** The four historical intervals, shortest first. */
   public List<HistoricalInterval> historicalIntervals = new ArrayList<>();
   public List<Counter> counters = new ArrayList<>();
   public List<ObjectEntry> objects = new ArrayList<>();
   public List<Series> series = new ArrayList<>();

   /** A counter of the server's catalog. */
   public static class Counter {
      public int key;
      public ElementDescription group;
      public ElementDescription name;
      public ElementDescription unit;
      public String rollup;
      public String stats;
      public int level;
   }

   /** An inventory object: its properties, and relations to other objects as "Type:value". */
   public static class ObjectEntry {
      public String type;
      public String value;
      public ObjectNode properties;
      /** Each relation names one object or a list of them. */
      public Map<String, Object> relations = new HashMap<>();
   }

   /**
    * Samples of one object's counter instance at one interval (seconds), oldest first; null is a
    * sample the server does not have. The newest falls on the latest whole interval before now.
    */
   public static class Series {
      public String object;
      public int counter;
      public String instance = "";
      public int interval;
      public List<Long> values = new ArrayList<>();
   }
}

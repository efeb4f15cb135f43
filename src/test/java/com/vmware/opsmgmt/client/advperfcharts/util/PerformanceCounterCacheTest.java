/*
 * Stubs a performance manager whose getPerfCounter and queryCounter record each request in _calls
 * and answer from _served. The tests then drive PerformanceCounterCache with three settings: null,
 * "true" and "false". They check which counters are fetched and how often, whether returned
 * counters carry localized labels, and whether they are copies of the served objects. JUnit builds
 * a new instance per test, so _served and _calls start empty in each one.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceManagers;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The counter cache: what it asks the server, and the localized copies it hands out.
 */
public class PerformanceCounterCacheTest {

   /** The server's counter catalog; getPerfCounter lists counters 1 and 2 only. */
   private final Map<Integer, CounterInfo> _served = new HashMap<>();
   /**
    * queryCounter logs one entry per requested id, so the log shows exactly which ids were asked
    * for.
    */
   private final List<String> _calls = new ArrayList<>();
   /**
    * _getRef answers with one fixed reference for every call.
    */
   private final PerformanceManager _perfManager = PerformanceManagers.answering(Map.of(
         "_getRef", args -> new ManagedObjectReference("PerformanceManager", "PerfMgr", "guid"),
         "getPerfCounter", args -> {
            _calls.add("getPerfCounter");
            // Counter 3 is left out of the full listing, so the cache can get it only through
            // queryCounter.
            return new CounterInfo[] { _served.get(1), _served.get(2) };
         },
         "queryCounter", args -> {
            List<CounterInfo> found = new ArrayList<>();
            for (int id : (int[]) args[0]) {
               _calls.add("queryCounter " + id);
               found.add(_served.get(id));
            }
            return found.toArray(new CounterInfo[0]);
         }), null);

   @BeforeAll
   public static void localize() {
      // Any key resolves to "localized " plus the key, so a localized label shows the lookup key
      // used, e.g. "localized counter.cpu.usage.label".
      LocalizationUtil.setMessageSource(key -> "localized " + key);
   }

   private CounterInfo served(int key) {
      // Every served counter has the same name, group and unit keys (usage, cpu, percent); only
      // the key differs.
      CounterInfo info = new CounterInfo();
      info.key = key;
      info.nameInfo = description("usage");
      info.groupInfo = description("cpu");
      info.unitInfo = description("percent");
      _served.put(key, info);
      return info;
   }

   private static ElementDescription description(String key) {
      ElementDescription description = new ElementDescription();
      description.key = key;
      // Only the label is set, so the summary stays null until the cache localizes it.
      description.label = "server " + key;
      return description;
   }

   private PerformanceCounterCache cache(String cacheSetting) {
      for (int key = 1; key <= 3; key++) {
         served(key);
      }
      // The settings lookup returns cacheSetting whatever setting is asked for.
      return new PerformanceCounterCache(setting -> cacheSetting);
   }

   @Test
   public void missingCountersAreFetchedOnceAndKept() {
      PerformanceCounterCache cache = cache(null);
      MetricId[] realtime = { new MetricId(1, "") };
      // Counter 1 is asked for in two instances, and counter 3 is absent from the listing.
      MetricId[] historical = { new MetricId(1, "x"), new MetricId(3, "") };

      Map<Integer, CounterInfo> first = cache.getCounterInfoMapForMetrics(realtime, historical,
            _perfManager);
      Map<Integer, CounterInfo> second = cache.getCounterInfoMapForMetrics(realtime, historical,
            _perfManager);

      // Counter 1 appears once although two metrics name it.
      assertEquals(List.of(1, 3), new ArrayList<>(second.keySet()));
      assertEquals("localized counter.cpu.usage.label", first.get(3).nameInfo.label);
      assertEquals("localized unit.percent.summary", second.get(1).unitInfo.summary);
      // Across both calls the server is asked only for the listing and for counter 3, once each; a
      // null setting keeps fetched counters.
      assertEquals(List.of("getPerfCounter", "queryCounter 3"), _calls);
   }

   @Test
   public void localizedCopiesAreNeverTheCachedCounter() {
      PerformanceCounterCache cache = cache("true");

      // The first copy is altered to show later lookups do not see the change.
      CounterInfo first = cache.getCounterById(_perfManager, 2);
      first.groupInfo.label = "changed";
      CounterInfo second = cache.getCounterById(_perfManager, 2);

      assertNotSame(first, second);
      assertNotSame(_served.get(2), second);
      assertEquals("localized group.cpu.label", second.groupInfo.label);
      assertNull(_served.get(2).groupInfo.label);
      // The two listed counters are served from what the first lookup fetched, without a second
      // listing request.
      assertEquals(2, cache.getCountersForServer(_perfManager).size());
      assertEquals(List.of("getPerfCounter"), _calls);
   }

   @Test
   public void withoutCacheTheServerIsAskedEachTime() {
      PerformanceCounterCache cache = cache("false");

      // With "false" the served objects come back themselves, not copies, and keep their "server
      // cpu" label.
      assertSame(_served.get(2), cache.getCounterById(_perfManager, 2));
      cache.getCounterById(_perfManager, 2);
      assertSame(_served.get(1), cache.getCountersForServer(_perfManager).iterator().next());
      assertEquals("server cpu", _served.get(1).groupInfo.label);
      // Each lookup goes to the server: two requests for counter 2, then one listing.
      assertEquals(List.of("queryCounter 2", "queryCounter 2", "getPerfCounter"), _calls);
   }
}

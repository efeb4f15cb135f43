package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.i18n.LocalizationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gets and caches PerformanceManager.CounterInfo's. This can be configured
 * in the configuration file.
 */
public class PerformanceCounterCache
{
   /** Logger. */
	private static final Log _logger = LogFactory.getLog(PerformanceCounterCache.class);

	/**
	 * The name of the configuration setting, unless the default value should be used.
	 */
	private static final String CACHE_COUNTERS_SETTING = "cachePerformanceCounters";

	/**
	 * The cache, mapping server GUIDs to maps (counter IDs -> counters)
	 */
	private final ConcurrentMap<String, ConcurrentMap<Integer, CounterInfo>> _cache;

	/**
	 * Should cache be used.
	 */
	private final boolean _useCache;

	/**
	 * Creates a new counter cache.
	 *
	 * @param configurationService
	 *            ConfigurationService
	 */
	public PerformanceCounterCache(final ConfigurationService configurationService) {
		// Caching is on unless the setting turns it off. When it is off, _cache stays null, and
		// every path that reads it checks _useCache first.
		_useCache = PropertyUtil.getBooleanProperty(configurationService, CACHE_COUNTERS_SETTING, true);
		if (_useCache) {
		   _cache = new ConcurrentHashMap<String, ConcurrentMap<Integer, CounterInfo>>();
		} else {
		   _cache = null;
		}
	}

	/**
	 * Get the counter info objects for each of the metrics passed in.
	 *
	 * @param realtimeMetrics array
	 * @param historicalMetrics array
	 * @param perfManager Performance Manager
	 * @return map of counter id's to counter information
	 */
	public Map<Integer, CounterInfo> getCounterInfoMapForMetrics(final MetricId[] realtimeMetrics, final MetricId[] historicalMetrics, final PerformanceManager perfManager) {
		final Map<Integer, CounterInfo> result;

		if (_useCache) {
			// We need to use the cache service - let's do it.
			result = new HashMap<Integer, CounterInfo>();

			// A null map means the server reported no counters. The result is then returned empty,
			// without a query for the requested ids.
			final ConcurrentMap<Integer, CounterInfo> cache = cacheForServer(perfManager);

			if (cache != null) {
				// Find all the counters in the cache. Collect the ids of those not found.
				final Set<Integer> missingKeys = new HashSet<Integer>();
				// The shared set merges ids that occur in both arrays. Ids already resolved by the
				// first call are skipped by the second.
				fetchCountersForMetricIds(realtimeMetrics, cache, result, missingKeys);
				fetchCountersForMetricIds(historicalMetrics, cache, result, missingKeys);

				// Find the unseen counters from the server, and cache them.
				fillMissingCounterInfos(perfManager, missingKeys, cache, result);

				// Localize all the results
				localizeResultMap(result);
			}
		} else {
			// No caching - just get the counter infos for the metrics.
			result = fetchCounterInfos(realtimeMetrics, historicalMetrics, perfManager);
		}

		return result;
	}

	/**
	 * Get counter information by id
	 *
	 * @param perfManager
	 *            The PerformanceManager to get the counter info from (if necessary)
	 * @param id
	 *            ID of the counter
	 * @return CounterInfo or null if not found
	 */
	public CounterInfo getCounterById(final PerformanceManager perfManager, final int id) {
		CounterInfo result;

		if (_useCache) {
			// With caching
			final ConcurrentMap<Integer, CounterInfo> cache = cacheForServer(perfManager);
			if (cache != null) {
				// Try to find it.
				result = cache.get(id);
				if (result == null) {
					// Not found. Add it to the cache.
					final Map<Integer, CounterInfo> resultMap = new HashMap<Integer, CounterInfo>(1);
					// A lookup that misses stores the fetched counter in the cache for later
					// calls.
					fillMissingCounterInfos(perfManager, Collections.singleton(id), cache, resultMap);
					result = resultMap.get(id); // it found it, or it's null
				}

				// Localize the result
				if (result != null) {
					// Callers always get a fresh localized copy, never the cached instance.
					result = localizeCachedCounterInfo(result);
				}
			} else {
				// No cache found. Return null.
				result = null;
			}
		} else {
			// Cache not in use. Query the server.
			final CounterInfo[] counterInfos = perfManager.queryCounter(new int[] { id });
			if (counterInfos != null && counterInfos.length > 0) {
				// The first returned counter is taken as the answer for the single requested id.
				result = counterInfos[0];
			} else {
				// not found
				result = null;
				_logger.warn("Could not find counter with id: " + id);
			}
		}

		return result;
	}

	/**
	 * Gets all the counters for the given server.
	 *
	 * @param perfManager PerformanceManager
	 * @return counter infos
	 */
	public Collection<CounterInfo> getCountersForServer(final PerformanceManager perfManager) {
	   // With caching, each counter is a localized copy. Without it, the server's objects are
	   // returned as they are, with no localization step.
	   if (_useCache) {
	      final Map<Integer, CounterInfo> cache = cacheForServer(perfManager);
	      if (cache == null) {
	         return Collections.<CounterInfo>emptyList();
	      }

	      // Localize all fields
	      final Collection<CounterInfo> nonLocalizedResult = cache.values();
	      final List<CounterInfo> result = new ArrayList<CounterInfo>(nonLocalizedResult.size());
	      for (final CounterInfo ci : nonLocalizedResult) {
	         result.add(localizeCachedCounterInfo(ci));
	      }
	      return result;
	   } else {
	      // Get the value from the server.
	      final CounterInfo[] result = perfManager.getPerfCounter();
	      return (result == null) ? Collections.<CounterInfo>emptyList() : Arrays.asList(result);
	   }
	}

	/**
	 * Gets or creates the map of counter IDs to performance manager data. Creates a map fully
	 * populated from the given manager and stores it if it does not already exist in this cache.
	 *
	 * @param perfManager Performance Manager
	 * @return map of performance data
	 */
	private ConcurrentMap<Integer, CounterInfo> cacheForServer(final PerformanceManager perfManager) {
		// The cache is keyed by server GUID so counters from different servers never mix.
		final String serverGuid = perfManager._getRef().getServerGuid();

		ConcurrentMap<Integer, CounterInfo> result = _cache.get(serverGuid);
		if (result == null) {
			// Not found for this server. Fill the data from a call to perfManager.getPerfCounter().
			// Note: we may end up making more than one call here if multiple threads reach this
			//  code. However, this is OK.
			final CounterInfo[] counterInfos = perfManager.getPerfCounter();
			// When the server returns null, nothing is stored, so the next call asks the server
			// again.
			if (counterInfos != null) {
				// Fill the new cache
				final ConcurrentMap<Integer, CounterInfo> countersForServer =
				      new ConcurrentHashMap<Integer, CounterInfo>(counterInfos.length);
				for (final CounterInfo ci : counterInfos) {
					// This can technically be racey, but that's OK. We try to conserve the resource usage (no Set, no full Map replace).
					countersForServer.putIfAbsent(ci.key, prepareCounterInfoForCache(ci));
				}

				// Atomically store the final result in the cache.
				_cache.putIfAbsent(serverGuid, countersForServer);
				result = _cache.get(serverGuid);
			} else {
				// We still return null for the result if the server found no counters.
				_logger.warn("PerfManager returned zero counters for server " + serverGuid);
				result = null;
			}
		}

		return result;
	}

	/**
	 * Fully fetch performance manager data for the given counter IDs.
	 *
	 * @param realtime metrics
	 * @param historical metrics
	 * @param perfManager Performance manager
	 * @return map of counter IDs to performance manager data
	 */
	private Map<Integer, CounterInfo> fetchCounterInfos(final MetricId[] realtime, final MetricId[] historical, final PerformanceManager perfManager) {
		// This precondition is checked only when assertions are enabled. A null array still fails
		// in the loops below.
		assert realtime != null && historical != null && realtime.length + historical.length > 0;

		// Collect counter ids
		final Map<Integer, CounterInfo> counterInfosById = new HashMap<Integer, CounterInfo>();
		// The map keys de-duplicate the ids, and the null values are placeholders. With realtime
		// {6, 6} and historical {6, 2}, the query asks for two ids, 6 and 2, in HashMap order. An
		// id the server does not return stays mapped to null.
		for (final MetricId mid : realtime) {
			counterInfosById.put(mid.counterId, null);
		}
		for (final MetricId mid : historical) {
			counterInfosById.put(mid.counterId, null);
		}

		// Get counter information for all counters
		final int counterIds[] = new int[counterInfosById.size()];
		int i = 0;
		for (final Integer counterIdBoxed : counterInfosById.keySet()) {
			counterIds[i++] = counterIdBoxed;
		}
		// A null answer counts as no counters, so every requested id stays a placeholder.
		final CounterInfo[] counterInfos = ArrayUtils.nullToEmpty(perfManager.queryCounter(counterIds), CounterInfo[].class);

		// We requested to receive metrics for n metrics and received result for m metrics
		// where n != m. The received counters are still added to the result map.
		if (counterInfos.length != counterIds.length) {
			_logger.warn(String.format("Requested information for %d counters, but received %d results.",
			                           counterIds.length, counterInfos.length));
		}

		// Fill counter map
		for (final CounterInfo ci : counterInfos) {
			// The entry is keyed by the returned ci.key, so a counter the server adds unasked also
			// lands in the map.
			counterInfosById.put(ci.key, ci);
		}
		return counterInfosById;
	}

	/**
	 * Examine the metric IDs.
	 * For all metric IDs already in the cache, store the counter info in results.
	 * For all those NOT in the cache, add the ID to missing.
	 *
	 * @param metricIds metric IDs
	 * @param cache the cache
	 * @param result the map of results.
	 * @param missing counters
	 */
	private static void fetchCountersForMetricIds(final MetricId[] metricIds, final ConcurrentMap<Integer, CounterInfo> cache,
	                                              final Map<Integer, CounterInfo> result, final Set<Integer> missing) {
		if (metricIds == null) {
			return;
		}

		for (final MetricId mid : metricIds) {
			final int counterId = mid.counterId;
			// Ids already resolved, from this array or an earlier one, are skipped so the cache is
			// read once per id.
			if (!result.containsKey(counterId)) {
				final CounterInfo info = cache.get(counterId);
				if (info != null) {
					// already in cache
					result.put(info.key, info);
				} else {
					// Counter is missing.
					missing.add(counterId);
				}
			}
		}
	}

	/**
	 * Fetches missing counter infos.
	 *
	 * @param perfManager Performance Manager
	 * @param missing set of missing counter IDs
	 * @param cache The cache to store the information in case it is found
	 * @param result The map of results.
	 */
	private static void fillMissingCounterInfos(final PerformanceManager perfManager,
	                                            final Set<Integer> missing,
	                                            final ConcurrentMap<Integer, CounterInfo> cache,
	                                            final Map<Integer, CounterInfo> result) {
		if (!missing.isEmpty()) {
			final int[] missingIds = new int[missing.size()];
			int i = 0;
			for (final Integer k : missing) {
				missingIds[i++] = k.intValue();
			}

			final CounterInfo[] missingInfos = perfManager.queryCounter(missingIds);
			// A partial answer is logged with all requested ids, not only the unresolved ones. The
			// counters that did come back are still stored.
			if (missingInfos == null || missingInfos.length != missingIds.length) {
			   // Not all requested counters were returned by the server.
			   _logger.warn("Could not get all missing counter IDs! Missing keys: " + Arrays.toString(missingIds));
			   if (missingInfos == null) {
			      return;
			   }
			}

			// Fill the results.
			for (final CounterInfo ci : missingInfos) {
				final CounterInfo internedCounter = prepareCounterInfoForCache(ci);
				// put overwrites any entry another thread stored meanwhile, whereas cacheForServer
				// keeps the first one.
				cache.put(ci.key, internedCounter);
				result.put(ci.key, internedCounter);
			}
		}
	}

	/**
	 * Prepares a {@link CounterInfo} object in order to be stored in the cache
	 * by interning and removing the parts of it that don't have to be cached.
	 *
	 * @param original The {@link CounterInfo} object to be prepared for cache. Note that it will be used and returned.
	 * @return The prepared {@link CounterInfo} object to be cached.
	 */
	private static CounterInfo prepareCounterInfoForCache(final CounterInfo original) {
	   // This strips the server's object in place instead of copying it. Label and summary are
	   // rebuilt by localization on every request, so only keys need to live in the cache.
	   original.nameInfo = prepareElementForCache(original.nameInfo);
	   original.unitInfo = prepareElementForCache(original.unitInfo);
	   original.groupInfo = prepareElementForCache(original.groupInfo);
	   return original;
	}

	/**
	 * Prepares the {@link ElementDescription} object in order to be stored in
	 * the cache by interning the key and removing the label and summary, which
	 * don't have to be cached.
	 *
	 * @param e The {@link ElementDescription} object to be prepared for cache.
	 *          Note that it will be used and returned.
	 * @return The prepared {@link ElementDescription} object to be cached.
	 */
	private static ElementDescription prepareElementForCache(final ElementDescription e) {
	   if (e != null) {
	      e.label = null;
	      // Interning makes equal keys share one String across all counters and servers in the
	      // cache.
	      e.key = (e.key == null ? null : e.key.intern());
	      e.summary = null;
	   }
	   return e;
	}

	/**
	 * Localize the results in the given map.
	 *
	 * @param map Map with Integer -> CounterInfo.
	 */
	private static void localizeResultMap(final Map<?, CounterInfo> map) {
	   for (final Entry<?, CounterInfo> entry : map.entrySet()) {
	      final CounterInfo unlocalized = entry.getValue();
	      final CounterInfo localized = localizeCachedCounterInfo(unlocalized);
	      entry.setValue(localized);
	   }
	}

	/**
	 * Get a localized version of a counter info object. Duplicate as necessary.
	 *
	 * @param ci CounterInfo object (with interned but NOT localized values). It will not be modified.
	 * @return new CounterInfo object (NOT interned) with correct localization.
	 */
	private static CounterInfo localizeCachedCounterInfo(final CounterInfo ci) {
	   // Each caller gets its own copy, so localizing never touches the shared cached object. A
	   // CounterInfo field that is not copied here is missing from every cached result.
	   final CounterInfo result = new CounterInfo();
	   result.key = ci.key;
	   result.associatedCounterId = ci.associatedCounterId;
	   result.level = ci.level;
	   result.perDeviceLevel = ci.perDeviceLevel;
	   result.rollupType = ci.rollupType;
	   result.statsType = ci.statsType;

	   // Localized
	   result.groupInfo = localizeCachedElementDescription(ci.groupInfo, LocalizedElementType.GROUP);
	   // The counter name key includes the group key. Group "cpu" and name "usage" resolve
	   // "counter.cpu.usage.label" and "counter.cpu.usage.summary".
	   result.nameInfo = localizedCounterDescription(ci.nameInfo, ci.groupInfo);
	   result.unitInfo = localizeCachedElementDescription(ci.unitInfo, LocalizedElementType.UNIT);

	   return result;
	}

	/**
	 * Gets a localized CounterNameDescription object
	 *
	 * @param nameInfo unlocalized element description
	 * @param groupInfo unlocalized group description
	 * @return Localized counter name description
	 */
	private static ElementDescription localizedCounterDescription(final ElementDescription nameInfo, final ElementDescription groupInfo) {
	   final ElementDescription result = new ElementDescription();
	   result.key = nameInfo.key;
	   result.label = LocalizationUtil.getLocalizedMessage(LocalizedElementType.COUNTER.localizationKeyPrefix + groupInfo.key + "." + nameInfo.key + ".label");
	   result.summary = LocalizationUtil.getLocalizedMessage(LocalizedElementType.COUNTER.localizationKeyPrefix + groupInfo.key + "." + nameInfo.key + ".summary");
	   return result;
	}

	/**
	 * Localizes the {@link ElementDescription} fragment of
	 * {@link CounterInfo} object that was cached and returns a new
	 * {@link ElementDescription} that has to be used while processing the data
	 * of the current request.
	 *
	 * @param ed
	 *           The {@link ElementDescription} to be localized.
	 * @param type
	 *           The {@link LocalizedElementType} of the localized element,
	 *           needed for localization prefix.
	 * @return A new {@link ElementDescription} object that has all the
	 *         localized fields.
	 */
	private static ElementDescription localizeCachedElementDescription(final ElementDescription ed, final LocalizedElementType type) {
	   // Only descriptions already stripped for the cache are expected here. This holds only while
	   // assertions are enabled.
	   assert ed.label == null && ed.summary == null;

	   final ElementDescription result = new ElementDescription();
	   result.key = ed.key;
	   // The key is prefix + key + suffix. A UNIT element with key "percent" looks up
	   // "unit.percent.label".
	   result.label =
	         LocalizationUtil.getLocalizedMessage(type.localizationKeyPrefix + result.key + ".label");
	   result.summary =
	         LocalizationUtil.getLocalizedMessage(type.localizationKeyPrefix + result.key + ".summary");
	   return result;
	}

	/**
	 * Defines the type of localized data contained in an {@link ElementDescription}.
	 */
	private static enum LocalizedElementType {
	   /** A counter */
	   COUNTER("counter."),

	   /** A group */
	   GROUP("group."),

	   /** A unit of measurement */
	   UNIT("unit.");

	   /** The localization key prefix for the respective element type. */
	   final String localizationKeyPrefix;

	   /**
	    * Instantiates a {@link LocalizedElementType}.
	    *
	    * @param localizationKeyPrefix The prefix of the key that will be used to localize respective element type.
	    */
	   private LocalizedElementType(final String localizationKeyPrefix) {
         this.localizationKeyPrefix = localizationKeyPrefix;
      }
	}
}

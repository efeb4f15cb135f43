/*
 * Serves data-service properties that list the performance counters available for an inventory
 * object and break down datastore space use by file type, by datastore and by VM. Each public
 * method resolves the PerformanceManager for the object's server and gets counter metadata, either
 * through a PerformanceCounterCollector fed by retrieveCountersData or
 * retrieveGenericCountersData, or straight from the PerformanceCounterCache. It then narrows the
 * counters to disk.capacity and disk.used instances, builds a raw-feed CSV query spec and collects
 * the stats. Each counter's last sample is its value; entities are ranked in descending order,
 * capped at 5 or 10, and labelled with localized strings from the AdvPerfCharts bundle. A
 * RestrictedByAdministrator failure during stat collection becomes an error code on an otherwise
 * empty result, while other exceptions propagate.
 */
package com.vmware.opsmgmt.client.advperfcharts.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.primitives.Ints;
import com.vmware.cis.data.api.PropertyPredicate.ComparisonOperator;
import com.vmware.cis.data.api.QueryService;
import com.vmware.cis.data.api.ResourceItem;
import com.vmware.cis.data.api.ResultSet;
import com.vmware.cis.data.api.binding.QueryBindingService;
import com.vmware.cis.data.query.util.QueryBindingServiceFactory;
import com.vmware.cis.data.query.util.QueryServiceFactory;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounterStats;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceInfoQuerySpec;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricStatValue;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.opsmgmt.client.advperfcharts.data.DataPoint;
import com.vmware.opsmgmt.client.advperfcharts.data.GenericMoPerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.HostPerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.PerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;
import com.vmware.opsmgmt.client.advperfcharts.data.VmPerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationResult;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationStat;
import com.vmware.opsmgmt.client.advperfcharts.data.utilization.UtilizationStatGroup;
import com.vmware.opsmgmt.client.advperfcharts.util.Constants;
import com.vmware.opsmgmt.client.advperfcharts.util.PerObjectPerformanceCounterProvider;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterCache;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterCollector;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterProvider;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceCounterUtil;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceManagerUtil;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceStats;
import com.vmware.opsmgmt.client.advperfcharts.util.PerformanceStatsCollector;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.fault.RestrictedByAdministrator;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.internal.PropertyProviderBean;
import com.vmware.vise.data.query.type;
import com.vmware.vise.util.FormatUtil;
import com.vmware.vise.util.i18n.ResourceUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Property provider which retrieves available performance counter list for specific vmodl object
 */
public class PerformanceCountersPropertyProvider implements PropertyProviderBean {
   /**
    * Caps on how many ranked entities getTopEntitiesByUtilization returns. TOP_5 applies to the
    * per-VM and per-datastore-of-a-VM views, and TOP_10 to the datacenter and datastore-cluster
    * view.
    */
   private static final int TOP_5 = 5;
   private static final int TOP_10 = 10;
   /**
    * 1024 * 1024 = 1048576 KB per GB, used by kbToGb; for example 2097152 KB becomes 2.0 GB.
    */
   private static final int KB_IN_GB = 1024 * 1024;
   private static final String RESOURCE_BUNDLE_NAME = "AdvPerfCharts";

   /**
    * Group and name keys compared against PerformanceCounter.groupId/nameKey and CounterInfo group
    * and name keys to pick the rescpu group and the disk.capacity and disk.used counters.
    */
   private static final String GROUP_ID_RESCPU = "rescpu";
   private static final String GROUP_ID_DISK = "disk";
   private static final String COUNTER_ID_CAPACITY = "capacity";
   private static final String COUNTER_ID_USED = "used";

   // Usage types for disk.used counter
   private static final String DELTAFILE = "DELTAFILE";
   private static final String DISKFILE = "DISKFILE";
   private static final String OTHERFILE = "OTHERFILE";
   private static final String SWAPFILE = "SWAPFILE";
   /**
    * OTHER, CAPACITY and FREE are never queried as instances; getSpaceUtilizationStats uses them
    * as IDs for derived entries, and getString also uses them as resource keys.
    */
   private static final String OTHER = "OTHER";
   private static final String CAPACITY = "CAPACITY";
   private static final String FREE = "FREE";
   /**
    * TOTAL_USED is the instance the code treats as the whole-datastore disk.used value (see
    * filterDiskCounters and the TOTAL_USED switch case). TOTAL_USED_KEY is the separate ID and
    * resource key given to the summed total entries.
    */
   private static final String TOTAL_USED = StringUtils.EMPTY;
   private static final String TOTAL_USED_KEY = "TOTAL_USED";

   /**
    * Orders entries by descending value, because the natural Float comparison is negated; values
    * 3, 7, 5 sort as 7, 5, 3.
    */
   private static final Comparator<Map.Entry<ManagedObjectReference, Float>> UTILIZATION_COMPARATOR =
      new Comparator<Map.Entry<ManagedObjectReference, Float>>() {
         @Override
         public int compare(Map.Entry<ManagedObjectReference, Float> datastore1,
               Map.Entry<ManagedObjectReference, Float> datastore2) {
            return datastore1.getValue().compareTo(datastore2.getValue()) * -1;
         }
      };

   /**
    * The two disk counter name keys that filterAvailableCounters lets through.
    */
   private static final HashSet<String> SPACE_UTILIZATION_COUNTERS =
      new HashSet<>(Arrays.asList(COUNTER_ID_CAPACITY, COUNTER_ID_USED));

   /**
    * Serves two purposes: filterAvailableCounters uses it as a whitelist for datastore-level
    * queries, and filterPerVmCounters and filterDiskCountersForVms use it as a blacklist. Any
    * disk.used instance outside this set is read as a VM id.
    */
   private static final HashSet<String> DISK_USAGE_TYPE =
      new HashSet<String>(Arrays.asList(DELTAFILE, DISKFILE, OTHERFILE, SWAPFILE, TOTAL_USED));

   /**
    * VM instance ids are the VM moref value without this prefix: getVmInstanceId strips its length
    * (3) and getVmReference adds it back, so "vm-42" maps to "42" and back.
    */
   private static final String VM_VALUE_PREFIX = "vm-";
   private static final int VM_VALUE_PREFIX_LENGTH = VM_VALUE_PREFIX.length();

   private static final Log _logger = LogFactory.getLog(PerformanceCountersPropertyProvider.class);

   /**
    * The four collaborators are the instance's only state; they are set once in the constructor
    * and shared by every property method.
    */
   private final PerformanceManagerUtil _performanceManagerUtil;
   private final QueryBindingService _queryBindingService;
   private final QueryService _queryService;
   private final PerformanceCounterCache _perfCounterCache;

   /**
    * The query services are obtained from their factories once here rather than on each call.
    */
   public PerformanceCountersPropertyProvider(PerformanceManagerUtil performanceManagerUtil,
      QueryBindingServiceFactory queryBindingServiceFactory, QueryServiceFactory queryServiceFactory,
      PerformanceCounterCache perfCounterCache) {

      _performanceManagerUtil = performanceManagerUtil;
      _queryBindingService = queryBindingServiceFactory.getQueryBindingService();
      _queryService = queryServiceFactory.getQueryService();
      _perfCounterCache = perfCounterCache;
   }

   /**
    * Retrieves the performance counters available for the given object, excluding rescpu counters
    *
    * @throws Exception
    */
   @type ("Datacenter,ResourcePool,ClusterComputeResource,HostSystem,VirtualMachine,VirtualApp")
   public PerformanceCounter[] getAvailablePerformanceCounters(ManagedObjectReference moRef)
         throws Exception {

      // Start time used only for the debug timing log at the end.
      final long start = System.currentTimeMillis();

      // The PerformanceManager is chosen by the object's server GUID, so each object is queried
      // against its own server.
      final PerformanceManager perfManager =
         _performanceManagerUtil.getPerformanceManager(moRef.getServerGuid());

      _logger.info("Performance counters requested for object " + moRef);
      // Hosts and VMs get a typed binding model; every other type gets the generic
      // name-plus-reference model (see retrieveCountersData).
      final PerfCounterGroupsData moCounterData = retrieveCountersData(moRef);

      final PerformanceCounterCollector counterCollector =
         new PerformanceCounterCollector(moCounterData, perfManager, _perfCounterCache);
      // The collector returns the counters already sorted, and the filter loop below keeps that
      // order.
      final List<PerformanceCounter> availableCounters =
            counterCollector.getAvailableCountersSorted();

      // Removes rescpu-group counters through isMeaningfulForUser; every other counter is kept.
      List<PerformanceCounter> filteredList = new ArrayList<>(availableCounters.size());
      for (PerformanceCounter counter : availableCounters) {
         if (isMeaningfulForUser(counter)) {
            filteredList.add(counter);
         }
      }

      final long end = System.currentTimeMillis();
      _logger.debug(
         String.format("Time spent in PerformanceCountersPropertyProvider for entity [%s] is %d ms.",
            moRef, end - start));
      return filteredList.toArray(new PerformanceCounter[0]);
   }

   /**
    * Buckets the available counters first by groupId, then by "nameKey.rollupType". Counters that
    * share both values, such as one counter reported for several instances, end up in the same
    * list. The rescpu exclusion from getAvailablePerformanceCounters carries over.
    */
   @type ("Datacenter,ResourcePool,ClusterComputeResource,HostSystem,Datastore,VirtualMachine,VirtualApp")
   public Map<String, Map<String, List<PerformanceCounter>>> getPerformanceCounterGroups(ManagedObjectReference moRef)
         throws Exception {

      final PerformanceCounter[] performanceCounters = getAvailablePerformanceCounters(moRef);

      final Map<String, Map<String, List<PerformanceCounter>>> counters = new HashMap<>();
      for (PerformanceCounter counter : performanceCounters) {
         String groupId = counter.groupId;
         // The key joins name and rollup, so a counter's average and maximum rollups fall into
         // separate lists inside the same group.
         String key = counter.nameKey + "." + counter.rollupType;
         Map<String, List<PerformanceCounter>> countersInGroup;
         // Get-or-create for the group map and, below, for the key list; the first counter seen
         // for a group or key creates its container.
         if (counters.containsKey(groupId)) {
            countersInGroup = counters.get(groupId);
         } else {
            countersInGroup = new HashMap<>();
            counters.put(groupId, countersInGroup);
         }

         List<PerformanceCounter> countersWithKey;
         if (countersInGroup.containsKey(key)) {
            countersWithKey = countersInGroup.get(key);
         } else {
            countersWithKey = new ArrayList<>();
            countersInGroup.put(key, countersWithKey);
         }
         countersWithKey.add(counter);
      }

      return counters;
   }

   /**
    * Retrieves utilization by type for a datastore or a VM
    *
    * @return UtilizationResult
    * @throws Exception
    */
   @type ("Datastore,VirtualMachine")
   public UtilizationResult<UtilizationStat> getSpaceUtilizationByType(
         ManagedObjectReference moRef) throws Exception {
      final UtilizationResult<UtilizationStat> result = new UtilizationResult<>();
      final PerformanceManager perfManager =
            _performanceManagerUtil.getPerformanceManager(moRef.getServerGuid());

      // Datastores reach retrieveGenericCountersData through retrieveCountersData, and VMs call it
      // directly, so they skip the VM binding model that retrieveCountersData would pick. For any
      // other type moCounterData stays null. isResourceConsumer is true only for a VM and decides
      // which summary entries are built at the end.
      PerfCounterGroupsData moCounterData = null;
      boolean isResourceConsumer = false;
      if (Constants.TYPE_DATASTORE.equals(moRef.getType())) {
         moCounterData = retrieveCountersData(moRef);
         isResourceConsumer = false;
      } else if (Constants.TYPE_VM.equals(moRef.getType())) {
         moCounterData = retrieveGenericCountersData(moRef);
         isResourceConsumer = true;
      }

      PerformanceCounterCollector counterCollector =
         new PerformanceCounterCollector(moCounterData, perfManager, _perfCounterCache);

      List<PerformanceCounter> availableCounters =
            counterCollector.getAvailableCountersSorted();

      // The counter provider is built from the full, unfiltered counter list, while the query spec
      // below is built only from the filtered disk counters.
      PerformanceCounterProvider counterProvider =
            new PerObjectPerformanceCounterProvider(availableCounters);

      // Keeps only disk.capacity and disk.used counters whose instance is a file-type instance or
      // the total instance.
      availableCounters = filterAvailableCounters(availableCounters, DISK_USAGE_TYPE);
      final PerformanceInfoQuerySpec perfQuerySpec =
            getSpaceUtilizationQuerySpec(availableCounters);
      PerformanceStatsCollector statsCollector =
            new PerformanceStatsCollector(moRef, perfManager,
                  perfQuerySpec, counterProvider);
      List<PerformanceCounterStats> counterStats = new ArrayList<>();
      boolean isRestrictedByAdministrator = false;
      // Only RestrictedByAdministrator is caught; it turns into an error code on a result with no
      // data. Any other exception from the collector propagates to the caller.
      try {
         counterStats = statsCollector.getStats();
      } catch (RestrictedByAdministrator e) {
         _logger.error("Failed to retrieve performance counter stats", e);
         isRestrictedByAdministrator = true;
      }

      if (isRestrictedByAdministrator) {
         result.errorCode = QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
         return result;
      }

      // A datastore gets FREE and CAPACITY entries but no summed total. A VM gets only file-type
      // and OTHER entries plus a TOTAL_USED_KEY entry that sums its file-type sizes.
      result.data = getSpaceUtilizationStats(counterStats, !isResourceConsumer, !isResourceConsumer,
         isResourceConsumer);

      return result;
   }

   /**
    * Retrieves utilization by datastores for a VM
    *
    * @return UtilizationResult
    * @throws Exception
    */
   @type ("VirtualMachine")
   public UtilizationResult<UtilizationStat> getSpaceUtilizationByDatastore(
         ManagedObjectReference moRef) throws Exception {

      final UtilizationResult<UtilizationStat> result = new UtilizationResult<>();

      // Finds the datastores whose "vm" relation equals this VM; the map goes from datastore
      // reference to name.
      final Map<ManagedObjectReference, String> relatedDatastoresNames =
            retrieveRelatedDatastoresData(moRef);
      // A VM with no related datastores returns a result with neither data nor an error code.
      if (relatedDatastoresNames.isEmpty()) {
         return result;
      }

      final ManagedObjectReference[] datastores =
            relatedDatastoresNames.keySet().toArray(new ManagedObjectReference[0]);

      Collection<PerformanceCounterStats> counterStats = Collections.emptyList();
      boolean isRestrictedByAdministrator = false;
      try {
         // For a VM, retrieveUtilizationStats queries only disk.used with the VM's instance id,
         // across all of these datastores at once.
         counterStats = retrieveUtilizationStats(moRef, datastores);
      } catch (RestrictedByAdministrator e) {
         _logger.error("Failed to retrieve performance counter stats", e);
         isRestrictedByAdministrator = true;
      }

      if (isRestrictedByAdministrator) {
         result.errorCode = QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
         return result;
      }

      // Pairs each datastore with the last disk.used sample for this VM's instance; the pairs are
      // then sorted in place and the top 5 are kept.
      final List<Entry<ManagedObjectReference, Float>> datastoresUtilization =
         filterDiskCountersForVm(counterStats, getVmInstanceId(moRef));
      final ManagedObjectReference[] topDatastoresByUsage =
            getTopEntitiesByUtilization(datastoresUtilization, TOP_5);

      // Maps each stat's datastore to its last sample, or 0 when there are no samples; if one
      // datastore had several stats, the later one would overwrite the earlier.
      final Map<ManagedObjectReference, Float> counterStatsMap = new HashMap<>();
      for (PerformanceCounterStats stat : counterStats) {
         float value = !(ArrayUtils.isEmpty(stat.statistics))
               ? stat.statistics[stat.statistics.length - 1].value
               : 0f;
         counterStatsMap.put(stat.entity, value);
      }
      final List<UtilizationStat> utilizationByDatastore =
         new ArrayList<>(topDatastoresByUsage.length);

      // The total sums only the top datastores listed, not every related datastore; ranked values
      // 10 and 4 give a TOTAL_USED_KEY entry of 14.
      Double totalUsedForAllDatastores = Double.valueOf(0d);

      for (ManagedObjectReference datastore : topDatastoresByUsage) {
         Float statForDatastore = counterStatsMap.get(datastore);
         totalUsedForAllDatastores += statForDatastore;
         // The datastore reference's toString() serves as the entry ID, and the datastore name
         // serves as the display label.
         utilizationByDatastore.add(createUtilizationStat(datastore.toString(),
                  relatedDatastoresNames.get(datastore), statForDatastore));
      }

      UtilizationStat totalUtilization =
         createUtilizationStat(TOTAL_USED_KEY, Float.valueOf(totalUsedForAllDatastores.floatValue()));
      // The total entry is always appended last, even when no datastore made the top list; the
      // total is then 0.
      utilizationByDatastore.add(totalUtilization);

      result.data = utilizationByDatastore;
      return result;
   }

   /**
    * Retrieve top total utilization by type for the datastores of a datacenter or a datastore cluster
    *
    * @param moRef datacenter or datastore cluster reference
    * @return UtilizationResult
    * @throws Exception
    */
   @type ("Datacenter,StoragePod")
   public UtilizationResult<UtilizationStatGroup> getTopSpaceUtilizationByType(
         ManagedObjectReference moRef) throws Exception {

      final UtilizationResult<UtilizationStatGroup> result = new UtilizationResult<>();

      final Map<ManagedObjectReference, String> relatedDatastoresNames =
            retrieveRelatedDatastoresData(moRef);
      if (relatedDatastoresNames.isEmpty()) {
         return result;
      }

      final ManagedObjectReference[] datastores =
            relatedDatastoresNames.keySet().toArray(new ManagedObjectReference[0]);

      Collection<PerformanceCounterStats> counterStats = Collections.emptyList();
      boolean isRestrictedByAdministrator = false;
      try {
         counterStats = retrieveUtilizationStats(moRef, datastores);
      } catch (RestrictedByAdministrator e) {
         _logger.error("Failed to retrieve performance counter stats", e);
         isRestrictedByAdministrator = true;
      }

      if (isRestrictedByAdministrator) {
         result.errorCode = QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
         return result;
      }

      // Datastores are ranked by their whole-datastore disk.used value (the TOTAL_USED instance)
      // and capped at 10.
      List<Entry<ManagedObjectReference, Float>> datastoresUtilization =
            filterDiskCounters(counterStats);
      ManagedObjectReference[] topDatastoresByUsage =
            getTopEntitiesByUtilization(datastoresUtilization, TOP_10);

      // Collects every returned stat (capacity, total and each file type) per datastore so each
      // top datastore can be broken down by type.
      final HashMultimap<ManagedObjectReference, PerformanceCounterStats> statsByDatastore =
         HashMultimap.create();

      for (PerformanceCounterStats stat : counterStats) {
         statsByDatastore.put(stat.entity, stat);
      }

      // LinkedListMultimap keeps keys in first-insertion order, so the type groups appear in the
      // order they are first met while the top datastores are walked from most used down.
      final Multimap<String, DataPoint> dataPointsByType = LinkedListMultimap.create();
      for (ManagedObjectReference datastore : topDatastoresByUsage) {
         final Collection<PerformanceCounterStats> statsForDatastore =
               statsByDatastore.get(datastore);
         // Each datastore contributes its positive file-type entries, an OTHER entry if the
         // remainder is positive, and always a FREE entry; CAPACITY and the summed total are left
         // out.
         final List<UtilizationStat> spaceUtilizationStats =
               getSpaceUtilizationStats(statsForDatastore, true, false, false);
         for (UtilizationStat statForDatastore : spaceUtilizationStats) {
            DataPoint dataPoint = new DataPoint();
            dataPoint.name = relatedDatastoresNames.get(datastore);
            // Values are treated as KB and shown in GB; the point is labelled with the datastore
            // name, and the series is chosen by the stat's type ID.
            dataPoint.y = kbToGb(statForDatastore.y);
            dataPointsByType.put(statForDatastore.ID, dataPoint);
         }
      }

      final List<UtilizationStatGroup> utilizationByType = new ArrayList<>();
      // Builds one group per type with a localized name. A datastore whose file-type value was
      // zero or missing adds no point to that type's group.
      for (Entry<String, Collection<DataPoint>> entry : dataPointsByType.asMap().entrySet()) {
         final UtilizationStatGroup utilization = new UtilizationStatGroup();
         String fileTypeId = entry.getKey();
         utilization.ID = fileTypeId;
         utilization.name = getString(fileTypeId);
         utilization.data = entry.getValue();
         utilizationByType.add(utilization);
      }

      result.data = utilizationByType;
      return result;
   }

   /**
    * Retrieves utilization by VM for a datastore
    *
    * @return UtilizationResult
    * @throws Exception
    */
   @type ("Datastore")
   public UtilizationResult<UtilizationStat> getSpaceUtilizationByVm(
         ManagedObjectReference moRef) throws Exception {
      final UtilizationResult<UtilizationStat> result = new UtilizationResult<>();

      final PerformanceManager perfManager =
            _performanceManagerUtil.getPerformanceManager(moRef.getServerGuid());

      // Counters are listed from a generic model built directly from the datastore reference, with
      // no name lookup.
      final PerfCounterGroupsData moCounterData =
            new GenericMoPerfCounterGroupsData(moRef, StringUtils.EMPTY);

      PerformanceCounterCollector counterCollector =
            new PerformanceCounterCollector(moCounterData, perfManager, _perfCounterCache);
      List<PerformanceCounter> availableCounters = counterCollector.getAvailableCountersSorted();

      PerformanceCounterProvider counterProvider =
            new PerObjectPerformanceCounterProvider(availableCounters);

      // Removing the file-type and total instances leaves the disk.used instances that name VMs.
      // This step reads metricId.instance without a null check.
      availableCounters = filterPerVmCounters(availableCounters);
      availableCounters = filterSpaceUsedCounters(availableCounters);

      List<ManagedObjectReference> vmReferences = new ArrayList<>(availableCounters.size());

      // Each remaining instance becomes a VM reference on the datastore's server; for example
      // instance "42" becomes "vm-42". getVmReference rejects an empty instance, but the previous
      // filter has already removed the total instance.
      for (PerformanceCounter counter : availableCounters) {
         vmReferences.add(getVmReference(counter.metricId.instance, moRef.getServerGuid()));
      }
      // VMs that the name query does not return are absent from this map and are filtered out of
      // the counters in the next steps.
      final Map<ManagedObjectReference, String> objectNames = retrieveNameData(vmReferences);

      List<String> availableVmInstances = new ArrayList<>(objectNames.size());
      for (ManagedObjectReference vm : objectNames.keySet()) {
         availableVmInstances.add(getVmInstanceId(vm));
      }

      // Keeps disk.used and disk.capacity counters only for instances of VMs that resolved to a
      // name.
      availableCounters = filterAvailableCounters(availableCounters, availableVmInstances);
      final PerformanceInfoQuerySpec perfQuerySpec =
            getSpaceUtilizationQuerySpec(availableCounters);

      PerformanceStatsCollector statsCollector =
            new PerformanceStatsCollector(moRef, perfManager, perfQuerySpec, counterProvider);
      List<PerformanceCounterStats> counterStats = Collections.emptyList();
      boolean isRestrictedByAdministrator = false;
      try {
         counterStats = statsCollector.getStats();
      } catch (RestrictedByAdministrator e) {
         _logger.error("Failed to retrieve performance counter stats", e);
         isRestrictedByAdministrator = true;
      }

      if (isRestrictedByAdministrator) {
         result.errorCode = QueryStatsError.RESTRICTED_BY_ADMINISTRATOR;
         return result;
      }

      // Maps each VM reference to its last disk.used sample; the entry list is copied into an
      // ArrayList because the ranking step sorts it in place.
      Map<ManagedObjectReference, Float> vmsSpaceUtilization = filterDiskCountersForVms(counterStats);
      ManagedObjectReference[] topVmsByUsage =
         getTopEntitiesByUtilization(new ArrayList<>(vmsSpaceUtilization.entrySet()), TOP_5);

      List<UtilizationStat> utilizationResult = new ArrayList<>();

      Double totalUsedForTopVms = Double.valueOf(0d);
      for (ManagedObjectReference mor : topVmsByUsage) {
         // Only VMs with a resolved name produce an entry; each entry's value also adds to the
         // total.
         if (objectNames.containsKey(mor)) {
            Float utilizationValue = vmsSpaceUtilization.get(mor);
            totalUsedForTopVms += utilizationValue;
            UtilizationStat stat = createUtilizationStat(mor.toString(), objectNames.get(mor), utilizationValue);
            utilizationResult.add(stat);
         }
      }

      // Unlike getSpaceUtilizationByDatastore, this method appends the total only when at least
      // one VM entry exists, so an empty ranking yields an empty list.
      if (!utilizationResult.isEmpty()) {
         UtilizationStat totalUtilization =
            createUtilizationStat(TOTAL_USED_KEY, Float.valueOf(totalUsedForTopVms.floatValue()));
         utilizationResult.add(totalUtilization);
      }

      result.data = utilizationResult;
      return result;
   }

   /**
    * Returns (datastore, value) pairs for whole-datastore disk.used stats; the value is the last
    * sample, so samples [100, 120] give 120, and no samples give 0.
    */
   private static List<Entry<ManagedObjectReference, Float>> filterDiskCounters(
      Collection<PerformanceCounterStats> counterStats) {
      List<Entry<ManagedObjectReference, Float>> datastoresUtilization = new ArrayList<>();
      for (PerformanceCounterStats stat : counterStats) {
         if (GROUP_ID_DISK.equals(stat.performanceCounter.groupId)
               && COUNTER_ID_USED.equals(stat.performanceCounter.nameKey)
               && TOTAL_USED.equals(stat.performanceCounter.metricId.instance)) {
            Float value = !(ArrayUtils.isEmpty(stat.statistics))
                  ? stat.statistics[stat.statistics.length - 1].value
                  : 0f;
            datastoresUtilization
               .add(new AbstractMap.SimpleEntry<>(stat.entity, value));
         }
      }
      return datastoresUtilization;
   }

   /**
    * Same selection as filterDiskCounters, but the instance must equal the given VM id; each pair
    * holds the datastore the stat was collected on and that VM's usage there.
    */
   private static List<Entry<ManagedObjectReference, Float>> filterDiskCountersForVm(
         Collection<PerformanceCounterStats> counterStats, String instanceId) {
      List<Entry<ManagedObjectReference, Float>> datastoresUtilization = new ArrayList<>();
      for (PerformanceCounterStats stat : counterStats) {
         if (GROUP_ID_DISK.equals(stat.performanceCounter.groupId)
               && COUNTER_ID_USED.equals(stat.performanceCounter.nameKey)
               && instanceId.equals(stat.performanceCounter.metricId.instance)) {
            Float value = !(ArrayUtils.isEmpty(stat.statistics))
               ? stat.statistics[stat.statistics.length - 1].value
               : 0f;
            datastoresUtilization.add(new AbstractMap.SimpleEntry<>(stat.entity, value));
         }
      }
      return datastoresUtilization;
   }

   /**
    * Any disk.used instance outside DISK_USAGE_TYPE is read as a VM id and rebuilt into a VM
    * reference on the stat entity's server. If two stats map to the same VM, the last one
    * processed wins.
    */
   private static Map<ManagedObjectReference, Float> filterDiskCountersForVms(
         Collection<PerformanceCounterStats> counterStats) {
      Map<ManagedObjectReference, Float> vmsUtilization = new HashMap<>();
      for (PerformanceCounterStats stat : counterStats) {
         if (GROUP_ID_DISK.equals(stat.performanceCounter.groupId)
               && COUNTER_ID_USED.equals(stat.performanceCounter.nameKey)
               && !DISK_USAGE_TYPE.contains(stat.performanceCounter.metricId.instance)) {
            Float value = !(ArrayUtils.isEmpty(stat.statistics))
                  ? stat.statistics[stat.statistics.length - 1].value
                  : 0f;
            ManagedObjectReference vm = getVmReference(stat.performanceCounter.metricId.instance,
                  stat.entity.getServerGuid());
            vmsUtilization.put(vm, value);
         }
      }
      return vmsUtilization;
   }

   /**
    * Keeps disk.capacity and disk.used counters whose instance is in metricIds; counters without a
    * metricId are dropped rather than dereferenced.
    */
   private static List<PerformanceCounter> filterAvailableCounters(List<PerformanceCounter> availableCounters,
         Collection<String> metricIds) {
      List<PerformanceCounter> filteredCounters = new ArrayList<>();
      for (PerformanceCounter counter : availableCounters) {
         if (GROUP_ID_DISK.equals(counter.groupId)
               && SPACE_UTILIZATION_COUNTERS.contains(counter.nameKey)
               && counter.metricId != null
               && metricIds.contains(counter.metricId.instance)) {
            filteredCounters.add(counter);
         }
      }
      return filteredCounters;
   }

   /**
    * The inverse of the DISK_USAGE_TYPE check: keeps counters whose instance is neither a file
    * type nor the total instance, whatever their group or name.
    */
   private static List<PerformanceCounter> filterPerVmCounters(List<PerformanceCounter> availableCounters) {
      List<PerformanceCounter> filteredCounters = new ArrayList<>();

      for (PerformanceCounter counter : availableCounters) {
         if (!DISK_USAGE_TYPE.contains(counter.metricId.instance)) {
            filteredCounters.add(counter);
         }
      }
      return filteredCounters;
   }

   /**
    * Keeps only disk.used counters, whatever their instance.
    */
   private static List<PerformanceCounter> filterSpaceUsedCounters(List<PerformanceCounter> availableCounters) {
      List<PerformanceCounter> filteredCounters = new ArrayList<>();

      for (PerformanceCounter counter : availableCounters) {
         if (GROUP_ID_DISK.equals(counter.groupId)
               && COUNTER_ID_USED.equals(counter.nameKey)) {
            filteredCounters.add(counter);
         }
      }
      return filteredCounters;
   }

   /**
    * Sorts the caller's list in place in descending order, so the list must be mutable. It then
    * returns the keys of the first min(top, size) entries; for example 3 entries with top 5 give 3
    * references, and an empty list gives an empty array.
    */
   private static ManagedObjectReference[] getTopEntitiesByUtilization(
         List<Entry<ManagedObjectReference, Float>> entitiesUtilization, int top) {
      Collections.sort(entitiesUtilization, UTILIZATION_COMPARATOR);

      int topCount = Ints.min(top, entitiesUtilization.size());
      ManagedObjectReference[] topEntities = new ManagedObjectReference[topCount];
      for (int index = 0; index < topCount; index++) {
         topEntities[index] = entitiesUtilization.get(index).getKey();
      }

      return topEntities;
   }

   /**
    * Works from the server's cached CounterInfo list rather than a per-object collector, so it can
    * build metrics for datastores found only through a relation query.
    */
   private Collection<PerformanceCounterStats> retrieveUtilizationStats(ManagedObjectReference moRef,
         ManagedObjectReference[] datastores) throws Exception {
      final PerformanceManager perfManager =
         _performanceManagerUtil.getPerformanceManager(moRef.getServerGuid());
      Collection<CounterInfo> counters = _perfCounterCache.getCountersForServer(perfManager);

      Map<Integer, CounterInfo> filteredCountersMap = new HashMap<>(2);
      int diskCapacityCounterId = 0;
      // 0 marks a counter as not found; if several CounterInfos match, the last one seen wins.
      int diskUsageCounterId = 0;

      for (CounterInfo counterInfo : counters) {
         if (GROUP_ID_DISK.equals(counterInfo.groupInfo.key)
               && COUNTER_ID_CAPACITY.equals(counterInfo.nameInfo.key)) {
            diskCapacityCounterId = counterInfo.key;
            filteredCountersMap.put(counterInfo.key, counterInfo);
         } else if (GROUP_ID_DISK.equals(counterInfo.groupInfo.key)
               && COUNTER_ID_USED.equals(counterInfo.nameInfo.key)) {
            filteredCountersMap.put(counterInfo.key, counterInfo);
            diskUsageCounterId = counterInfo.key;
         }
      }

      // Both disk.capacity and disk.used must exist on the server; otherwise nothing is queried
      // and an empty collection is returned.
      if (diskCapacityCounterId != 0 && diskUsageCounterId != 0) {
         PerformanceManager.MetricId[] metricIds =
            createMetricIds(moRef, diskCapacityCounterId, diskUsageCounterId);
         // Builds PerformanceCounter objects for the raw-data feed interval from the metric ids
         // and the two matched CounterInfos.
         List<PerformanceCounter> availableCounters = PerformanceCounterUtil.createCounters(
               metricIds,
               filteredCountersMap,
               PerformanceMetricTimeIntervals.RAW_DATA_FEED);
         // The instance whitelist matches what createMetricIds produced: the VM's own id for a VM,
         // and the total and file-type instances otherwise.
         final Collection<String> metricIdsToQuery = Constants.TYPE_VM.equals(moRef.getType()) ?
               ImmutableList.of(getVmInstanceId(moRef)) : DISK_USAGE_TYPE;
         availableCounters = filterAvailableCounters(availableCounters, metricIdsToQuery);

         PerformanceInfoQuerySpec perfQuerySpec = getSpaceUtilizationQuerySpec(availableCounters);
         PerformanceCounterProvider counterProvider =
            new PerObjectPerformanceCounterProvider(availableCounters);

         // One PerformanceStats query covers every datastore in the array, and the returned stats
         // carry the datastore each one came from as their entity.
         PerformanceStats stats = new PerformanceStats(
               Arrays.asList(datastores), perfQuerySpec, perfManager, null, counterProvider);
         return stats.getStats();
      } else {
         // In case there is no disk.used and disk.capacity counters
         return Collections.emptyList();
      }
   }

   /**
    * Only datacenters, datastore clusters and VMs are accepted; any other type throws
    * IllegalArgumentException. A VM gets one disk.used metric for its own instance. The other
    * types get six metrics: total capacity, total used and the four file-type used values.
    */
   private static PerformanceManager.MetricId[] createMetricIds(ManagedObjectReference moRef,
         int diskCapacityCounterId, int diskUsageCounterId) {
      Preconditions.checkArgument(
         ImmutableList.of(
            Constants.TYPE_DATACENTER,
            Constants.TYPE_STORAGE_POD,
            Constants.TYPE_VM
         ).contains(moRef.getType()), String.format("Unsupported type: %s", moRef.getType())
      );

      if (Constants.TYPE_VM.equals(moRef.getType())) {
         return new PerformanceManager.MetricId[]{
            new PerformanceManager.MetricId(diskUsageCounterId, getVmInstanceId(moRef)), // disk.used
         };
      } else {
         return new PerformanceManager.MetricId[]{
            new PerformanceManager.MetricId(diskCapacityCounterId, TOTAL_USED), // disk.capacity
            new PerformanceManager.MetricId(diskUsageCounterId, TOTAL_USED), // disk.used
            new PerformanceManager.MetricId(diskUsageCounterId, DELTAFILE), // disk.used.deltafile
            new PerformanceManager.MetricId(diskUsageCounterId, DISKFILE), // disk.used.diskfile
            new PerformanceManager.MetricId(diskUsageCounterId, SWAPFILE), // disk.used.swapfile
            new PerformanceManager.MetricId(diskUsageCounterId, OTHERFILE), // disk.used.otherfile
         };
      }
   }

   /**
    * Retrieves the names of the datastores related to the entity
    *
    * @param entity datacenter, datastore cluster or VM
    *
    * @return Map of datastore references to datastore names
    */
   private Map<ManagedObjectReference, String> retrieveRelatedDatastoresData(
         ManagedObjectReference entity) {
      // Accepts the same three types as createMetricIds and throws IllegalArgumentException for
      // any other.
      Preconditions.checkArgument(
         ImmutableList.of(
            Constants.TYPE_DATACENTER,
            Constants.TYPE_STORAGE_POD,
            Constants.TYPE_VM
         ).contains(entity.getType()), String.format("Unsupported type: %s", entity.getType())
      );

      String opId = ManagedObjectUtil.morefToString(entity) + ".relatedDatastoresData";
      String entityType = entity.getType();
      // The relation property on Datastore that is compared with the entity: "dc" for a
      // datacenter, "parentStoragePod" for a datastore cluster, "vm" for a VM.
      String relation = StringUtils.EMPTY;
      if (Constants.TYPE_DATACENTER.equals(entityType)) {
         relation = "dc";
      } else if (Constants.TYPE_STORAGE_POD.equals(entityType)) {
         relation = "parentStoragePod";
      } else if (Constants.TYPE_VM.equals(entityType)) {
         relation = "vm";
      }
      // Selects each matching datastore's name and reference, and tags the query with an opId
      // built from the entity.
      ResultSet resultSet = _queryService.select("name", "@modelKey")
            .from(Constants.TYPE_DATASTORE)
            .where(relation, ComparisonOperator.EQUAL, entity)
            .opId(opId)
            .fetch();
      List<ResourceItem> resourceItems = resultSet.getItems();
      Map<ManagedObjectReference, String> objectNames = new HashMap<>(resourceItems.size());

      for (ResourceItem item : resourceItems) {
         // Keys are the datastore references; if the same reference came back twice, the later
         // name would replace the earlier.
         objectNames.put((ManagedObjectReference) item.get("@modelKey"),
                         (String) item.get("name"));
      }

      return objectNames;
   }

   /**
    * Looks up names for the given VM references with one IN query; references the query does not
    * return are absent from the map. No opId is set on this query.
    */
   private Map<ManagedObjectReference, String> retrieveNameData(
         Collection<ManagedObjectReference> vms) {
      ResultSet resultSet = _queryService.select("name", "@modelKey")
            .from(Constants.TYPE_VM)
            .where("@modelKey", ComparisonOperator.IN, vms)
            .fetch();
      List<ResourceItem> resourceItems = resultSet.getItems();
      Map<ManagedObjectReference, String> objectNames = new HashMap<>(resourceItems.size());

      for (ResourceItem item : resourceItems) {
         objectNames.put((ManagedObjectReference) item.get("@modelKey"),
                         (String) item.get("name"));
      }

      return objectNames;
   }

   /**
    * Retrieves data from backend with help of QueryBindingService
    *
    * @param entity
    *
    * @return PerfCounterGroupsData of the entity
    */
   private PerfCounterGroupsData retrieveCountersData(ManagedObjectReference entity) {
      String opId = ManagedObjectUtil.morefToString(entity) + ".performanceCountersData";

      // Any type other than host or VM falls back to the generic name-plus-reference model.
      if (!Constants.TYPE_HOST.equals(entity.getType())
            && !Constants.TYPE_VM.equals(entity.getType())) {
         return retrieveGenericCountersData(entity);
      }

      final Class<? extends PerfCounterGroupsData> modelType =
            Constants.TYPE_HOST.equals(entity.getType())
            ? HostPerfCounterGroupsData.class
            : VmPerfCounterGroupsData.class;

      // Hosts use HostPerfCounterGroupsData and VMs use VmPerfCounterGroupsData, both fetched
      // through the binding service with this opId.
      return _queryBindingService
            .prepare(modelType)
            .opId(opId)
            .fetch(entity);
   }

   /**
    * Wraps the entity's name and reference in a GenericMoPerfCounterGroupsData that the counter
    * collector can consume.
    */
   private PerfCounterGroupsData retrieveGenericCountersData(ManagedObjectReference entity) {
      String opId = ManagedObjectUtil.morefToString(entity) + ".performanceCountersData";

      ResultSet resultSet = _queryService.select("name", "@modelKey")
              .from(entity.getType())
              .where("@modelKey", ComparisonOperator.EQUAL, entity)
              .opId(opId)
              .fetch();

      // Takes the first item only; if the query returns no item, List.get(0) throws
      // IndexOutOfBoundsException.
      ResourceItem resourceItem = resultSet.getItems().get(0);
      String name = (String) resourceItem.get("name");
      ManagedObjectReference object = (ManagedObjectReference) resourceItem.get("@modelKey");

      return new GenericMoPerfCounterGroupsData(object, name);
   }

   /**
    * Requests every counter's metric id in list order, along with the related device ids that are
    * non-null. Raw-data-feed interval and CSV format are fixed for all space-utilization queries.
    */
   private static PerformanceInfoQuerySpec getSpaceUtilizationQuerySpec(
         List<PerformanceCounter> availableCounters) {

      final List<PerformanceManager.MetricId> metricsToRetrieve = new ArrayList<>();
      final List<String> deviceIds = new ArrayList<>();
      for (PerformanceCounter counter : availableCounters) {
         metricsToRetrieve.add(counter.metricId);
         if (counter.relatedDeviceId != null) {
            deviceIds.add(counter.relatedDeviceId);
         }
      }

      final PerformanceInfoQuerySpec perfQuerySpec = new PerformanceInfoQuerySpec();
      perfQuerySpec.interval = PerformanceMetricTimeIntervals.RAW_DATA_FEED;
      perfQuerySpec.metricIds = metricsToRetrieve.toArray(new PerformanceManager.MetricId[0]);
      perfQuerySpec.relatedDeviceIds = deviceIds;

      perfQuerySpec.availableCounters = availableCounters;
      perfQuerySpec.format = PerformanceManager.Format.csv;
      return perfQuerySpec;
   }

   /**
    * Reduces one object's stats to chart entries using each counter's last sample. Example with
    * capacity 1000, total used 600, DISKFILE 400 and SWAPFILE 50 gives DISKFILE 400, SWAPFILE 50
    * and OTHER 150 (600 - 450). The flags add FREE 400, CAPACITY 1000 and a TOTAL_USED_KEY entry
    * of 450, in that order. That total sums file types, not the total instance.
    */
   private static List<UtilizationStat> getSpaceUtilizationStats(
         Collection<PerformanceCounterStats> counterStats, boolean includeFree,
         boolean includeCapacity, boolean includeTotalUsed) {
      List<UtilizationStat> stats = new ArrayList<>();

      float totalCapacity = 0f;
      float totalUsed = 0f;
      float totalFilesSize = 0f;

      for (PerformanceCounterStats counterStat : counterStats) {
         final PerformanceMetricStatValue[] statsValue = counterStat.statistics;
         PerformanceMetricStatValue lastStat = !(ArrayUtils.isEmpty(statsValue))
            ? statsValue[statsValue.length - 1]
            : null;
         Float value = lastStat != null
            ? Float.valueOf(lastStat.value)
            : null;
         PerformanceCounter counter = counterStat.performanceCounter;
         String counterNameKey = counter.nameKey;
         if (COUNTER_ID_CAPACITY.equals(counterNameKey)) {
            // A capacity or total counter with no samples counts as 0.
            totalCapacity = value != null ? value.floatValue() : 0f;
         } else if (COUNTER_ID_USED.equals(counterNameKey)) {
            String instanceId = counter.metricId.instance;
            switch (instanceId) {
               case DELTAFILE:
               case DISKFILE:
               case OTHERFILE:
               case SWAPFILE:
                  // File types that are zero or have no samples produce no entry and add nothing
                  // to totalFilesSize.
                  if (value != null && value > 0f) {
                     totalFilesSize += value;
                     stats.add(createUtilizationStat(instanceId, value));
                  }
                  break;
               case TOTAL_USED:
                  totalUsed = value != null ? value.floatValue() : 0f;
                  break;
               // disk.used instances outside the file types and the total instance, such as VM
               // ids, are ignored here.
               default:
                  // skip
                  break;
            }
         }
      }

      // OTHER is whatever total usage the listed file types do not account for; it is added only
      // when positive.
      float otherFilesSize = totalUsed - totalFilesSize;
      if (otherFilesSize > 0f) {
         stats.add(createUtilizationStat(OTHER, Float.valueOf(otherFilesSize)));
      }

      if (includeFree) {
         // FREE is added whenever requested, even when it is zero or negative.
         stats.add(createUtilizationStat(FREE, Float.valueOf(totalCapacity - totalUsed)));
      }

      if (includeCapacity) {
         stats.add(createUtilizationStat(CAPACITY, Float.valueOf(totalCapacity)));
      }

      if (includeTotalUsed) {
         stats.add(createUtilizationStat(TOTAL_USED_KEY, Float.valueOf(totalFilesSize)));
      }

      return stats;
   }

   /**
    * Uses the ID itself as the resource key for the display label.
    */
   private static UtilizationStat createUtilizationStat(String ID, Float value) {
      return createUtilizationStat(ID, getString(ID), value);
   }

   /**
    * The value is truncated to a long and formatted with base 1024, then combined with the label
    * through the "file.type.format" pattern. y keeps the unrounded value; a null value is
    * formatted as 0 and stored as null.
    */
   private static UtilizationStat createUtilizationStat(String ID, String name, Float value) {
      String formattedStorage = FormatUtil.getStorageFormatted(
            value != null ? value.longValue() : 0L, 1024L, -1L);

      UtilizationStat utilizationStat = new UtilizationStat();
      utilizationStat.name =
         getString("file.type.format", name, formattedStorage);
      utilizationStat.ID = ID;
      utilizationStat.y = value;

      return utilizationStat;
   }

   /**
    * Looks the key up in the AdvPerfCharts bundle with this class's class loader and fills the
    * parameters into the pattern.
    */
   private static String getString(String key, String... parameters) {
      return ResourceUtil.getString(
            RESOURCE_BUNDLE_NAME,
            key,
            parameters,
            PerformanceCountersPropertyProvider.class.getClassLoader());
   }

   /**
    * Strips the "vm-" prefix length from the moref value, so "vm-123" gives "123"; any non-VM
    * reference throws IllegalArgumentException.
    */
   private static String getVmInstanceId(ManagedObjectReference moRef) {
      Preconditions.checkArgument(
         Constants.TYPE_VM.equals(moRef.getType()), String.format(
            "Unsupported type: %s", moRef.getType())
      );

      return moRef.getValue().substring(VM_VALUE_PREFIX_LENGTH);
   }

   /**
    * A null or empty id throws IllegalArgumentException; "123" becomes a Constants.TYPE_VM
    * reference with value "vm-123" on the given server.
    */
   private static ManagedObjectReference getVmReference(String vmId, String serverGuid) {
      Preconditions.checkArgument(StringUtils.isNotEmpty(vmId));
      String value = VM_VALUE_PREFIX + vmId;
      return new ManagedObjectReference(Constants.TYPE_VM, value, serverGuid);
   }

   /**
    * Divides by 1048576, so 5242880 KB becomes 5.0 GB.
    */
   private static Float kbToGb(Float kb) {
      return kb / KB_IN_GB;
   }

   /**
    * Only counters in the rescpu group are hidden; counters from every other group are shown.
    */
   private boolean isMeaningfulForUser(PerformanceCounter counter) {
      return !GROUP_ID_RESCPU.equals(counter.groupId);
   }
}

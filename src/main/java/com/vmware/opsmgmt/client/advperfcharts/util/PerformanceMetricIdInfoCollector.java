package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.PerformanceMetricTimeIntervals;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.PerformanceManager.CounterInfo;
import com.vmware.vim.binding.vim.PerformanceManager.MetricId;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.FileSystemVolume;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.PlugStoreTopology.Path;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vim.host.VvolVolume;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QueryUtil;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.i18n.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * PerformanceMetricIdInfo collector class.
 *
 */
public class PerformanceMetricIdInfoCollector {
   
   private static final Log _logger = LogFactory.getLog(PerformanceMetricIdInfoCollector.class);
   
   private final String GROUP_KEY_SYS =  "sys";
   private final String NAME_KEY_UPTIME =  "uptime";
   private final String STATS_UNIT_KEY_DAYS =  "days";
   private final String GROUP_KEY_DATASTORE =  "datastore";
   private final String GROUP_KEY_DISK =  "disk";
   private final String GROUP_KEY_STORAGE_PATH =  "storagePath";
   private final String HOST_RELATION =  "host";
   private final String STORAGE_DEVICE_INFO_SCSI_LUN =  "storageDeviceInfo.scsiLun";
   private final String STORAGE_DEVICE_INFO_TOPOLOGY_PATH =  "storageDeviceInfo.plugStoreTopology.path";
   private final String FILE_SYSTEM_MOUNT_INFO =  "fileSystemMountInfo";
   private static final String HOST_STORAGE_MOUNT_INFO =  "fileSystemVolumeInfo.mountInfo";
   private final String NAME_PROPERTY =  "name";
   /**
    * Upper-case %S conversions, so the adapter name is rendered in capitals.
    */
   private static final String STORAGE_PATH_FORMAT =  "%S:C%S:T%S:L%S";
   
   private static final String RESOURCE_BUNDLE_NAME = "AdvPerfCharts";
   private static final String STATS_UNIT_NAME_PREFIX = "statsunit.name.";
   private static final String STATS_UNIT_DESC_PREFIX = "statsunit.description.";
   private static final String SECONDARY_NAME_FORMAT = "vm.ft.secondary.format";
   
   public PerformanceMetricIdInfoCollector(
			ManagedObjectReference moRef, 
			PerformanceManager perfMgr, DataService ds,
			MetricId[] ids, PerformanceMetricTimeIntervals intervalName,
         Map<String, Object> countersData) {
      // Runs first so that _isSecondaryFtVm is already set when createPerformanceCounter copies it
      // into each counter below.
      this(moRef, ds, countersData);
      int[] counterIds = new int[ids.length];

      for (int i = 0; i < ids.length; i++) {
         counterIds[i] = ids[i].counterId;
      }

      _logger.debug("Calling PerformanceManager.queryCounter(" + Arrays.toString(counterIds) + ")");
      // A null answer counts as no counters, so the collector then holds none.
      CounterInfo[] cInfos = ArrayUtils.nullToEmpty(perfMgr.queryCounter(counterIds), CounterInfo[].class);

      // Pairs each CounterInfo with ids[i] by position, so the queryCounter result must line up
      // one-to-one and in order with ids.
      for (int i = 0; i < cInfos.length; i++) {
         PerformanceCounter pc = createPerformanceCounter(cInfos[i],
               ids[i], intervalName);
         _counters.add(pc);
      }
   }
   
   /**
    * Constructor method for PerformanceMetricIdInfoCollector.
    *  
    * @param perfMgr
    * @param ds
    * @param id
    * @param reference
    */
   public PerformanceMetricIdInfoCollector(
			PerformanceManager perfMgr, DataService ds,
			int id, ManagedObjectReference reference) {
      _logger.debug("Calling PerformanceManager.queryCounter([" + id + "])");
      CounterInfo cInfo = perfMgr.queryCounter(new int[] { id })[0];
      // This constructor does not chain to the private one, so _moRef, _dataService and
      // _countersData stay null and the FT flag stays false. A null metricId keeps
      // createPerformanceCounter from resolving a name, which is why the name is set here instead.
      PerformanceCounter pc = createPerformanceCounter(cInfo, null, null);
      String instanceName;
      try {
    	  // Any failure to read the entity name falls back to the raw managed object id.
    	  instanceName = (String) QueryUtil.getProperty(ds, reference, NAME_PROPERTY);
      } catch (Exception e) {
    	  instanceName = reference.getValue();
      }

      pc.relatedDeviceId = instanceName;
      pc.relatedDeviceName = instanceName;
      _counters.add(pc);
   }
   
   /**
    * Constructor method for PerformanceMetricIdInfoCollector.
    *  
    * @param moRef
    * @param ds
    * @param countersData
    */
   private PerformanceMetricIdInfoCollector(ManagedObjectReference moRef, DataService ds,
         Map<String, Object> countersData) {
      _moRef = moRef;
      _dataService = ds;
      _countersData = countersData;
      // Only VMs are checked for fault tolerance; every other type keeps the secondary flag false.
      if (Constants.TYPE_VM.equals(moRef.getType())) {
         FaultToleranceInfoCollector collector = new FaultToleranceInfoCollector(
            ds, moRef);
         _isSecondaryFtVm = collector.isSecondaryVm();
      }
   }
   
   /** Performance Counters **/
   private final List<PerformanceCounter> _counters = new ArrayList<PerformanceCounter>();

   private ManagedObjectReference _moRef;
   private DataService _dataService;
   /**
    * Prefetched property values keyed by property path. Each lookup checks this map before
    * querying the data service.
    */
   Map<String, Object> _countersData;
   
   private boolean _isSecondaryFtVm = false;

   /** Lun info **/
   private ScsiLun[] _storageDeviceInfoScsiLun; // the collected object when
   // getLUNName() is first called.

   /** Storage Path info **/
   private PlugStoreTopology.Path[] _storageDeviceInfoTopologyPath; // the
   // collected object
   // when
   // getStoragePathName()
   // is first called.

   /** Volume info **/
   private FileSystemMountInfo[] _fileSystemMountInfoArr; // the collected
   // object when
   // getVolumeName() is
   // first called.

   /** Host MoRef **/
   // Host MoRef could be when moType is host OR host relation of VM.
   // Host MoRef will be used to get lun, scsi and volume property.
   private ManagedObjectReference _hostRef = null;

   /**
    * Gets a Host Managed Object Reference
    *
    */
   private ManagedObjectReference getHostRef() throws Exception {
      // Cached after the first successful lookup, so a VM's host relation is queried at most once
      // per collector.
      if (_hostRef != null) {
         return _hostRef;
      }

      if (Constants.TYPE_HOST.equals(_moRef.getType())) {
         _hostRef = _moRef;
         return _hostRef;
      } else if (Constants.TYPE_VM.equals(_moRef.getType()) && _hostRef == null) {
         _hostRef = (ManagedObjectReference) QueryUtil.getProperty(_dataService, _moRef, HOST_RELATION);
         return _hostRef;
      }
      return null;
   }

   /** Entity name **/
   private String _moName = null;

   /**
    * The list of performance counters collected based on a given managed
    * object.
    * 
    * @return list of performance counters
    */
   public List<PerformanceCounter> getPerformanceCounters() {
      return _counters;
   }

   /**
    * Creates a performance counter.
    */
   private PerformanceCounter createPerformanceCounter(
		   CounterInfo counterInfo, MetricId metricId, 
		   PerformanceMetricTimeIntervals intervalName) {
      PerformanceCounter pc = new PerformanceCounter();
      pc.interval = intervalName;
      pc.id = counterInfo.getKey();
      populateNameAndGroupInfo(pc, counterInfo);
      populateStatsUnitInfo(pc, counterInfo);
      pc.rollupType = counterInfo.getRollupType().name();
      pc.statsType = counterInfo.getStatsType().name();
      pc.metricId = metricId;
      pc.isForSecondaryFtVm = _isSecondaryFtVm;

      // Only counters with a MetricId have a device instance to resolve.
      if (metricId != null) {
         pc.relatedDeviceId = metricId.getInstance();

         // Any failure resolving a friendly name leaves the raw instance id as the display name.
         try {
            pc.relatedDeviceName = getInstanceName(pc);
         } catch (Exception e) {
            // Fall back to the raw device id.
            pc.relatedDeviceName = pc.relatedDeviceId;
         }
      }

      return pc;
   }

   /**
    * Populates the name and group of information for a counter.
    */
   private void populateNameAndGroupInfo(PerformanceCounter pc,
         CounterInfo cInfo) {
      // Populate the name info.
      ElementDescription nameInfo = cInfo.getNameInfo();
      pc.name = nameInfo.getLabel();
      pc.nameKey = nameInfo.getKey();
      pc.description = nameInfo.getSummary();

      // Populate the group info.
      ElementDescription groupInfo = cInfo.getGroupInfo();
      pc.groupId = groupInfo.getKey();
      pc.groupName = groupInfo.getLabel();
      pc.groupDescription = groupInfo.getSummary();

      // Sets whether to be a uptime.
      pc.isUptime = isUptimeCounter(pc);
   }

   /**
    * Gets a value that indicates whether or not the counter represents the
    * uptime of an entity. 
    *
    * @param pc The counter to evaluate.
    * @return A value that indicates whether or not the counter represents
    * an uptime.
    */
   private boolean isUptimeCounter(PerformanceCounter pc) {
	   // A counter is uptime only when both the group key is "sys" and the name key is "uptime".
	   return GROUP_KEY_SYS.equals(pc.groupId) && NAME_KEY_UPTIME.equals(pc.nameKey);
   }

   /**
    * Populates the stats unit info for a counter.
    */
   private void populateStatsUnitInfo(PerformanceCounter pc, CounterInfo cInfo) {
      ElementDescription unitInfo = cInfo.getUnitInfo();
      // For uptime, the unit reported by the server is replaced with the localized "days" key,
      // name and description.
      if (pc.isUptime) {
         // The unit for uptime must be days.
         pc.statsUnitKey = STATS_UNIT_KEY_DAYS; 
         pc.statsUnitName = ResourceUtil.getString(RESOURCE_BUNDLE_NAME,
               STATS_UNIT_NAME_PREFIX + STATS_UNIT_KEY_DAYS, this.getClass()
               .getClassLoader());
         pc.statsUnitDescription = ResourceUtil.getString(
               RESOURCE_BUNDLE_NAME, STATS_UNIT_DESC_PREFIX
               + STATS_UNIT_KEY_DAYS, this.getClass()
               .getClassLoader());
      } else {
         pc.statsUnitKey = unitInfo.getKey(); // "watt", "celsius" ...
         pc.statsUnitName = unitInfo.getLabel();
         pc.statsUnitDescription = unitInfo.getSummary();
      }
   }

   /**
    * Gets instance name based on the related Device Id of counter.
    * 
    * @param metric
    * The performance counter
    * @return The instance name
    */
   private String getInstanceName(PerformanceCounter metric) throws Exception {
      String instanceName = metric.relatedDeviceId;

      // An empty instance means the counter applies to the whole entity, so the entity name is
      // used. It comes from _countersData if present, otherwise it is queried once and cached in
      // _moName.
      if ("".equals(metric.relatedDeviceId)) { // the event counter has an empty
         // instance name.

         // use the name of MO as the instance
         if (_moName == null) {
         	if (_countersData.containsKey(NAME_PROPERTY)) {
            	_moName = (String) _countersData.get(NAME_PROPERTY);
         	} else {
            	_moName = (String) QueryUtil.getProperty(_dataService,
                        _moRef, NAME_PROPERTY);	
         	}	
         }

         instanceName = _moName;

      } else {

         // Device names are resolved only for hosts and VMs; for any other type, or any other
         // group, the raw instance id is kept.
         if (Constants.TYPE_HOST.equals(_moRef.getType())
               || Constants.TYPE_VM.equals(_moRef.getType())) {

            if (metric.groupId.equals(GROUP_KEY_DISK)) {
               instanceName = getLUNName(metric.relatedDeviceId);
            } else if (metric.groupId.equals(GROUP_KEY_STORAGE_PATH)) {
               instanceName = getStoragePathName(metric.relatedDeviceId);
            } else if (metric.groupId.equals(GROUP_KEY_DATASTORE)) {
               instanceName = getVolumeName(metric.relatedDeviceId);
            }
         }
      }

      // Falls back to the raw id when resolution produced null or empty, for example when
      // getLUNName finds no match.
      if (StringUtil.isNullOrEmpty(instanceName)) {
         instanceName = metric.relatedDeviceId;
      }

      // If it is a secondary FT VM let's append extra text to indicate that
      if (_isSecondaryFtVm) {
         instanceName = String.format(ResourceUtil.getString(
            RESOURCE_BUNDLE_NAME, SECONDARY_NAME_FORMAT, this.getClass()
            .getClassLoader()), instanceName);
      }

      return instanceName;
   }

   /**
    * Gets instance name based on volume id.
    * 
    * @param volumeId
    * Volume Id of the related host Id
    * @return The datastore name associated with volume id.
    */
   private String getVolumeName(String volumeId) throws Exception {

      // Loaded once per collector, preferring the prefetched mount info over a host query.
      if (_fileSystemMountInfoArr == null) {
    	  if (_countersData.containsKey(HOST_STORAGE_MOUNT_INFO)) {
    		  _fileSystemMountInfoArr = (FileSystemMountInfo[]) _countersData
           			.get(HOST_STORAGE_MOUNT_INFO);
    	  } else {
    		  _fileSystemMountInfoArr = (FileSystemMountInfo[]) QueryUtil
      			.getProperty(_dataService, getHostRef(),
      			FILE_SYSTEM_MOUNT_INFO);
    	  }
         
      }

      // Checks run in order for each mount: a VMFS UUID contained in the id, then a vVol container
      // id, then the last segment of the mount path. The first hit wins.
      for (FileSystemMountInfo fsInfo : _fileSystemMountInfoArr) {
         if (fsInfo.volume instanceof VmfsVolume) {
            VmfsVolume vmfsVolume = (VmfsVolume) fsInfo.volume;
            if (volumeId.indexOf(vmfsVolume.getUuid()) > -1) {
               return vmfsVolume.getName();
            }
         }

         if (fsInfo.volume instanceof VvolVolume) {
            VvolVolume vVolume = (VvolVolume) fsInfo.volume;
            // Compare the ids with dashes removed.
            String scId = vVolume.scId.replace("-", "");
            // Dashes are stripped from both sides before the substring test, e.g. "ab-12" becomes
            // "ab12".
            String volumeIdWithoutDashes = volumeId.replace("-", "");

            if (scId.indexOf(volumeIdWithoutDashes) > -1) {
               return vVolume.name;
            }
         }

         if (fsInfo.volume instanceof FileSystemVolume) {
            String mountPath = fsInfo.mountInfo.path;

            // For a mount path "/vmfs/volumes/xyz", the segment "xyz" is matched against the
            // volume id. A path with no slash is skipped.
            int lastSlash = mountPath.lastIndexOf('/');
            if (lastSlash > -1) {
               String subString = mountPath.substring(lastSlash + 1);
               if (volumeId.indexOf(subString) > -1) {
                  return fsInfo.volume.name;
               }
            }
         }
      }

      // With no matching mount, the volume id itself is the name.
      return volumeId;
   }

   /**
    * Gets instance name based on scsi lun id.
    * 
    * @param scsiLunId
    * Scsi Lun Id of the related host Id
    * @return The display name of the LUN with the given canonical name, or
    * null if none matches.
    */
   private String getLUNName(String scsiLunId) throws Exception {

   // Loaded once per collector, preferring the prefetched LUN list over a host query.
   if (_storageDeviceInfoScsiLun == null) {
	   if (_countersData.containsKey(STORAGE_DEVICE_INFO_SCSI_LUN)) {
		   _storageDeviceInfoScsiLun = (ScsiLun[]) _countersData
		   		.get(STORAGE_DEVICE_INFO_SCSI_LUN);
	   } else {
		   _storageDeviceInfoScsiLun = (ScsiLun[]) QueryUtil
		   		.getProperty(_dataService, getHostRef(),
		   		STORAGE_DEVICE_INFO_SCSI_LUN);   
	   }
   }

   if (_storageDeviceInfoScsiLun != null) {
         for (ScsiLun lun : _storageDeviceInfoScsiLun) {
            // Requires an exact match on the canonical name. If none matches, null is returned and
            // getInstanceName substitutes the raw id.
            if (scsiLunId.equals(lun.canonicalName)) {
               return lun.displayName;
            }
         }
      }

      return null;
   }

   /**
    * Gets instance name based on storage path id.
    * 
    * @param path
    * Storage Path Id of the related host Id
    * @return The Storage Path name associated with path id.
    */
   private String getStoragePathName(String path) throws Exception {

      // Loaded once per collector, preferring the prefetched path list over a host query.
      if (_storageDeviceInfoTopologyPath == null) {
    	  if (_countersData.containsKey(STORAGE_DEVICE_INFO_TOPOLOGY_PATH)) {
    		  _storageDeviceInfoTopologyPath = (PlugStoreTopology.Path[])
    			_countersData.get(STORAGE_DEVICE_INFO_TOPOLOGY_PATH);
    	  } else {
    		  _storageDeviceInfoTopologyPath = (PlugStoreTopology.Path[]) 
    		  		QueryUtil.getProperty(_dataService,
    		  		getHostRef(), STORAGE_DEVICE_INFO_TOPOLOGY_PATH);  
    	  }
    	  
      }

      if (_storageDeviceInfoTopologyPath != null) {
         for (Path hostPath : _storageDeviceInfoTopologyPath) {
            if (path.equals(hostPath.name)) {
               // %S upper-cases each part. For example, adapter "vmhba1", channel 0, target 2 and
               // LUN 5 give "VMHBA1:C0:T2:L5".
               return String.format(STORAGE_PATH_FORMAT, hostPath.adapter,
                     hostPath.channelNumber, hostPath.targetNumber,
                     hostPath.lunNumber);
            }
         }
      }
      // With no matching path, the path id itself is the name.
      return path;
   }
}

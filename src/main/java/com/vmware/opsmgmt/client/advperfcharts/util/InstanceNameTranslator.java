package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;
import com.vmware.opsmgmt.client.advperfcharts.data.PerfCounterGroupsData;
import com.vmware.opsmgmt.client.advperfcharts.data.StorageSystemDataModel;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;
import com.vmware.vim.binding.vim.host.VmfsVolume;
import com.vmware.vim.binding.vim.host.VvolVolume;

import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;

/**
 * The InstanceNameTranslator class is used to translate instance names (which
 * on the VI API level is for example the Canonical LUN name or UUID of the
 * Volume) to the name, which we are display to the users - for example the LUN
 * Display Name or volume name. Finding the mapping requires data, which is
 * received along with the metadata for performance counters, so we have an
 * instance of this class per performance displays, as we'll receive this data
 * with the initial call for performance data.
 */
class InstanceNameTranslator {

   private static final String GROUP_KEY_DATASTORE = "datastore";
   private static final String GROUP_KEY_STORAGE_PATH = "storagePath";
   private static final String GROUP_KEY_DISK = "disk";
   /**
    * %S upper-cases each argument, so adapter "vmhba1", channel 0, target 2 and LUN 5 give
    * "VMHBA1:C0:T2:L5".
    */
   private static final String STORAGE_PATH_FORMAT = "%S:C%S:T%S:L%S";
   private final PerfCounterGroupsData _countersData;

   /**
    * Instantiates a new instance of the class based on the specified
    * {@link PerfCounterGroupsData}.
    *
    * @param countersData
    *           the counters data
    */
   InstanceNameTranslator(final PerfCounterGroupsData countersData) {
      Validate.notNull(countersData);
      _countersData = countersData;
   }

   /**
    * Get the Human-readable name for the instance of the performance counter.
    *
    * @param counter
    *           the performance counter
    * @return the human-readable display name for the instance - can be same as
    *         the instanceName field of the /counter, if it's already
    *         human-readable
    */
   String getInstanceName(final PerformanceCounter counter) {
      String result = counter.relatedDeviceId;

      // An empty instance id marks the aggregate row for the whole object, which is shown under
      // the object's own name.
      final boolean isForSummary = "".equals(counter.relatedDeviceId);
      if (isForSummary) {
         result = _countersData.getName();
      } else if ((Constants.TYPE_HOST.equals(_countersData.getObject().getType()))
            || Constants.TYPE_VM.equals(_countersData.getObject().getType())) {
         // Storage lookups run only for host and VM objects. For any other object type, or any
         // other group, the raw id is kept.
         if (counter.groupId.equals(GROUP_KEY_DISK)) {
            result = getLUNName(counter.relatedDeviceId);
         } else if (counter.groupId.equals(GROUP_KEY_STORAGE_PATH)) {
            result = getStoragePathName(counter.relatedDeviceId);
         } else if (counter.groupId.equals(GROUP_KEY_DATASTORE)) {
            result = getVolumeName(counter.relatedDeviceId);
         }
      }

      // This also catches the null that getLUNName returns when nothing matches, and an empty
      // object name. Either way the caller gets the raw id and never null.
      if (StringUtils.isEmpty(result)) {
         // instance name that we haven't mapped? send back the original.
         result = counter.relatedDeviceId;
      }

      return result;
   }

   /**
    * Gets the volume name.
    *
    * @param relatedDeviceId
    *           the related device id - datastore's volume UUID on the ESX
    * @return the volume name
    */
   private String getVolumeName(final String relatedDeviceId) {
      final StorageSystemDataModel model = _countersData.getStorageSystem();

      if (model == null) {
         return relatedDeviceId;
      }

      final FileSystemMountInfo[] fileSystemMountInfos = model.fileSystemMountInfo;
      if (fileSystemMountInfos == null) {
         return relatedDeviceId;
      }

      for (final FileSystemMountInfo fileSystemMountInfo : fileSystemMountInfos) {
         if (fileSystemMountInfo.volume != null) {
            // Volume.uuid
            if (fileSystemMountInfo.volume instanceof VmfsVolume) {
               final VmfsVolume volume = (VmfsVolume) fileSystemMountInfo.volume;
               // This is a substring test, so the instance id only has to contain the VMFS UUID,
               // not equal it.
               if (relatedDeviceId.contains(volume.getUuid())) {
                  return volume.getName();
               }
            } // VVol Volume UUID
            else if (fileSystemMountInfo.volume instanceof VvolVolume) {
               final VvolVolume vvolVolume = (VvolVolume) fileSystemMountInfo.volume;
               // The containment runs the other way here, and both sides drop their hyphens first.
               // A scId of "ab-cd-ef" matches the id "abcd".
               if (vvolVolume.scId.replace("-", "").contains(
                     relatedDeviceId.replace("-", ""))) {
                  // VvolVolume.name
                  return vvolVolume.name;
               }
            } else {
               // MountInfo.path
               final String fullPath = fileSystemMountInfo.mountInfo.path;

               // Other volume types are matched on the last path segment. "/vmfs/volumes/abc" is
               // compared as "abc". A path with no '/' never matches.
               final int pathSepIndex = fullPath.lastIndexOf('/');
               if (pathSepIndex > -1) {
                  final String relativePath = fullPath.substring(pathSepIndex + 1);
                  if (relatedDeviceId.contains(relativePath)) {
                     return fileSystemMountInfo.volume.name;
                  }
               }
            }
         }
      }

      return relatedDeviceId;
   }

   /**
    * Gets the storage path name.
    *
    * @param relatedDeviceId
    *           the related device id
    * @return the storage path name
    */
   private String getStoragePathName(final String relatedDeviceId) {
      final StorageSystemDataModel model = _countersData.getStorageSystem();

      if (model == null) {
         return relatedDeviceId;
      }

      final PlugStoreTopology.Path[] topologyPaths = model.plugStoreTopologyPath;
      if (topologyPaths != null) {
         for (final PlugStoreTopology.Path path : topologyPaths) {
            // Unlike the volume lookup, the path name must equal the id exactly.
            if (relatedDeviceId.equals(path.name)) {
               return String.format(STORAGE_PATH_FORMAT, path.adapter,
                     path.channelNumber, path.targetNumber, path.lunNumber);
            }
         }
      }

      return relatedDeviceId;
   }

   /**
    * Gets the LUN name.
    *
    * @param serialNumber
    *           the serial number
    * @return the LUN name
    */
   private String getLUNName(final String serialNumber) {
      final StorageSystemDataModel model = _countersData.getStorageSystem();

      if (model == null) {
         // This returns null rather than the id. getInstanceName turns null back into the raw id.
         return null;
      }

      final ScsiLun[] scsiLuns = model.scsiLun;
      if (scsiLuns != null) {
         for (final ScsiLun lun : scsiLuns) {
            if (serialNumber.equals(lun.canonicalName)) {
               return lun.displayName;
            }
         }
      }

      return null;
   }
}

package com.vmware.opsmgmt.client.advperfcharts.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.vim.binding.vim.host.FileSystemMountInfo;
import com.vmware.vim.binding.vim.host.PlugStoreTopology;
import com.vmware.vim.binding.vim.host.ScsiLun;

/**
 * This is the model of the storage system used for Performance Counter Groups
 * to get the paths, SCSI LUNs and file system mounts.
 *
 */
@QueryBinding("HostStorageSystem")
public class StorageSystemDataModel extends IdentifiableQueryBinding {

   /**
    * Each field maps to one HostStorageSystem property path. Editing the path string changes what
    * is queried; renaming the field does not.
    */
   @Property("HostStorageSystem/storageDeviceInfo/scsiLun")
   public ScsiLun[] scsiLun;

   @Property("HostStorageSystem/storageDeviceInfo/plugStoreTopology/path")
   public PlugStoreTopology.Path[] plugStoreTopologyPath;

   @Property("HostStorageSystem/fileSystemVolumeInfo/mountInfo")
   public FileSystemMountInfo[] fileSystemMountInfo;
}

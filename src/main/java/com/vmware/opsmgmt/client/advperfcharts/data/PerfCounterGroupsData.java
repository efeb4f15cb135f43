package com.vmware.opsmgmt.client.advperfcharts.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Common view of a host, a VM or a generic object. getStorageSystem may return null.
 */
public interface PerfCounterGroupsData {

   /**
    * @return the managed object.
    */
   ManagedObjectReference getObject();

   /**
    * @return Returns the name
    */
   String getName();

   /**
    * @return Returns the storage system object of this MO.
    */
   StorageSystemDataModel getStorageSystem();

}

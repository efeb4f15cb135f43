package com.vmware.opsmgmt.client.advperfcharts.data;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * Generic Performance Counter Groups Data for a managed object,
 * without storage system data.
 */
public class GenericMoPerfCounterGroupsData implements PerfCounterGroupsData {
   private final ManagedObjectReference _object;
   private final String         _name;

   /**
    * Creates the {@link GenericMoPerfCounterGroupsData} instance.
    *
    * @param object managed object.
    * @param name object name.
    */
   public GenericMoPerfCounterGroupsData(final ManagedObjectReference object, final String name) {
      // Both fields are final and set only here, so an instance never changes what it describes.
      _object = object;
      _name = name;
   }

   @Override
   public ManagedObjectReference getObject() {
      return _object;
   }

   @Override
   public String getName() {
      return _name;
   }

   @Override
   public StorageSystemDataModel getStorageSystem() {
      // Always null. Callers of getStorageSystem must handle a missing storage system before
      // reading its LUNs, paths or mounts.
      return null;
   }
}

/*
 * Binds a VirtualMachine query to the PerfCounterGroupsData view, giving the VM's name, its
 * reference and the storage system of the host it runs on.
 */
package com.vmware.opsmgmt.client.advperfcharts.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The model for VM performance counter groups data.
 */
@QueryBinding("VirtualMachine")
public class VmPerfCounterGroupsData extends IdentifiableQueryBinding implements PerfCounterGroupsData {
   @Property("VirtualMachine/name")
   public String    name;

   /**
    * Follows two hops, from the VM to its host and then from the host to its storage system, so
    * the storage data belongs to the VM's host.
    */
   @NestedQueryBinding
   @Relationship({"VirtualMachine/host", "HostSystem/storageSystem"})
   public StorageSystemDataModel storageSystemData;

   @Override
   public ManagedObjectReference getObject() {
      // Casts the inherited provider, so a provider that is not a reference fails here.
      return (ManagedObjectReference) provider;
   }

   @Override
   public StorageSystemDataModel getStorageSystem() {
      return storageSystemData;
   }

   @Override
   public String getName() {
      return name;
   }
}

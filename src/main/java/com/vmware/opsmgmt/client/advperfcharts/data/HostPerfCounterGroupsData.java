/*
 * Binds a HostSystem query to the PerfCounterGroupsData view, giving the host's name, its managed
 * object reference and its storage system data, fetched as a nested query through the
 * storageSystem relationship.
 */
package com.vmware.opsmgmt.client.advperfcharts.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/**
 * The model for host performance counter groups data.
 */
@QueryBinding("HostSystem")
public class HostPerfCounterGroupsData extends IdentifiableQueryBinding
implements PerfCounterGroupsData {
   @Property("HostSystem/name")
   public String                    name;

   @NestedQueryBinding
   @Relationship("HostSystem/storageSystem")
   public StorageSystemDataModel storageSystemData;

   @Override
   public ManagedObjectReference getObject() {
      // Casts the inherited provider to a ManagedObjectReference, so a provider of any other type
      // fails here with a ClassCastException.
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

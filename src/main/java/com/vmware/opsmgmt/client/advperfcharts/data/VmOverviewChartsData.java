/*
 * Queries a VM's fault tolerance state and its host's memory tiering type, and turns them into two
 * flags that tell whether the fault tolerance charts and the hardware tiering charts apply.
 */
package com.vmware.opsmgmt.client.advperfcharts.data;

import com.vmware.cis.data.api.binding.IdentifiableQueryBinding;
import com.vmware.cis.data.model.NestedQueryBinding;
import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;
import com.vmware.cis.data.model.Relationship;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.host.MemoryTieringType;

@QueryBinding("VirtualMachine")
public class VmOverviewChartsData extends IdentifiableQueryBinding {
   @Property("VirtualMachine/runtime/faultToleranceState")
   public transient VirtualMachine.FaultToleranceState faultToleranceState;

   @NestedQueryBinding
   @Relationship("VirtualMachine/host")
   public transient HostMemoryTieringData host;

   public boolean getFaultToleranceCharts() {
      // A null state counts the same as notConfigured and gives false.
      return faultToleranceState != null
               && VirtualMachine.FaultToleranceState.notConfigured != faultToleranceState;
   }

   public boolean getHardwareTieringCharts() {
      // True only when host data exists and its tiering string equals the hardwareTiering
      // constant's name; a null host or a null tiering type gives false.
      return host != null
         && MemoryTieringType.hardwareTiering.name().equals(host.memoryTieringType);
   }
}

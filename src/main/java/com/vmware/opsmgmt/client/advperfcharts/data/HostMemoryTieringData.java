/*
 * Maps a HostSystem query result to one field, the host's memory tiering type, kept as a plain
 * string.
 */
package com.vmware.opsmgmt.client.advperfcharts.data;

import com.vmware.cis.data.model.Property;
import com.vmware.cis.data.model.QueryBinding;

/**
 * Host system model.
 */
@QueryBinding("HostSystem")
public class HostMemoryTieringData {
   @Property("HostSystem/hardware/memoryTieringType")
   public String memoryTieringType;
}

package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's ClusterComputeResource managed object type.
 */
@wsdlName("ClusterComputeResource")
public interface ClusterComputeResource {
}

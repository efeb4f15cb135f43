package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's DistributedVirtualSwitch managed object type.
 */
@wsdlName("DistributedVirtualSwitch")
public interface DistributedVirtualSwitch {
}

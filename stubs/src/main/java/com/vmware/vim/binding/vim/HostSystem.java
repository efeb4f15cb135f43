package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's HostSystem managed object type.
 */
@wsdlName("HostSystem")
public interface HostSystem {
}

package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's Datacenter managed object type.
 */
@wsdlName("Datacenter")
public interface Datacenter {
}

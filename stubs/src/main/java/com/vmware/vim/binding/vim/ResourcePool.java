package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's ResourcePool managed object type.
 */
@wsdlName("ResourcePool")
public interface ResourcePool {
}

package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's VirtualApp managed object type.
 */
@wsdlName("VirtualApp")
public interface VirtualApp {
}

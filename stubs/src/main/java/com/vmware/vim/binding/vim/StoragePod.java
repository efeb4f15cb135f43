package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's StoragePod managed object type.
 */
@wsdlName("StoragePod")
public interface StoragePod {
}

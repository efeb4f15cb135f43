package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's Folder managed object type.
 */
@wsdlName("Folder")
public interface Folder {
}

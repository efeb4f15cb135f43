package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.wsdlName;

/**
 * Stand-in for the server's Datastore managed object type.
 */
@wsdlName("Datastore")
public interface Datastore {
}

package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.binding.QueryBindingService;

/**
 * Stand-in for the client host's factory of the query binding service.
 */
public interface QueryBindingServiceFactory {
   QueryBindingService getQueryBindingService();
}

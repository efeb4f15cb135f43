package com.vmware.cis.data.query.util;

import com.vmware.cis.data.api.QueryService;

/**
 * Stand-in for the client host's factory of the inventory query service.
 */
public interface QueryServiceFactory {
   QueryService getQueryService();
}

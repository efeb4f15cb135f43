package com.vmware.vcenter.stats.topn.resourcechild;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.stats.topn.TopResult;

import java.util.Calendar;

/**
 * Stand-in for the server's top-N service over the resource children of a vApp. The stand-in server in the host example
 * answers it.
 */
public interface ByVapp {

   /**
    * Ranks the children of the object by the sum of the counter's ("group.name") samples at the
    * interval (seconds) between the dates, and returns the top ones.
    */
   TopResult get(String counter, long topN, String objectId, long interval, Calendar startDate,
         Calendar endDate, String verbosity, InvocationConfig invocationConfig);
}

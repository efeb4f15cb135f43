/*
 * Holds utilization stats of one IdentifiableStat subtype plus an optional error code.
 */
package com.vmware.opsmgmt.client.advperfcharts.data.utilization;

import com.vmware.opsmgmt.client.advperfcharts.data.QueryStatsError;

import java.util.Collections;
import java.util.List;

public class UtilizationResult
<T extends IdentifiableStat> {

   /**
    * Defaults to an immutable empty list, so it is never null until reassigned.
    */
   public List<T> data = Collections.emptyList();

   /**
    * Utilization result error code(if any).
    */
   public QueryStatsError errorCode;
}

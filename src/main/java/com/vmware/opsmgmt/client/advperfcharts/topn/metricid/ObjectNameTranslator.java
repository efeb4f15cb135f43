package com.vmware.opsmgmt.client.advperfcharts.topn.metricid;

import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Map;

/**
 * Names the series of a top-N report: the object's name for the aggregate instance "", the
 * instance id otherwise.
 */
public class ObjectNameTranslator {
   private final Map<ManagedObjectReference, String> _objectNames;

   public ObjectNameTranslator(Map<ManagedObjectReference, String> objectNames) {
      _objectNames = objectNames;
   }

   public String getInstanceName(ManagedObjectReference object,
         PerformanceManager.MetricId metricId) {
      return "".equals(metricId.instance) ? _objectNames.get(object) : metricId.instance;
   }
}

package com.vmware.opsmgmt.client.advperfcharts.topn;

/**
 * Names a performance counter by its group, name and rollup keys, e.g. cpu, usage and average.
 */
public class CounterId {
   private final String _groupKey;
   private final String _nameKey;
   private final String _rollupType;

   public CounterId(String groupKey, String nameKey, String rollupType) {
      _groupKey = groupKey;
      _nameKey = nameKey;
      _rollupType = rollupType;
   }

   public String getGroupKey() {
      return _groupKey;
   }

   public String getNameKey() {
      return _nameKey;
   }

   public String getRollupType() {
      return _rollupType;
   }
}

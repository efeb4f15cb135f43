package com.vmware.vcenter.stats.topn;

import java.util.List;

/**
 * Stand-in for a top-N result: the ranked rows, largest first.
 */
public class TopResult {
   private final List<TopRow> _dataset;

   public TopResult(List<TopRow> dataset) {
      _dataset = dataset;
   }

   public List<TopRow> getDataset() {
      return _dataset;
   }
}

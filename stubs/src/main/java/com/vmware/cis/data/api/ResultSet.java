package com.vmware.cis.data.api;

import java.util.List;

/**
 * Stand-in for the inventory query service's result.
 */
public class ResultSet {
   private final List<ResourceItem> _items;

   public ResultSet(List<ResourceItem> items) {
      _items = items;
   }

   public List<ResourceItem> getItems() {
      return _items;
   }
}

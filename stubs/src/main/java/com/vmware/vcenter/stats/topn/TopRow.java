/*
 * The constructor sets the id, type, name and samples, and the getters return them unchanged.
 */
package com.vmware.vcenter.stats.topn;

import java.util.List;

/**
 * Stand-in for one ranked object of a top-N result, with its samples when verbose.
 */
public class TopRow {
   private final String _objectId;
   private final String _objectType;
   private final String _objectName;
   private final List<Datum> _datumValues;

   public TopRow(String objectId, String objectType, String objectName, List<Datum> datumValues) {
      _objectId = objectId;
      _objectType = objectType;
      _objectName = objectName;
      _datumValues = datumValues;
   }

   public String getObjectId() {
      return _objectId;
   }

   public String getObjectType() {
      return _objectType;
   }

   public String getObjectName() {
      return _objectName;
   }

   public List<Datum> getDatumValues() {
      return _datumValues;
   }
}

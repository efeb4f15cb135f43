package com.vmware.vcenter.stats.topn;

import java.util.Calendar;

/**
 * Stand-in for one sample of a top-N row: its time and value.
 */
public class Datum {
   private final Calendar _timestamp;
   private final Double _value;

   public Datum(Calendar timestamp, Double value) {
      _timestamp = timestamp;
      _value = value;
   }

   public Calendar getTimestamp() {
      return _timestamp;
   }

   public Double getValue() {
      return _value;
   }
}

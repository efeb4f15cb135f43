package com.vmware.opsmgmt.client.advperfcharts.topn;

import java.util.List;

/**
 * Describes a top-N report: the counters it ranks by, and the objects it ranks, which are those
 * of the given types whose inventory relation points at the queried object.
 */
public class ReportDescriptor {
   private final List<CounterId> _counterIds;
   private final List<String> _objectTypes;
   private final String _relation;

   public ReportDescriptor(List<CounterId> counterIds, List<String> objectTypes, String relation) {
      _counterIds = counterIds;
      _objectTypes = objectTypes;
      _relation = relation;
   }

   public List<CounterId> getCounterIds() {
      return _counterIds;
   }

   public List<String> getObjectTypes() {
      return _objectTypes;
   }

   /**
    * @return the relation of a ranked object to the queried object, e.g. "cluster" for hosts
    */
   public String getRelation() {
      return _relation;
   }
}

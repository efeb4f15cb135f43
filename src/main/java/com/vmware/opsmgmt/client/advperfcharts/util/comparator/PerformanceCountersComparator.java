package com.vmware.opsmgmt.client.advperfcharts.util.comparator;

import com.vmware.opsmgmt.client.advperfcharts.PerformanceCounter;

import java.util.Comparator;

/**
 * Comparator to ensure correct display order of performance counters based
 * on their sampling interval, group description and name.
 */
public class PerformanceCountersComparator implements Comparator<PerformanceCounter>
{
   /**
    * Determines the display order of two performance counters based on their
    * sampling interval, group description and name.
    * 
    * @param counter1 First performance counter.
    * @param counter2 Second performance counter.
    */
   @Override
   public int compare(PerformanceCounter counter1, PerformanceCounter counter2)
   {
      // Sorts by interval, then group description, then name, and the first non-zero result
      // decides. None of these three fields may be null on either counter.
      int compare = counter1.interval.compareTo(counter2.interval);
      if (compare != 0) {
         return compare;
      }

      compare = counter1.groupDescription.compareTo(counter2.groupDescription);
      if (compare != 0) {
         return compare;
      }

      compare = counter1.name.compareTo(counter2.name);
      if (compare != 0) {
         return compare;
      }

      // This is reached only when all three keys are equal, so the result is always 0.
      return compare;
   }
}

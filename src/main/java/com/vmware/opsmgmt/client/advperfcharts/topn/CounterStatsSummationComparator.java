/*
 * Orders summations by ascending sum; Float.compare ranks NaN above every other value.
 */
package com.vmware.opsmgmt.client.advperfcharts.topn;

import java.util.Comparator;

public class CounterStatsSummationComparator implements Comparator<CounterStatsSummation> {
    @Override
    public int compare(CounterStatsSummation o1, CounterStatsSummation o2 ) {
        return Float.compare(o1.sum, o2.sum);
    }
}

/*
 * A named chart point whose boxed y value may be null.
 */
package com.vmware.opsmgmt.client.advperfcharts.data;

public class DataPoint {
   public String name;
   public Float  y;
}

/*
 * Holds one chart legend entry: a counter's average, max and min, an optional latest value, and
 * its labels.
 */
package com.vmware.opsmgmt.client.advperfcharts.legend;

public class LegendItem {
    public int id;
    public float average;
    public float max;
    public float min;
    public Float latest; // may be null
    public String units;
    public String measurement;
    public String rollupType;
    public String relatedDeviceName;
    public String relatedDeviceId;
    public String nameKey;
}

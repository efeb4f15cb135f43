package com.vmware.vise.util;

import java.text.DecimalFormat;

/**
 * Stand-in for the client host's formatting helpers: unit names for a scale, and storage sizes
 * with their unit.
 */
public final class FormatUtil {

   private static final String[] STORAGE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };
   private static final String[] FREQUENCY_UNITS = { "Hz", "KHz", "MHz", "GHz", "THz" };
   private static final String[] BYTE_RATE_UNITS = { "B/s", "KB/s", "MB/s", "GB/s", "TB/s" };
   private static final String[] BIT_RATE_UNITS = { "bps", "Kbps", "Mbps", "Gbps", "Tbps" };

   private FormatUtil() {
   }

   /** @return the storage unit of the scale in bytes, e.g. 1048576 gives "MB" */
   public static String getStorageUnit(long scale) {
      return STORAGE_UNITS[unitIndex(scale, 1024)];
   }

   /** @return the frequency unit of the scale in hertz, e.g. 1000000 gives "MHz" */
   public static String getFrequencyUnit(long scale) {
      return FREQUENCY_UNITS[unitIndex(scale, 1000)];
   }

   /** @return the byte rate unit of the scale in bytes per second, e.g. 1000 gives "KB/s" */
   public static String getByteRateUnit(long scale) {
      return BYTE_RATE_UNITS[unitIndex(scale, 1000)];
   }

   /** @return the bit rate unit of the scale in bits per second, e.g. 1000000 gives "Mbps" */
   public static String getBitRateUnit(long scale) {
      return BIT_RATE_UNITS[unitIndex(scale, 1000)];
   }

   /**
    * Formats a storage size with its unit.
    *
    * @param value the size, counted in units of the given size
    * @param unitSize the size in bytes of one unit of the value, e.g. 1024 for KB
    * @param targetUnit the size in bytes of the unit to show, or -1 for the largest that keeps
    *        the number at 1 or more
    * @return e.g. 2097152 KB as "2 GB"
    */
   public static String getStorageFormatted(long value, long unitSize, long targetUnit) {
      double bytes = (double) value * unitSize;
      int index = 0;
      if (targetUnit > 0) {
         index = unitIndex(targetUnit, 1024);
      } else {
         while (index < STORAGE_UNITS.length - 1 && Math.abs(bytes) >= Math.pow(1024, index + 1)) {
            index++;
         }
      }
      return new DecimalFormat("#,##0.##").format(bytes / Math.pow(1024, index)) + " "
            + STORAGE_UNITS[index];
   }

   /** The power of the base that the scale reaches, e.g. 1048576 in base 1024 gives 2. */
   private static int unitIndex(long scale, long base) {
      int index = 0;
      for (long unit = base; unit <= scale && index < 4; unit *= base) {
         index++;
      }
      return index;
   }
}

package com.vmware.vim.binding.vim;

/**
 * Stand-in for the server's historical statistics interval: sampling period and length in
 * seconds.
 */
public class HistoricalInterval {
   public int key;
   public int samplingPeriod;
   public String name;
   public int length;
   public int level;
   public boolean enabled;
}

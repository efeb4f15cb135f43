package com.vmware.vim.binding.vim.host;

/**
 * Stand-in for the server's plug-store topology; only its paths are used.
 */
public class PlugStoreTopology {

   /** One storage path: its name and the adapter, channel, target and LUN it runs through. */
   public static class Path {
      public String name;
      public String adapter;
      public Integer channelNumber;
      public Integer targetNumber;
      public Integer lunNumber;
   }
}

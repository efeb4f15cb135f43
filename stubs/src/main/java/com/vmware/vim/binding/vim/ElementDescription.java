package com.vmware.vim.binding.vim;

/**
 * Stand-in for the server's element description: a key with its label and summary.
 */
public class ElementDescription {
   public String key;
   public String label;
   public String summary;

   public String getKey() {
      return key;
   }

   public String getLabel() {
      return label;
   }

   public String getSummary() {
      return summary;
   }
}

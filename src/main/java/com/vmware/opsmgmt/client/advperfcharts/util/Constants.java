/*
 * Shared string constants for the performance chart utilities. Each VIM type name is read at class
 * load from the wsdlName annotation on its binding class, so it follows the binding rather than a
 * literal. The property names are the select and where keys used in QueryService lookups.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.vim.binding.vim.Datacenter;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.StoragePod;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vmodl.wsdlName;

public class Constants {

   public static final String MO_DEVICE_ID = "";

   /**
    * String identifying host related types:
    */
   public static final String TYPE_HOST =
         HostSystem.class.getAnnotation(wsdlName.class).value();

   /**
    * String identifying virtual machine related types:
    */
   public static final String TYPE_VM =
         VirtualMachine.class.getAnnotation(wsdlName.class).value();

   /**
    * String identifying datacenter related types:
    */
   public static final String TYPE_DATACENTER =
         Datacenter.class.getAnnotation(wsdlName.class).value();

   /**
    * String identifying storagePod related types:
    */
   public static final String TYPE_STORAGE_POD =
         StoragePod.class.getAnnotation(wsdlName.class).value();

   /**
    * String identifying datastore related types:
    */
   public static final String TYPE_DATASTORE =
         Datastore.class.getAnnotation(wsdlName.class).value();

   public static final String RESOURCE_BUNDLE_NAME = "AdvPerfCharts";

   /**
    * Selected and read back from each ResourceItem when mapping VM references to names.
    */
   public static final String NAME_PROPERTY = "name";

   /**
    * Used in where clauses matched against managed object references, and as the key column of the
    * select.
    */
   public static final String KEY_PROPERTY = "@modelKey";
}

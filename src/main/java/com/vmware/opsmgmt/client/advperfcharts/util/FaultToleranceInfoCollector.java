/*
 * Reads a virtual machine's fault-tolerance configuration and runtime state once, in the
 * constructor, through the data service. It then answers role questions from those two cached
 * values. If the query fails, both values stay null, so every later query returns false or null.
 * isPrimary and isSecondaryVm both require a configured state and a non-null configuration, and
 * differ only on the role value. getSecondaryVmRef returns a reference only for a primary whose
 * configuration is the primary subtype.
 */
package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.vm.FaultToleranceConfigInfo;
import com.vmware.vim.binding.vim.vm.FaultTolerancePrimaryConfigInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QueryUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * Collect information about properties, related to FT so we can decide if
 * this entity is FT or participates in FT.
 *
 */
public class FaultToleranceInfoCollector {

   private static final Log _logger = LogFactory.getLog(
                                         FaultToleranceInfoCollector.class);

   private static String PROPERTY_VM_FT_INFO = "config.ftInfo";
   private static String PROPERTY_VM_FT_STATE = "runtime.faultToleranceState";

   private FaultToleranceConfigInfo _ftInfo;
   private VirtualMachine.FaultToleranceState _ftState;


   public FaultToleranceInfoCollector(DataService ds,
                                      ManagedObjectReference moRef) {
      try {
         // Only these two properties are requested, and the results are matched by property name
         // rather than by their position in the array.
         PropertyValue[] vmProps = QueryUtil.getProperties(ds,
                                moRef,
                                new String[] {
                                   PROPERTY_VM_FT_INFO,
                                   PROPERTY_VM_FT_STATE
                             });

         // Both values are reset first, so a property missing from the result leaves its value
         // null.
         _ftInfo = null;
         _ftState = null;

         for (PropertyValue val : vmProps) {
            if (val.propertyName.equals(PROPERTY_VM_FT_INFO)) {
               _ftInfo = (FaultToleranceConfigInfo) val.value;
            }

            if (val.propertyName.equals(PROPERTY_VM_FT_STATE)) {
               _ftState = (VirtualMachine.FaultToleranceState) val.value;
            }
         }
      } catch(Exception e) {
         // Any exception, including a ClassCastException from the casts above, is logged. The
         // values are dropped, so the constructor itself never throws.
         _ftInfo = null;
         _ftState = null;
         _logger.error(e);
      }
   }

   public ManagedObjectReference getSecondaryVmRef() throws Exception {
      ManagedObjectReference secondaryVmRef = null;

      if (isPrimary()) {

         // A role-1 configuration that is not the primary subtype has no list of secondaries, so
         // the result is null.
         if (!(_ftInfo instanceof FaultTolerancePrimaryConfigInfo)) {
            return secondaryVmRef;
         }

         FaultTolerancePrimaryConfigInfo ftPrimaryConfigInfo =
                  (FaultTolerancePrimaryConfigInfo) _ftInfo;

         if (ftPrimaryConfigInfo.secondaries != null &&
             ftPrimaryConfigInfo.secondaries.length > 0) {

            // Only the first secondary is returned and any others are ignored. A null or empty
            // array leaves the result null.
            secondaryVmRef = ftPrimaryConfigInfo.secondaries[0];
         }
      }

      return secondaryVmRef;
   }

   /**
    * A null state, from a failed query or an absent property, counts as not configured.
    */
   public boolean isFtConfigured() {
      return (_ftState != null) &&
             (_ftState != VirtualMachine.FaultToleranceState.notConfigured);
   }

   public boolean isPrimary() {
      // role 1 denotes the primary VM
      return isFtConfigured() &&
             _ftInfo != null  &&
             _ftInfo.role == 1;
   }

   /**
    * A configured FT VM whose role is not the primary's is a secondary.
    */
   public boolean isSecondaryVm() {
      // When the configuration is null, this method and isPrimary both return false, even if the
      // state says FT is configured.
      return isFtConfigured() &&
             _ftInfo != null  &&
             _ftInfo.role != 1;
   }
}

package com.vmware.opsmgmt.client.advperfcharts.util;

import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.VimSessionUtil;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Util class for PerformanceManager operations.
 */
public class PerformanceManagerUtil {

    /**
     * Sentinel value marking a stat sample that has no value.
     */
    public static final float MISSING_STAT_VALUE = -1f;

    /**
    * Returns the vim Performance manager for given vCenter
    *
    * @exclude
    *
    * @param serverUUID - the vc to be queried for performance manager.
    * @return - the Performance manager.
    * @throws Exception - in case of error.
    */
    public PerformanceManager getPerformanceManager (String serverUUID)
       throws Exception {
       // The vCenter is looked up by serverUUID. The perfManager reference from its service
       // content is then resolved to a PerformanceManager object.
       VcService vcService = VimSessionUtil.getService(serverUUID);
       ServiceInstanceContent content = vcService.getServiceInstanceContent();
       return (PerformanceManager) ManagedObjectUtil
          .getManagedObject(content.perfManager);
    }
}

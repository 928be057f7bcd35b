/*
 * Module counterpart of the group helper: it fetches the loadbalanceModuleTargetResourceProvider
 * bean by name and returns whatever list that provider yields for the scan-packages property key.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.obnenia.component.loadbalance.api.LoadbalanceModuleTargetResourceProvider;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;

/**
 * 资源助手
 */
public class DWModuleResourceHelper extends DWAbstractResourceHelper {

    private Log log = LogFactory.getLog(DWModuleResourceHelper.class);

    @Override
    public List<DWTargetResource> getDWTargetResource(Environment environment) {

        // Fetched by bean name on every call, not cached, then cast to the module provider type.
        LoadbalanceModuleTargetResourceProvider moduleTargetResourceProvider = (LoadbalanceModuleTargetResourceProvider )SpringContextUtils.getBean("loadbalanceModuleTargetResourceProvider");
        // The property key itself is handed over together with the environment, not a value
        // already resolved from it.
        List<DWTargetResource> dwTargetResourceList  = moduleTargetResourceProvider.get(environment,"drarenor.service.path.version.scan.packages");
        return dwTargetResourceList;
    }

}

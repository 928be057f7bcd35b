/*
 * Resource helper that fetches the Spring bean named loadbalanceGroupTargetResourceProvider and
 * returns, unchanged, the target resource list it yields for the scan-packages property key and
 * the given environment.
 */
package com.drarenor.loadbalance.scan.candidate;

import com.obnenia.component.loadbalance.api.LoadbalanceGroupTargetResourceProvider;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.List;

import org.springframework.core.env.Environment;

/**
 * 资源助手
 */
public class DWGroupResourceHelper extends DWAbstractResourceHelper {

    /**
     * 扫描配置属性: 需要解析的ControllerBean所在包
     */
    @Override
    public List<DWTargetResource> getDWTargetResource(Environment environment) {

        // Fetched by bean name on every call rather than injected, then cast to the group provider
        // type.
        LoadbalanceGroupTargetResourceProvider groupTargetResourceProvider = (LoadbalanceGroupTargetResourceProvider) SpringContextUtils.getBean("loadbalanceGroupTargetResourceProvider");
        List<DWTargetResource> groupResourceList  = groupTargetResourceProvider.get(environment,"drarenor.service.path.version.scan.packages");

        return groupResourceList;
    }
}

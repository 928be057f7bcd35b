/*
 * Routes metadata updates to a per-app child context from the multiple load-balancer client
 * factory and delegates to the update service inside it. Instance updates for an app without a
 * context first register its grouped metadata as a property source and let the factory create the
 * context; service-metadata updates only reach apps whose context already exists. The environment
 * arrives through the Aware callback.
 */
package com.drarenor.loadbalance.multiple.module.service;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.nacos.api.exception.NacosException;
import com.obnenia.component.loadbalance.api.LoadbalanceSourceAppAwareProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.loadbalance.multiple.metadata.GroupedMetadata;
import com.drarenor.loadbalance.multiple.namespace.DWMultipleLoadBalancerClientFactory;
import com.drarenor.loadbalance.service.IUpdateMetadataService;
import com.drarenor.loadbalance.service.UpdateMetadataService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;
import org.springframework.core.env.MapPropertySource;

public class MultipleUpdateMetadataService extends UpdateMetadataService implements EnvironmentAware, ApplicationEventPublisherAware {
  DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory;
  Environment environment;
  ApplicationEventPublisher applicationEventPublisher;

  public MultipleUpdateMetadataService(DWMultipleLoadBalancerClientFactory dwMultipleLoadBalancerClientFactory){
    this.dwMultipleLoadBalancerClientFactory = dwMultipleLoadBalancerClientFactory;
  }

  @Override
  public void updateInstanceMetadata(Map<String, int[]> metadata) {
    // Both inherited calls throw because without an app id there is no per-app context to pick;
    // callers must use the overloads taking appId.
    throw new RuntimeException("can't deduce appId");
  }

  @Override
  public void updateServiceMetadataIfNeed() throws NacosException {
    throw new RuntimeException("can't deduce appId");
  }

  public void updateInstanceMetadata(String appId, Map<String, int[]> metadata) {
    // The provider bean is looked up by name on each call, and an app it holds no source info for
    // is rejected before any context is touched.
    LoadbalanceSourceAppAwareProvider sourceAppAwareProvider = (LoadbalanceSourceAppAwareProvider)SpringContextUtils.getBean("loadbalanceSourceAppAwareProvider");
    if(sourceAppAwareProvider.isSourceInfoNull(appId)){
      throw new RuntimeException("can't find app:" + appId);
    }

    // An app whose context already exists just forwards to that context's own update service.
    if(dwMultipleLoadBalancerClientFactory.getContextNames().contains(appId)) {
      IUpdateMetadataService ums = dwMultipleLoadBalancerClientFactory.getInstance(appId, IUpdateMetadataService.class);
      ums.updateInstanceMetadata(metadata);
    } else {
      // With an environment that is not configurable, no context is created and the metadata is
      // not applied.
      if(environment instanceof ConfigurableEnvironment) {
        // Grouped metadata with empty API sets and the app id as group is registered as a property
        // source named after the app, under the factory's prefix plus the app id.
        GroupedMetadata groupedMetadata = new GroupedMetadata();
        groupedMetadata.setApiSet(new HashSet<String>());
        groupedMetadata.setApiSetV2(new HashSet<String>());
        groupedMetadata.setGroup(appId);
        ((ConfigurableEnvironment) environment).getPropertySources().addLast(new MapPropertySource("multiple.app.metadata.namespace." + appId, Collections.singletonMap(DWMultipleLoadBalancerClientFactory.GROUPED_METADATA_PROPERTY_PREFIX + appId, groupedMetadata)));
        // This first lookup builds the app's context, so the property source added above must
        // already be in place.
        dwMultipleLoadBalancerClientFactory.getInstance(appId, NacosDiscoveryProperties.class);
        IUpdateMetadataService ums = dwMultipleLoadBalancerClientFactory.getInstance(appId, IUpdateMetadataService.class);
        ums.updateInstanceMetadata(metadata);
      }
    }
  }

  public void updateServiceMetadataIfNeed(String appId) throws NacosException {
    LoadbalanceSourceAppAwareProvider sourceAppAwareProvider = (LoadbalanceSourceAppAwareProvider)SpringContextUtils.getBean("loadbalanceSourceAppAwareProvider");
    if(sourceAppAwareProvider.isSourceInfoNull(appId)){
      throw new RuntimeException("can't find app:" + appId);
    }
    // Unlike the instance update, an app without an existing context is left untouched here.
    if(dwMultipleLoadBalancerClientFactory.getContextNames().contains(appId)) {
      IUpdateMetadataService ums = dwMultipleLoadBalancerClientFactory.getInstance(appId, IUpdateMetadataService.class);
      ums.updateServiceMetadataIfNeed();
    }
  }

  @Override
  public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
    this.applicationEventPublisher = applicationEventPublisher;
  }

  @Override
  public void setEnvironment(Environment environment) {
    this.environment = environment;
  }
}

/*
 * Publishes scanned API metadata to Nacos at two levels. Each API not yet seen is added to this
 * instance's metadata, and the instance is then registered again. The service-level metadata is
 * topped up with every EAI API id whenever at least one id is missing from it. Instance updates
 * use the shared API set to skip APIs already published and the static counter to name new keys.
 * The appId overloads ignore appId and delegate to the versions without it.
 */
package com.drarenor.loadbalance.service;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;
import com.alibaba.cloud.nacos.registry.NacosRegistration;
import com.alibaba.cloud.nacos.registry.NacosServiceRegistry;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.pojo.Service;
import com.alibaba.nacos.api.selector.NoneSelector;
import com.obnenia.component.loadbalance.api.DWNamingClientProxy;
import com.drarenor.loadbalance.discovery.DWDiscoveryProperties;
import com.drarenor.loadbalance.scan.metadata.compress.DWAPiMetadata;
import com.drarenor.loadbalance.scan.metadata.compress.DWCommonApiMetadata;

import java.util.Map;
import java.util.Set;

/**
 * @ClassName DefaultUpdateMetadataService
 */
public class DefaultUpdateMetadataService extends UpdateMetadataService {
    private NacosRegistration nacosRegistration;
    private NacosServiceRegistry nacosServiceRegistry;

    private final NacosDiscoveryProperties nacosDiscoveryProperties;
    private DWDiscoveryProperties dwDiscoveryProperties;

    DWNamingClientProxy dwNamingClientProxy;



    public DefaultUpdateMetadataService(NacosRegistration nacosRegistration,
                             NacosServiceRegistry nacosServiceRegistry,
                             NacosDiscoveryProperties nacosDiscoveryProperties,
                             DWDiscoveryProperties dwDiscoveryProperties,    DWNamingClientProxy dwNamingClientProxy){
        this.nacosRegistration = nacosRegistration;
        this.nacosServiceRegistry = nacosServiceRegistry;
        this.nacosDiscoveryProperties = nacosDiscoveryProperties;
        this.dwDiscoveryProperties = dwDiscoveryProperties;
        this.dwNamingClientProxy=dwNamingClientProxy;
    }

    @Override
    public  void  updateInstanceMetadata( Map<String, int[]> metadata){

        // Set of APIs already published; when add returns false the API was seen before and gets
        // no new key.
        Set<DWAPiMetadata> apiSetV2 = dwDiscoveryProperties.getApiSetV2();
        for(Map.Entry<String, int[]> entry:metadata.entrySet()){
            DWCommonApiMetadata dwCommonApiMetadata = new DWCommonApiMetadata(entry.getKey(),entry.getValue());
            if(apiSetV2.add(dwCommonApiMetadata)){
                // Keys come from the global counter, so the first new API becomes dwapi.0, the
                // next dwapi.1, and no key repeats within the process.
                nacosDiscoveryProperties.getMetadata().put("dwapi." + ApiIndexV2.apiIndexV2.getAndIncrement(),dwCommonApiMetadata.getInstanceApi());
            }
        }
        // Registering again sends the updated instance metadata to Nacos; this runs even when no
        // entry was new.
        nacosServiceRegistry.register(nacosRegistration);
        dwDiscoveryProperties.initEaiApiSet();
    }
    @Override
    public void updateServiceMetadataIfNeed() throws NacosException {
        Service service = dwNamingClientProxy.queryService(nacosDiscoveryProperties.getService(), nacosDiscoveryProperties.getGroup());
        Map<String, String> metadata = service.getMetadata();
        Set<DWAPiMetadata> eaiSetV2 = dwDiscoveryProperties.getEaiSetV2();
        //只要有实例节点上的eai在service节点元数据中不存在，就需要更新service节点元数据
        boolean metadataChanged = false;

        for (DWAPiMetadata eaiApi: eaiSetV2) {
            if(!metadata.containsKey(eaiApi.getAPIid())) {
                metadataChanged = true;
                break;
            }
        }

        if(metadataChanged) {
            eaiSetV2.stream().forEach((eaiMetadata) -> {
                // putIfAbsent leaves existing keys untouched; each missing id is stored with
                // itself as the value, so id X becomes X=X.
                metadata.putIfAbsent(eaiMetadata.getAPIid(),eaiMetadata.getAPIid());
            });
            service.setMetadata(metadata);
            // The remote update runs only when an id was missing, so a service that is already
            // complete costs a single query.
            dwNamingClientProxy.updateService(service,new NoneSelector());
        }
    }

    @Override
    public void updateInstanceMetadata(String appId, Map<String, int[]> eaiScanResult) {
        updateInstanceMetadata(eaiScanResult);
    }

    @Override
    public void updateServiceMetadataIfNeed(String appId) throws NacosException {
        updateServiceMetadataIfNeed();
    }
}

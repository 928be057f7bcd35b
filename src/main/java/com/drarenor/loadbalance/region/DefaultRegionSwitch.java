/*
 * Filters a service's instances per tenant using Apollo namespaces: <service>_ar maps each image
 * name to its active region, and <service>_<image>_tr lists per region the tenants pinned there.
 * loadRouteMap turns these into a tenant to image to region map at construction and on any change
 * in those namespaces, after which onChange publishes a RegionSwitchEvent. An instance passes with
 * no image name, or when its region equals the tenant's pinned region or, failing that, the active
 * region.
 */
package com.drarenor.loadbalance.region;

import com.ctrip.framework.apollo.Config;
import com.ctrip.framework.apollo.ConfigChangeListener;
import com.ctrip.framework.apollo.ConfigService;
import com.ctrip.framework.apollo.model.ConfigChangeEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.ApplicationContext;

/**
 * 默认的按地区路由功能
 */
public class DefaultRegionSwitch implements RegionSwitch, ConfigChangeListener {
    private static Log log = LogFactory.getLog(DefaultRegionSwitch.class);
    /**
     * Blank tenant ids are looked up in the route map under this fixed key.
     */
    private  static String NULL_TENANTID="NULL@@TENANTID";

    ApplicationContext applicationContext;
    private String serviceName;
    /**
     * Tenant id to image name to region, holding only tenants listed under a region other than the
     * image's active one.
     */
    private Map<String,Map<String,String>> preMap=new ConcurrentHashMap<String,Map<String,String>>();
    public DefaultRegionSwitch(String serviceName,ApplicationContext applicationContext) {
        this.applicationContext=applicationContext;
        this.serviceName=serviceName;

        String ar=serviceName+"_ar";
        Config config= ConfigService.getConfig(ar);
        config.addChangeListener(this);

        loadRouteMap();
    }

    @Override
    public Optional<Predicate<? super ServiceInstance>> getRegionPredicate(String tenantId) {

        return getPredicate(StringUtils.isBlank(tenantId)?NULL_TENANTID:tenantId);    }


    private Optional<Predicate<? super ServiceInstance>> getPredicate(String tenantId){
        // The Optional is never empty; the lambda reads the route map and active regions at each
        // test, so later reloads reach predicates already handed out.
        return Optional.of(serviceInstance -> {
            String instanceImage = serviceInstance.getMetadata().get("APPIMAGENAME");
            String instanceRegion = serviceInstance.getMetadata().get("STATEMODE");

            if(StringUtils.isBlank(instanceImage)){
                return true;
            }

            //获取ar的规则
            String arNameSpace=serviceName+"_ar";
            Config arConfig= ConfigService.getConfig(arNameSpace);

            //如果有专属规则，走专属规则
            String targetRegion=getTargetRegion(instanceImage,tenantId);
            //如果专属规则找不到，走ar的默认规则
            if(StringUtils.isBlank(targetRegion)){

                // Example: with imgA=east and no pinned region, an imgA instance in east passes,
                // while one in west or with no region fails.
                if(arConfig.getProperty(instanceImage,"").equals(instanceRegion)) {
                    return true;
                }
            }else{
                if(targetRegion.equals(instanceRegion)){
                    return true;
                }
            }
            return false;
        });
    }

    @Override
    public void onChange(ConfigChangeEvent changeEvent) {
        synchronized (preMap) {
            loadRouteMap();
        }
        // The service's balancer drops its cached instance lists on this event.
        applicationContext.publishEvent(new RegionSwitchEvent(this, serviceName));
    }

    public void loadRouteMap(){
        Map<String,Map<String,String>> newMap = new ConcurrentHashMap<String,Map<String,String>>();
        //获取ar的规则
        String arNameSpace=serviceName+"_ar";
        Config arConfig= ConfigService.getConfig(arNameSpace);

        //遍历每个镜像名称
        Set<String> imageNames=arConfig.getPropertyNames();
        for(String imageName:imageNames){
            //获取每个镜像的规则
            String imagedTrName=serviceName+"_"+imageName+"_tr";
            Config imagedTrConfig= ConfigService.getConfig(imagedTrName);
            // Registering here makes tenant changes in each image's tr namespace trigger a reload
            // too.
            imagedTrConfig.addChangeListener(this);
            String activeRegion=arConfig.getProperty(imageName,"");

            if(StringUtils.isBlank(activeRegion)){
                continue;
            }

            //将非生效分区下的租户映射到该分区
            List<String> preRegions=imagedTrConfig.getPropertyNames().stream().filter(regionName->!activeRegion.equals(regionName)).collect(Collectors.toList());
            for(String preRegion:preRegions){
                String[] preTenantIds = imagedTrConfig.getArrayProperty(preRegion,",",new String[]{});
                for(String preTenantId:preTenantIds){
                    Map<String,String> imageMapPreRegion=newMap.get(preTenantId);
                    if(null==imageMapPreRegion){
                        imageMapPreRegion=new ConcurrentHashMap<String, String>();
                        newMap.put(preTenantId,imageMapPreRegion);
                    }
                    // A tenant listed under several non-active regions for one image keeps the
                    // region visited last.
                    imageMapPreRegion.put(imageName,preRegion);
                }
            }

        }
        //移除未指定的
        for(Map.Entry<String,Map<String,String>> storeEntry: preMap.entrySet()){
            if(!newMap.containsKey(storeEntry.getKey())){
                preMap.remove(storeEntry.getKey());
            }
        }
        //覆盖已经存在的
        for(Map.Entry<String,Map<String,String>> storeEntry: newMap.entrySet()){
            preMap.put(storeEntry.getKey(),storeEntry.getValue());
        }

    }

    String getTargetRegion(String imageName,String tenantId){
        // An unknown tenant or image gives null, sending the predicate to the active region.
        return preMap.getOrDefault(tenantId,new HashMap<>()).get(imageName);
    }
}

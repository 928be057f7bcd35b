/*
 * Picks one service instance per outgoing HTTP request for a single discovery service. It narrows
 * candidates by tenant service version, by request-specific matching against instance metadata,
 * and by region. choose reads the current request and tenant, takes the first matcher delegate
 * that accepts the request, and resolves candidates through a two-level cache: first by tenant
 * version, then by the delegate's cache key. The candidate list is then region-filtered and one
 * instance is picked round-robin from a shared counter. Nacos naming events and region-switch
 * events for this service both clear the whole cache, so later lookups query discovery again.
 */
package com.drarenor.loadbalance.loadbalancer;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.drarenor.loadbalance.client.config.TenantServiceConfig;
import com.drarenor.loadbalance.exception.DWAPIServiceNotFoundException;
import com.drarenor.loadbalance.exception.DWStateModeServiceNotFoundException;
import com.drarenor.loadbalance.matcher.DWMatcher;
import com.drarenor.loadbalance.matcher.delegate.DWMatcherDelegate;
import com.drarenor.loadbalance.region.RegionSwitch;
import com.drarenor.loadbalance.region.RegionSwitchEvent;
import com.drarenor.loadbalance.util.DWLoadBalanceRequestUtils;
import com.drarenor.loadbalance.util.HttpRouteUtils;
import com.drarenor.loadbalance.watch.NacosServerListWatcher;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.ServiceInstanceChooser;
import org.springframework.context.ApplicationListener;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 客户端负载均衡--租户级
 */
public class DWClientTenantRoundLoadBalancer implements ServiceInstanceChooser, ApplicationListener<RegionSwitchEvent> {
    private static Log log = LogFactory.getLog(DWClientTenantRoundLoadBalancer.class);

    /**
     * Round-robin counter shared by every request on this balancer; it is seeded with a random
     * value in 0..999, so separate balancer objects start at different offsets.
     */
    private final AtomicInteger position;

    private DiscoveryClient discoveryClient;
    /**
     * Outer key is the tenant service version, inner key is the delegate's cache key; stored lists
     * are taken before region filtering, so a region change is handled by clearing, not by
     * re-filtering stored lists.
     */
    private Map<String, Cache<String, List<ServiceInstance>>> servicePathCacheMap;
    private TenantServiceConfig tenantServiceConfig;
    private String serviceId;
    private List<DWMatcherDelegate> matcherDelegates;
    private RegionSwitch regionSwitch;

    @Autowired
    List<DWMatcher> matchers;
    /**
     * Initial capacity and maximum entry count (defaults 300 and 600) of each per-version cache,
     * which choose builds lazily.
     */
    @Value("${dw.api.cache.inital:300}")
    private int api_cache_initial;
    @Value("${dw.api.cache.max:600}")
    private long api_cache_max;

    public DWClientTenantRoundLoadBalancer(DiscoveryClient discoveryClient, TenantServiceConfig tenantServiceConfig, String serviceId, NacosServerListWatcher nacosServerListWatcher, RegionSwitch regionSwitch, List<DWMatcherDelegate> matcherDelegates) throws NacosException {
        this.discoveryClient = discoveryClient;
        this.tenantServiceConfig = tenantServiceConfig;
        this.servicePathCacheMap = new ConcurrentHashMap<>();
        this.serviceId = serviceId;
        this.position = new AtomicInteger(new Random().nextInt(1000));
        this.regionSwitch=regionSwitch;
        this.matcherDelegates = matcherDelegates;

        // Any naming event for this service drops the cached lists of every tenant version, so the
        // next choose rebuilds them from discoveryClient.
        nacosServerListWatcher.watch(serviceId, event -> {
            if (event instanceof NamingEvent) {
                log.info("nacos NamingEvent in DWClientTenantRoundLoadBalancer  ServiceName:" + ((NamingEvent) event).getServiceName() + ",clusters:" + ((NamingEvent) event).getClusters());
                servicePathCacheMap.clear();
            }
        });
    }

    @Override
    public ServiceInstance choose(String serviceId) {
        HttpUriRequest request = DWLoadBalanceRequestUtils.getRequest();
        log.info("DWTenantRoundLoadBalancer choose start path:" + request.getURI().getPath());

        String tenantId = getTenantId();

        DWMatcherDelegate matcherDelegate = getMatcherDelegate(DWLoadBalanceRequestUtils.getRequest());
        String cacheKey = matcherDelegate.getCacheKey(DWLoadBalanceRequestUtils.getRequest());

        String tenantServiceVersion = tenantServiceConfig.getServiceVersion(tenantId);
        List<ServiceInstance> targetInstances = null;
        //双缓存 key1:租户版本,key2:api 双筛选缓存，保证获得相同的参与计算的空间
        Cache<String, List<ServiceInstance>> pathListCache = servicePathCacheMap.get(tenantServiceVersion);
        // A version's inner cache is created on its first request; when entries are evicted past
        // the maximum size, getInstances simply runs again for that key.
        if (Objects.isNull(pathListCache)) {
            pathListCache = CacheBuilder.newBuilder().initialCapacity(api_cache_initial).maximumSize(api_cache_max).build();
            servicePathCacheMap.put(tenantServiceVersion, pathListCache);
        }

        try {
            // A key with text is computed once and reused; a null, empty or whitespace-only key
            // bypasses the cache and queries discovery on every call.
            if(StringUtils.hasText(cacheKey)) {

                targetInstances = pathListCache.get(cacheKey, () -> {
                    return getInstances(tenantServiceVersion, request,matcherDelegate);
                });
            }else{
                targetInstances = getInstances(tenantServiceVersion, request,matcherDelegate);
            }
        } catch (ExecutionException e) {
            log.error("fail to find serviceInstances tenantId:" + tenantId + " cacheKey:" + cacheKey + " serviceId:" + serviceId + " version:" + tenantServiceVersion, e);
        }


        //通过筛选条件进行匹配 找到合适的ServiceInstance
        if (CollectionUtils.isEmpty(targetInstances)) {
            log.error("no service instance was found  after api filter tenantId:" + tenantId + " , serviceId:" + serviceId);
            throw new DWAPIServiceNotFoundException(HttpRouteUtils.API_INSTANCE_NOT_FOUND_ERROR_MESSAGE + serviceId);
        }

        // Filtering runs on a new list, so the cached list is never narrowed; with no predicate
        // present, all candidates stay.
        Optional<Predicate<? super ServiceInstance>> regionPredicateOptional=regionSwitch.getRegionPredicate(getTenantId());
        if(regionPredicateOptional.isPresent()&& !CollectionUtils.isEmpty(targetInstances)) {
            targetInstances=targetInstances.stream().filter(regionPredicateOptional.get()).collect(Collectors.toList());
        }

        // If the region filter removed every candidate, selectInstance returns null and the
        // state-mode exception is raised instead of the API one.
        ServiceInstance serviceInstance = selectInstance(targetInstances);
        if (null == serviceInstance) {
            log.error("no service instance was found  after region filter tenantId:" + tenantId + " , serviceId:" + serviceId);
            throw new DWStateModeServiceNotFoundException(HttpRouteUtils.STATEMODE_INSTANCE_NOT_FOUND_ERROR_MESSAGE + serviceId);
        }
        return serviceInstance;
    }

    /**
     *  api 匹配机制:
     * 以租户版本为主版本 ,默认版本为从版本。api 筛选首选租户版本,次选默认版本。
     */
    List<ServiceInstance> getInstances(String tenantServiceVersion, HttpUriRequest request,DWMatcherDelegate matcher) {
        List<ServiceInstance> discoverInstances = null;
        // The "default" version skips the tenant-version pass and matches across all instances
        // with versionAble false.
        if (!"default".equals(tenantServiceVersion)) {
            // Tenant pass: keep instances whose metadata "version" equals the tenant version, then
            // match them with versionAble true. Example: tenant version "2.0", instance A on 2.0
            // not matching, B on 1.0 matching; the pass is empty, and the fallback below, over all
            // instances with versionAble false, returns B if the delegate accepts it.
            discoverInstances = discoveryClient.getInstances(serviceId).stream().filter(instance ->
                    (tenantServiceVersion.equals(instance.getMetadata().get("version")))).collect(Collectors.toList());

            discoverInstances = discoverInstances.stream().filter(instance ->
                    instanceMatch(instance, request,matcher,true)).collect(Collectors.toList());
        }

        // Also reached when the tenant pass found nothing; this result may itself be empty, which
        // choose reports as DWAPIServiceNotFoundException.
        if (CollectionUtils.isEmpty(discoverInstances)) {
            discoverInstances = discoveryClient.getInstances(serviceId).stream().filter(instance ->
                    instanceMatch(instance, request,matcher,false)).collect(Collectors.toList());
        }

        return discoverInstances;
    }

    /**
     * Thin bridge; all metadata and path rules live in the delegate's match.
     */
    public boolean instanceMatch(ServiceInstance serviceInstance, HttpUriRequest request, DWMatcherDelegate matcherDelegate,boolean versionAble) {
        return matcherDelegate.match(serviceInstance,request,versionAble);
    }

    /**
     * Returns true once any metadata entry named prefix.n.suffix matches the request via matcher,
     * scanning n from 0. The scan stops at the first missing index, so with keys p.0.s and p.2.s
     * only p.0.s is ever checked.
     */
    public boolean instancePathMatch(ServiceInstance serviceInstance, HttpUriRequest request, DWMatcher matcher,String prefix,String suffix) {
        String loadbalanceVersion = null;
        Map<String, String> metadata = serviceInstance.getMetadata();
        if (!CollectionUtils.isEmpty(metadata)) {
            loadbalanceVersion = metadata.get("loadbalance_version");
        }

        //如果V1版本，遍历元数据中的urlPath，如果有一个匹配上，则返回true
        int index = 0;
        while (true) {
            // Example: prefix "api", suffix "url" and index 1 build the key "api.1.url".
            String key = String.format(prefix + ".%d."+suffix, index);
            if (!metadata.containsKey(key)) {
                return false;
            } else {
                String pathRegex = metadata.get(key);
                if (matcher.match (pathRegex, request)) {
                    return true;
                }
            }
            index++;
        }
    }

    public <T> ServiceInstance choose(String serviceId, Request<T> request) {
        return null;
    }

    private ServiceInstance selectInstance(List<ServiceInstance> serviceInstanceList) {
        if (CollectionUtils.isEmpty(serviceInstanceList)) return null;
        // A null or empty list gives null above. The mask keeps the index non-negative after wrap:
        // incrementing from Integer.MAX_VALUE yields Integer.MIN_VALUE, which masks to 0. Example:
        // counter 41 becomes 42; with 5 instances this picks index 42 % 5 = 2.
        int pos = this.position.incrementAndGet() & Integer.MAX_VALUE;
        return serviceInstanceList.get(pos % serviceInstanceList.size());
    }

    private String getTenantId() {
        return  DWLoadBalanceRequestUtils.getTenantId();
    }

    /**
     * The first delegate in list order whose canApply accepts the request wins; if none does, get
     * throws NoSuchElementException.
     */
    private DWMatcherDelegate getMatcherDelegate(HttpUriRequest request) {
       return this.matcherDelegates.stream().filter(dwMatcherDelegate -> dwMatcherDelegate.canApply(request)).findFirst().get();
    }

    @Override
    public void onApplicationEvent(RegionSwitchEvent regionSwitchEvent) {
        // Only switches naming this balancer's service matter; they clear the caches of every
        // tenant version.
        if(regionSwitchEvent.getServiceName().equals(this.serviceId)) {
            this.servicePathCacheMap.clear();
        }
    }


}

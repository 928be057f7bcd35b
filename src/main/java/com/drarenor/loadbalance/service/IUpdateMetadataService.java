package com.drarenor.loadbalance.service;

import com.alibaba.nacos.api.exception.NacosException;

import java.util.Map;

/**
 * Publishes this instance's APIs (API id to its tags) as Nacos instance metadata, and its EAI API
 * ids as service metadata.
 */
public interface IUpdateMetadataService {

    void updateInstanceMetadata(Map<String, int[]> metadata);

    void updateServiceMetadataIfNeed() throws NacosException;

    void updateInstanceMetadata(String appId, Map<String, int[]> metadata);

    void updateServiceMetadataIfNeed(String appId) throws NacosException;
}

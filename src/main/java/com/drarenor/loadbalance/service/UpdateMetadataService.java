package com.drarenor.loadbalance.service;

/**
 * Base of the metadata publishers.
 */
public abstract class UpdateMetadataService implements IUpdateMetadataService {
}

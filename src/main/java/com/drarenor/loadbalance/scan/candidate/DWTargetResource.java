package com.drarenor.loadbalance.scan.candidate;

/**
 * A resource, given by the hosting platform, whose APIs are scanned for publishing.
 */
public class DWTargetResource {
}

/*
 * Empty class that declares no fields, properties or methods.
 */
package com.drarenor.loadbalance.scan;

public class DWVersionedPathProperties {
}

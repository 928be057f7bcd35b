package com.drarenor.loadbalance.extend.spi;

/**
 * Ordering of route processes; the lowest value is preferred.
 */
public interface Ordered {

	/**
	 * Processes that do not override this sort last, since the lowest value wins.
	 */
	default int getOrder() {
		return Integer.MAX_VALUE;
	}
	
}

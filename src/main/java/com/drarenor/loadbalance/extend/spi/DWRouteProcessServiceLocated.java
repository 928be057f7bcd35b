/*
 * Finds DWRouteProcess extensions through ServiceLoader and keeps one per class loader in
 * extendProcessMap, taking the lowest-order provider each loader offers. load() fills the map at
 * three levels in order: the system class loader as platform, then the application loader, then
 * the module loaders supplied by the loadbalanceClassLoaderProvider bean. A loader with no
 * provider of its own falls back to the application process, then the platform process, then a
 * DummyRouteProcess that leaves the host unchanged. getPriorityProcess resolves the current
 * thread's loader the same way at call time and caches the answer.
 */
package com.drarenor.loadbalance.extend.spi;

import com.obnenia.component.loadbalance.api.LoadbalanceClassLoaderProvider;
import com.drarenor.app.module.spring.SpringContextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.util.CollectionUtils;

public class DWRouteProcessServiceLocated {

	private static Log log = LogFactory.getLog(DWRouteProcessServiceLocated.class);

	/**
	 * Shared cache keyed by class loader; being a ConcurrentHashMap, it lets concurrent callers
	 * read and insert lazily without locking.
	 */
	public static Map<ClassLoader, DWRouteProcess> extendProcessMap = new ConcurrentHashMap<ClassLoader, DWRouteProcess>();

	// 服务实例
	public static DWRouteProcess platformProcess = null;

	/**
	 * Set by loadApplicationProcess and used as the first fallback; it stays null when the
	 * application loader offers no provider.
	 */
	public static DWRouteProcess applicationProcess = null;

	private static DummyRouteProcess dummyRouteProcess = new DummyRouteProcess();

	/**
	 * Each level is caught separately, so a failure at one level neither stops startup nor skips
	 * the others. Platform and application load before the modules, so a module with no extension
	 * of its own falls back to them.
	 */
	public static void load() {
		try {
			loadPlatformProcess();
		} catch (Throwable e) {
			// 不影响启动
			log.error("load platform appid mapping service error,", e);
		}
		try {
			loadApplicationProcess();
		} catch (Throwable e) {
			// 不影响启动
			log.error("load application appid mapping service error,", e);
		}

		try {
			loadModuleProcess();
		} catch (Throwable e) {
			// 不影响启动
			log.error("load module appid mapping service error,", e);
		}

	}

	public static DWRouteProcess getPriorityProcess() {
		ClassLoader classLoader = deduceClassLoader();
		DWRouteProcess extendProcess = extendProcessMap.get(classLoader);
		// A loader not mapped by load() is resolved here. Whatever is picked, fallback included,
		// is cached, so a platform or application process set afterwards does not replace it.
		if (extendProcess == null && classLoader != null) {
			List<DWRouteProcess> extendProcesses = loadService(classLoader);
			if(CollectionUtils.isEmpty(extendProcesses)) {
				if(applicationProcess != null) {
					extendProcessMap.put(classLoader, applicationProcess);
					return applicationProcess;
				}
				
				if(platformProcess != null) {
					extendProcessMap.put(classLoader, platformProcess);
					return platformProcess;
				}
				
				extendProcessMap.put(classLoader, dummyRouteProcess);
				return dummyRouteProcess;
				
			} else {
				extendProcessMap.put(classLoader, extendProcesses.get(0));
				return extendProcesses.get(0);
			}
			
		} else {
			return extendProcess;
		}
		
	}

	public static List<DWRouteProcess> loadPlatformProcess() {
		// The system class loader stands for the platform level; an empty result leaves
		// platformProcess null and adds no map entry.
		List<DWRouteProcess> extendProcesses = loadService(ClassLoader.getSystemClassLoader());
		if (!CollectionUtils.isEmpty(extendProcesses)) {
			platformProcess = extendProcesses.get(0);
			extendProcessMap.put(ClassLoader.getSystemClassLoader(), platformProcess);
		}
		return extendProcesses;
	}

	public static List<DWRouteProcess> loadApplicationProcess() {
		// An exception from this bean lookup propagates to load(), which logs it and continues
		// with the module level.
		LoadbalanceClassLoaderProvider classLoaderProvider = (LoadbalanceClassLoaderProvider) SpringContextUtils
				.getBean("loadbalanceClassLoaderProvider");
		ClassLoader classLoader = classLoaderProvider.getApplicationClassLoader();
		List<DWRouteProcess> extendProcesses = loadService(classLoader);
		if (!CollectionUtils.isEmpty(extendProcesses)) {
			applicationProcess = extendProcesses.get(0);
			extendProcessMap.put(classLoader, applicationProcess);
		}
		return extendProcesses;
	}

	public static void loadModuleProcess() {
		LoadbalanceClassLoaderProvider classLoaderProvider = (LoadbalanceClassLoaderProvider) SpringContextUtils
				.getBean("loadbalanceClassLoaderProvider");
		Map<String, ClassLoader> moduleClassLoaderMap = classLoaderProvider.getModuleClassLoaders();

		// With no module loaders nothing is mapped here, and module lookups are left to
		// getPriorityProcess.
		if (CollectionUtils.isEmpty(moduleClassLoaderMap)) {
			return;
		}

		for (Map.Entry<String, ClassLoader> moduleClassLoaderEntry : moduleClassLoaderMap.entrySet()) {
			ClassLoader moduleClassLoader = moduleClassLoaderEntry.getValue();
			List<DWRouteProcess> extendProcesses = loadService(moduleClassLoader);
			if (!CollectionUtils.isEmpty(extendProcesses)) {
				// Same fallback chain as getPriorityProcess, so each module gets a process eagerly
				// rather than on first lookup.
				extendProcessMap.put(moduleClassLoader, extendProcesses.get(0));
			} else {
				if (applicationProcess != null) {
					extendProcessMap.put(moduleClassLoader, applicationProcess);
				} else {
					if (platformProcess != null) {
						extendProcessMap.put(moduleClassLoader, platformProcess);
					} else {
						extendProcessMap.put(moduleClassLoader, dummyRouteProcess);
					}
				}
			}
		}
	}

	public static List<DWRouteProcess> loadService(ClassLoader classLoader) {

		ServiceLoader<DWRouteProcess> load = ServiceLoader.load(DWRouteProcess.class, classLoader);

		Iterator<DWRouteProcess> iterator = load.iterator();

		ArrayList<DWRouteProcess> extendProcesses = new ArrayList<DWRouteProcess>();
		while (iterator.hasNext()) {
			extendProcesses.add(iterator.next());
		}

		// The ascending sort puts the lowest order first: providers with orders 10 and 5 come back
		// as 5, 10, and index 0 wins. Providers keeping the default order get Integer.MAX_VALUE,
		// and the stable sort leaves ties in discovery order.
		extendProcesses.sort(Comparator.comparingInt(DWRouteProcess::getOrder));

		return extendProcesses;
	}

	private static DWRouteProcess deduceExtendProcess() {
		
		return null;
	}

	/**
	 * Tries the thread context loader, then this class's loader, then the system loader, and
	 * returns null only if all three fail.
	 */
	private static ClassLoader deduceClassLoader() {

		ClassLoader cl = null;
		try {
			cl = Thread.currentThread().getContextClassLoader();
		} catch (Throwable ex) {
			// Cannot access thread context ClassLoader - falling back
		}
		if (cl == null) {
			// No thread context class loader -> use class loader of this class.
			cl = DWRouteProcessServiceLocated.class.getClassLoader();
			if (cl == null) {
				// getClassLoader() returning null indicates the bootstrap ClassLoader
				try {
					cl = ClassLoader.getSystemClassLoader();
				} catch (Throwable ex) {
					// Cannot access system ClassLoader - oh well, maybe the caller can live with
					// null...
				}
			}
		}
		return cl;
	}

}

/*
 * Checks how route-process extensions are found through META-INF/services provider files in class
 * loaders built in a temp dir. loadService must put the lowest order at the head. load gets the
 * application and module loaders from a LoadbalanceClassLoaderProvider bean in a Spring context.
 * It must give a module that has no process of its own the application's instance, and fall back
 * to DummyRouteProcess when neither loader has one.
 */
package com.drarenor.loadbalance.extend.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.drarenor.app.module.spring.SpringContextUtils;
import com.obnenia.component.loadbalance.api.LoadbalanceClassLoaderProvider;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

class DWRouteProcessServiceLocatedTest {

    /**
     * Late and Early are public static nested classes with no-arg constructors, so the service
     * loader can create them by name. They differ only in getOrder, 5 against 1.
     */
    public static class Late implements DWRouteProcess {
        public HttpHost beforeRoute(HttpHost httpHost, HttpRequest request) {
            return httpHost;
        }

        public int getOrder() {
            return 5;
        }
    }

    public static class Early extends Late {
        public int getOrder() {
            return 1;
        }
    }

    @TempDir
    Path dir;

    ClassLoader loader(String... processes) throws Exception {
        // The directory is named by the count of processes, so loader() and loader(late, early)
        // write separate trees, 0 and 2.
        Path services = Files.createDirectories(dir.resolve(processes.length + "/META-INF/services"));
        // The provider file is named after the DWRouteProcess interface and holds one class name
        // per line; with no arguments it is empty. The parent loader is the test's own, so listed
        // classes resolve from it.
        Files.writeString(services.resolve(DWRouteProcess.class.getName()), String.join("\n", processes));
        return new URLClassLoader(new URL[] {dir.resolve(processes.length + "/").toUri().toURL()}, getClass().getClassLoader());
    }

    void load(ClassLoader application, ClassLoader module) {
        // load keeps its results in static fields, so these are reset before each call and the
        // second load in the test starts from nothing.
        DWRouteProcessServiceLocated.applicationProcess = null;
        DWRouteProcessServiceLocated.extendProcessMap.clear();
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("loadbalanceClassLoaderProvider", LoadbalanceClassLoaderProvider.class, () -> new LoadbalanceClassLoaderProvider() {
            public ClassLoader getApplicationClassLoader() {
                return application;
            }

            public Map<String, ClassLoader> getModuleClassLoaders() {
                return Map.of("module", module);
            }
        });
        context.refresh();
        // Installs the context in the static SpringContextUtils holder before load is called.
        new SpringContextUtils().setApplicationContext(context);
        DWRouteProcessServiceLocated.load();
    }

    @Test
    void lowestOrderWinsThenApplicationThenDummy() throws Exception {
        ClassLoader withProcesses = loader(Late.class.getName(), Early.class.getName());
        ClassLoader without = loader();
        // Late is listed first, yet the head of the result has order 1, so the list is ordered by
        // getOrder, not by file order.
        assertEquals(1, DWRouteProcessServiceLocated.loadService(withProcesses).get(0).getOrder());

        // Only the application loader has processes, so the module loader's entry must be the very
        // same application instance, and that instance is Early.
        load(withProcesses, without);
        assertSame(DWRouteProcessServiceLocated.applicationProcess, DWRouteProcessServiceLocated.extendProcessMap.get(without));
        assertEquals(Early.class, DWRouteProcessServiceLocated.applicationProcess.getClass());

        // With no process in either loader, the module falls back to a DummyRouteProcess.
        load(without, without);
        assertEquals(DummyRouteProcess.class, DWRouteProcessServiceLocated.extendProcessMap.get(without).getClass());
    }
}

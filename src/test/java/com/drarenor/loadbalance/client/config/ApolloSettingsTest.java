/*
 * Writes settings with ApolloFiles and reads them back through DWDefaultTenantServiceConfig and
 * DefaultRegionSwitch built directly, without starting an application.
 */
package com.drarenor.loadbalance.client.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarenor.loadbalance.region.DefaultRegionSwitch;
import com.drarenor.loadbalance.support.ApolloFiles;

import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.support.GenericApplicationContext;

class ApolloSettingsTest {

    @Test
    void tenantVersionsFromTheServiceNamespace() throws Exception {
        // Each line maps a version to a comma-separated list of tenants, so t1 and t2 both get v2.
        ApolloFiles.write("settings_tv", "v2=t1,t2\nv3=t3\n");
        DWDefaultTenantServiceConfig config = new DWDefaultTenantServiceConfig("settings");
        assertEquals("v2", config.getServiceVersion("t2"));
        assertEquals("v3", config.getServiceVersion("t3"));
        // A tenant on no line, and a null tenant, both get default.
        assertEquals("default", config.getServiceVersion("t9"));
        assertEquals("default", config.getServiceVersion(null));
    }

    @Test
    void listedTenantGoesToItsRegionOthersToTheActiveOne() throws Exception {
        ApolloFiles.write("regions_ar", "img=east\n");
        ApolloFiles.write("regions_img_tr", "west=t2,t3\neast=t1\n");
        // An unrefreshed GenericApplicationContext is enough to build the switch.
        DefaultRegionSwitch regionSwitch = new DefaultRegionSwitch("regions", new GenericApplicationContext());
        ServiceInstance east = instance(Map.of("APPIMAGENAME", "img", "STATEMODE", "east"));
        ServiceInstance west = instance(Map.of("APPIMAGENAME", "img", "STATEMODE", "west"));
        ServiceInstance plain = instance(Map.of());
        // t3 is listed under west, so its predicate keeps west instances, drops east ones and
        // keeps an instance without region metadata.
        Predicate<? super ServiceInstance> listed = regionSwitch.getRegionPredicate("t3").get();
        assertTrue(listed.test(west));
        assertFalse(listed.test(east));
        assertTrue(listed.test(plain));
        // t1 is listed under east, which is also the active region of img.
        Predicate<? super ServiceInstance> other = regionSwitch.getRegionPredicate("t1").get();
        assertTrue(other.test(east));
        assertFalse(other.test(west));
    }

    static ServiceInstance instance(Map<String, String> metadata) {
        // Instance id i, service regions, port 80, not secure; only the metadata differs between
        // instances.
        return new DefaultServiceInstance("i", "regions", "127.0.0.1", 80, false, metadata);
    }
}

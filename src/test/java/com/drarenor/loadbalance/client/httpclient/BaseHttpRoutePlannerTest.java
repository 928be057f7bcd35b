package com.drarenor.loadbalance.client.httpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drarenor.loadbalance.config.request.LoadbalanceRequestConfig;
import com.drarenor.loadbalance.properties.auth.AuthenProperties;
import com.drarenor.loadbalance.properties.multiple.MultipleAPPProperties;

import org.apache.http.client.config.RequestConfig;
import org.junit.jupiter.api.Test;

class BaseHttpRoutePlannerTest {

    @Test
    void requestConfigTakesTheConnectionRequestAndSocketTimeouts() {
        LoadbalanceRequestConfig config = new LoadbalanceRequestConfig();
        config.setConnectionRequestTimeout(100);
        config.setSocketTimeout(2000);
        RequestConfig requestConfig = new DWDefaultHttpLoadbalanceRoute(new AuthenProperties(), null, null, null,
                new MultipleAPPProperties(), config).getClientRequestConfig(config);
        assertEquals(100, requestConfig.getConnectionRequestTimeout());
        assertEquals(2000, requestConfig.getSocketTimeout());
    }
}

/*
 * Checks that DefaultTenantIdService resolves a token through the given UserTokenService, which
 * knows only "tok", and caches the answer.
 */
package com.drarenor.loadbalance.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.drarenor.iam.UserTokenService;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.junit.jupiter.api.Test;

class DefaultTenantIdServiceTest {

    @Test
    void tokenResolvesThroughIamOnceThenFromCache() throws Exception {
        DefaultTenantIdService service = new DefaultTenantIdService();
        service.userTokenService = spy(new UserTokenService(Map.of("tok", "t1")));
        assertEquals("t1", service.getTenantId("tok"));
        assertEquals("t1", service.getTenantId("tok"));
        // verify with no count means exactly once, so the second lookup must have come from the
        // cache.
        verify(service.userTokenService).verifyToken("tok");
        // An unknown token, answered 401 by the token service, surfaces as ExecutionException. A
        // blank token yields null.
        assertThrows(ExecutionException.class, () -> service.getTenantId("forged"));
        assertNull(service.getTenantId(" "));
    }
}

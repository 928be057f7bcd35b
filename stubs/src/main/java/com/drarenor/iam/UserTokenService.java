package com.drarenor.iam;

import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the IAM sign-in service: it knows only the tokens it is given at construction,
 * each with its tenant id. A known token answers 200 with {"tenantId":"..."}, any other 401.
 */
public class UserTokenService {

    private final Map<String, String> tenantIdsByToken;

    public UserTokenService(Map<String, String> tenantIdsByToken) {
        this.tenantIdsByToken = tenantIdsByToken;
    }

    public HttpResponseModel verifyToken(String token) {
        String tenantId = tenantIdsByToken.get(token);
        if (tenantId == null) {
            return new HttpResponseModel(401, new JSONObject().put("message", "invalid token").toString());
        }
        return new HttpResponseModel(200, new JSONObject().put("tenantId", tenantId).toString());
    }
}

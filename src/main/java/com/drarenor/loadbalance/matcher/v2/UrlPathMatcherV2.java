/*
 * Decides whether a request's path hits an API listed in instance metadata under consecutive keys
 * dwapi.0, dwapi.1 and so on, each shaped apiId|tag. Tag bits choose how apiId becomes a path: bit
 * 2 puts it under the context path plus /restful/standard/, bit 16 directly under the context
 * path, and bit 1 compares it segment by segment as a service interface with the HTTP method
 * folded in. One matching entry is enough, the matcher applies to every request and is ordered
 * last, and results are cached per URI path.
 */
package com.drarenor.loadbalance.matcher.v2;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpUriRequest;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpMethod;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

@Order(Ordered.LOWEST_PRECEDENCE)
public class UrlPathMatcherV2 extends DWAbstractMatcherV2 {
    AntPathMatcher antPathMatcher = new AntPathMatcher();

    @Override
    public boolean canApply(HttpUriRequest httpUriRequest) {
        return true;
    }

    @Override
    public String getCacheKey(HttpUriRequest httpUriRequest) {
        return httpUriRequest.getURI().getPath();
    }

    @Override
    public boolean match(Map<String, String> metadata, HttpUriRequest httpUriRequest, boolean versionAble) {
        // A missing context path falls back to empty, and the builder collapses the repeated
        // slashes this leaves.
        String contextPath = metadata.getOrDefault("server_context_path", "");
        String requestPath = "";
        try {
            requestPath = httpUriRequest.getURI().toURL().getPath();
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }

        // Keys are read in order until the first missing index, so a gap such as dwapi.1 missing
        // hides every later entry.
        for (int i = 0; ; i++) {
            String key = String.format("dwapi.%d", i);
            if (!metadata.containsKey(key)) {
                break;
            }
            String api = metadata.get(key);
            String[] apiSplits = api.split("\\|");
            // Entries without exactly one separator, including user| with an empty tag, are
            // skipped.
            if(apiSplits.length != 2)
                continue;
            String apiId = apiSplits[0];           
            // A tag that is not a decimal integer throws and ends matching for the whole request.
            int tag = Integer.parseInt(apiSplits[1]);
            // XOR is true when they differ, so only entries whose versionability equals versionAble
            // are considered.
            if(isVersionAble(new int[] {tag}) ^ versionAble)
                continue;

            // 标准 restful 接口
            if (2 == (tag & 2)) {
                // Bits are tested in order, so a tag with both 2 and 16 is only tried as a
                // standard path; context path app and apiId user/{id} give
                // /app/restful/standard/user/{id}.
                UriComponents restfulUriComponents = UriComponentsBuilder
                        .newInstance().path("/").path(contextPath).path("/").path("/restful/standard/").path(apiSplits[0]).build();
                String fullpath = restfulUriComponents.getPath();

                if(match(fullpath, requestPath))
                    return true;
            // restful 接口
            } else if (16 == (tag & 0x10)) {
                UriComponents restfulUriComponents = UriComponentsBuilder
                        .newInstance().path("/").path(contextPath).path("/").path(apiSplits[0]).build();
                String fullpath = restfulUriComponents.getPath();

                if(match(fullpath, requestPath))
                    return true;
            // 服务接口
            } else if (1 == (tag & 1)) {
                // Example: apiId /order/IUserService/getProfile splits into an empty part, order,
                // IUserService, getProfile; GET /ctx/api/order/user/profile has segment 3 equal to
                // order, user becomes IUserService and the method becomes getProfile.
                String[] subParts = apiId.split("/");
                String[] requestSplits = requestPath.split("/");
                if(subParts.length<4)
                    continue;
                if(requestSplits.length < 5 || !requestSplits[3].equals(subParts[1]))
                    continue;

                //post 方法需要外加判断
                if (HttpMethod.POST.name().equalsIgnoreCase(httpUriRequest.getMethod()) && requestSplits.length >= 5) {
                    if(subParts[2].equals(requestSplits[4]) || subParts[2].equals("I"+StringUtils.capitalize(requestSplits[4])+ "Service" )){
                        if(serviceMethodMatch(httpUriRequest.getMethod(), requestSplits, subParts[3])){
                            return true;
                        }
                    }
                } else if (requestSplits.length >= 5) {
                    String resource = requestSplits[4];
                    resource = StringUtils.capitalize(resource);
                    String serviceName = "I" + resource + "Service";
                    if(subParts[2].equals(serviceName)){
                        if(serviceMethodMatch(httpUriRequest.getMethod(), requestSplits, subParts[3])){
                            return true;
                        }
                    }
                }

            }   
        }

        return false;
    }

    /**
     * Joins the lowercased HTTP method with each segment from index 5 on, capitalized, so GET
     * .../user/profile/detail gives getProfileDetail; a POST with exactly one extra segment also
     * matches that segment as written, e.g. doSave.
     */
    private boolean serviceMethodMatch(String requestMethodName, String[] uriParts, String pattern){
        String methodName = requestMethodName.toLowerCase();
        if (uriParts.length > 5) {
            String[] subResourceArray = Arrays.copyOfRange(uriParts, 5, uriParts.length);
            for (String subResource : subResourceArray) {
                methodName += StringUtils.capitalize(subResource);
            }
        }
        if (methodName.equals(pattern)) {
            return true;
        } else if (uriParts.length == 6 && HttpMethod.POST.name().equalsIgnoreCase(requestMethodName) && uriParts[5].equals(pattern)) {
            return true;
        }

        return false;
    }

    /**
     * Tries exact equality, the Ant pattern, the pattern plus a trailing slash, then, without a
     * dot, the pattern plus .*; so /app/user/{id} accepts /app/user/5, /app/user/5/ and
     * /app/user/5.json.
     */
    private boolean match(String pattern, String lookupPath){
        if(pattern.equals(lookupPath))
            return true;

        if(antPathMatcher.match(pattern, lookupPath))
            return true;

        if(!pattern.endsWith("/") && antPathMatcher.match(pattern + "/", lookupPath) )
            return true;

        //包含后缀
        boolean hasSuffix = pattern.indexOf('.') != -1;
        if (!hasSuffix && antPathMatcher.match(pattern + ".*", lookupPath)){
            return true;
        }
        
        return false;
    }
}

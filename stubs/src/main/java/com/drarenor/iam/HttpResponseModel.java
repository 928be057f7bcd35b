package com.drarenor.iam;

/**
 * Stand-in for the IAM client's response: an HTTP status code and its body.
 */
public class HttpResponseModel {

    private final int httpStatusCode;
    private final String responseBody;

    public HttpResponseModel(int httpStatusCode, String responseBody) {
        this.httpStatusCode = httpStatusCode;
        this.responseBody = responseBody;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public String toString() {
        return httpStatusCode + " " + responseBody;
    }
}

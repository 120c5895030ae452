package com.melritix.lanet.server.rest.webhooks;

import com.melritix.commons.util.ValidationUtils;

/**
 * Where a webhook subscriber is called back: the callback URL and the Authorization header value
 * sent with each call (may be null).
 */
public class SubscriberInfo {
    private final String url;
    private final String authorizationHeader;

    public SubscriberInfo(String url, String authorizationHeader) {
        ValidationUtils.checkEmptyString(url);
        this.url = url;
        this.authorizationHeader = authorizationHeader;
    }

    public String getUrl() {
        return url;
    }

    public String getAuthorizationHeader() {
        return authorizationHeader;
    }
}

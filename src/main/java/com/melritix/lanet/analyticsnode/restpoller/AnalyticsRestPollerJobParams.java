package com.melritix.lanet.analyticsnode.restpoller;

/**
 * REST Poller Job Params. This class helps to configure certain job params and
 * define kind of REST call to be made.
 */
public enum AnalyticsRestPollerJobParams {
    /**
     * Analytics HTTP Client instance.
     */
    ANALYTICS_HTTP_CLIENT("AnalyticsHTTPClient"),

    /**
     * LiveNX REST API endpoint URL.
     */
    LIVENX_ENDPOINT_URL("RestEndpoint"),

    /**
     * LiveNX Session ID
     */
    SESSION_ID("SessionId"),

    /**
     * Specifies the type of Data; could be poller, devices, etc. Whatever needs to be stored to S3
     */
    DATA_TYPE("DataType");

    /**
     * Each key names an entry in a Quartz JobDataMap.
     */
    private final String keyName;

    /**
     * ANALYTICS_HTTP_CLIENT is never put by the task classes. The jobs fail unless it is added to
     * the job or trigger data map.
     */
    private AnalyticsRestPollerJobParams(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyName() {
        return keyName;
    }
}

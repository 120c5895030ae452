package com.melritix.lanet.server.core.alerts2.servicenow;

/**
 * Thrown when a request to the ServiceNow REST API fails or its response cannot be parsed.
 */
public class ServiceNowApiException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceNowApiException(String message) {
        super(message);
    }

    public ServiceNowApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public ServiceNowApiException(Throwable cause) {
        super(cause);
    }
}

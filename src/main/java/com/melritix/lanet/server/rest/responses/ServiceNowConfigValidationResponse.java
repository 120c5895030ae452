package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.responses.alerting.ServiceNowConfigResponse;

/**
 * Result of validating a ServiceNow configuration: the status name and message, the configuration
 * that was checked, and whether it came with the request (else the saved one was checked).
 */
public class ServiceNowConfigValidationResponse extends MetadataWrappedResponse {

    private String status;
    private String statusMessage;
    private ServiceNowConfigResponse config;
    private boolean provided;

    public ServiceNowConfigValidationResponse() {
    }

    public ServiceNowConfigValidationResponse(String status, String statusMessage, ServiceNowConfigResponse config, boolean provided) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.config = config;
        this.provided = provided;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public ServiceNowConfigResponse getConfig() {
        return config;
    }

    public boolean isProvided() {
        return provided;
    }

    /**
     * name and message are the display text written to the response.
     */
    public enum ValidityStatus {
        VALID("Valid", "Configuration is valid"),
        INVALID("Invalid", "Configuration is invalid"),
        UNCONFIGURED("Unconfigured", "Not configured"),
        UNKNOWN("Unknown", "Configuration validity is unknown");

        private final String name;
        private final String message;

        ValidityStatus(String name, String message) {
            this.name = name;
            this.message = message;
        }

        public String getName() {
            return name;
        }

        public String getMessage() {
            return message;
        }
    }
}

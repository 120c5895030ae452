/*
 * Reports the outcome of checking an analytics configuration: a status name, a message, an
 * optional detail, the configuration itself and a provided flag. The ValidityStatus enum supplies
 * the name and message pair, the enum-taking constructor copies them into plain strings, and every
 * field also has a setter, so a response can be built empty and filled later.
 */
package com.melritix.lanet.server.rest.responses;

public class AnalyticsConfigValidationResponse extends MetadataWrappedResponse {

    private String status;
    private String statusMessage;
    private String statusMessageDetail;
    private AnalyticsConfigResponse config;
    private boolean provided;

    public AnalyticsConfigValidationResponse() {
        // Starts with every field null and provided false.
        this(null, null, null, null, false);
    }

    public AnalyticsConfigValidationResponse(ValidityStatus validityStatus, AnalyticsConfigResponse config, boolean provided) {
        // For example, INVALID yields status "Invalid" and statusMessage "Configuration is
        // invalid"; a null status leaves both null, and the detail is null here, left for
        // setStatusMessageDetail.
        this(validityStatus != null ? validityStatus.getName() : null,
                validityStatus != null ? validityStatus.getMessage() : null,
                null,
                config,
                provided
        );
    }

    public AnalyticsConfigValidationResponse(String status, String statusMessage, String statusMessageDetail,
                                             AnalyticsConfigResponse config, boolean provided) {
        this.status = status;
        this.statusMessage = statusMessage;
        this.statusMessageDetail = statusMessageDetail;
        this.config = config;
        this.provided = provided;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessageDetail() {
        return statusMessageDetail;
    }

    public void setStatusMessageDetail(String statusMessageDetail) {
        this.statusMessageDetail = statusMessageDetail;
    }

    public boolean isProvided() {
        return provided;
    }

    public void setProvided(boolean provided) {
        this.provided = provided;
    }

    public AnalyticsConfigResponse getConfig() {
        return config;
    }

    public void setConfig(AnalyticsConfigResponse config) {
        this.config = config;
    }

    public enum ValidityStatus {
        VALID("Valid", "Configuration is valid"),
        INVALID("Invalid", "Configuration is invalid"),
        UNCONFIGURED("Unconfigured", "Not configured"),
        UNKNOWN("Unknown", "Configuration validity is unknown");

        /**
         * This field shadows the enum's own name(): getName returns "Valid", while name() still
         * returns "VALID".
         */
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

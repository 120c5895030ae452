/*
 * Pairs CLI connection settings with a label of where they came from, meant to be EXPLICIT_SOURCE
 * or DEFAULT_SOURCE. Besides the full constructor it has a no-argument constructor and setters, so
 * it can be built empty and filled field by field. The source is a plain String, and nothing here
 * restricts it to the two constants.
 */
package com.melritix.lanet.server.rest.responses.cli;

public class MultiSourceCliConnectionSettingsResponse {

    public static final String EXPLICIT_SOURCE = "explicit";
    public static final String DEFAULT_SOURCE = "default";

    private String source;

    private CliConnectionSettingsResponse cliConnectionSettingsResponse;

    /**
     * Both fields stay null until the setters are called.
     */
    public MultiSourceCliConnectionSettingsResponse() {
    }

    public MultiSourceCliConnectionSettingsResponse(final String source,
                                                    final CliConnectionSettingsResponse cliConnectionSettingsResponse) {
        this.source = source;
        this.cliConnectionSettingsResponse = cliConnectionSettingsResponse;
    }

    public String getSource() {
        return this.source;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public CliConnectionSettingsResponse getCliConnectionSettingsResponse() {
        return this.cliConnectionSettingsResponse;
    }

    public void setCliConnectionSettingsResponse(final CliConnectionSettingsResponse cliConnectionSettingsResponse) {
        this.cliConnectionSettingsResponse = cliConnectionSettingsResponse;
    }
}

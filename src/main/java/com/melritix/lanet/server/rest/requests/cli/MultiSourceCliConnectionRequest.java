/*
 * A CLI connection request whose source string decides which settings subtype Jackson builds for
 * the connection. The subtypes are ad hoc credentials, a default, unchanged, the configure default
 * or the monitor default. Every subtype except the ad hoc one carries no data.
 */
package com.melritix.lanet.server.rest.requests.cli;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.swagger.annotations.ApiModelProperty;

public class MultiSourceCliConnectionRequest {
    public static final String ADHOC_SOURCE = "adhoc";
    public static final String DEFAULT_SOURCE = "default";
    public static final String UNCHANGED_SOURCE = "unchanged";
    public static final String USE_CONFIGURE_DEFAULT = "configure_default";
    public static final String USE_MONITOR_DEFAULT = "monitor_default";
    /**
     * Joins the five source names with commas for Swagger's allowed-values list:
     * "adhoc,default,unchanged,configure_default,monitor_default".
     */
    private static final String SOURCE_SWAGGER_ALLOWABLE_VALUES = ADHOC_SOURCE + "," + DEFAULT_SOURCE + "," +
            UNCHANGED_SOURCE + "," + USE_CONFIGURE_DEFAULT + "," + USE_MONITOR_DEFAULT;

    @ApiModelProperty(required = true, allowableValues = SOURCE_SWAGGER_ALLOWABLE_VALUES)
    @JsonProperty("source")
    private String source;

    /**
     * The type id is read from the sibling "source" property, not from inside the connection
     * object. An unknown source value therefore cannot be mapped to any of the five listed
     * subtypes.
     */
    @ApiModelProperty(required = true)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "source",
            visible = false)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = AdhocCliConnectionSettingsRequest.class, name = ADHOC_SOURCE),
            @JsonSubTypes.Type(value = DefaultCliConnectionSettingsRequest.class, name = DEFAULT_SOURCE),
            @JsonSubTypes.Type(value = UnchangedCliConnectionSettingsRequest.class, name = UNCHANGED_SOURCE),
            @JsonSubTypes.Type(value = DefaultConfigureCliConnectionSettingsRequest.class, name = USE_CONFIGURE_DEFAULT),
            @JsonSubTypes.Type(value = DefaultMonitorCliConnectionSettingsRequest.class, name = USE_MONITOR_DEFAULT)
    })
    @JsonProperty("connection")
    private CliConnectionSettingsRequest cliConnectionSettings;

    public String getSource() {
        return source;
    }

    public CliConnectionSettingsRequest getCliConnectionSettings() {
        return cliConnectionSettings;
    }
}

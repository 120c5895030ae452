/*
 * Pairs the CLI connection settings for a device with a DeviceCliPropertiesResource of
 * configuration properties. Jackson deserializes both through the annotated constructor.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.lanet.server.rest.requests.cli.MultiSourceCliConnectionRequest;
import com.melritix.lanet.server.rest.resources.DeviceCliPropertiesResource;

public class DeviceCliPropertiesChangeRequest {

    private final MultiSourceCliConnectionRequest cliConnectionSettings;
    private final DeviceCliPropertiesResource deviceCliPropertiesResource;

    /**
     * The JSON keys differ from the field names: connectionSettings fills cliConnectionSettings
     * and configProperties fills deviceCliPropertiesResource. Either may be null, since neither is
     * checked.
     */
    @JsonCreator
    public DeviceCliPropertiesChangeRequest(@JsonProperty("connectionSettings") MultiSourceCliConnectionRequest cliConnectionSettings,
                                            @JsonProperty("configProperties") DeviceCliPropertiesResource deviceCliPropertiesResource) {
        this.cliConnectionSettings = cliConnectionSettings;
        this.deviceCliPropertiesResource = deviceCliPropertiesResource;
    }

    public MultiSourceCliConnectionRequest getCliConnectionSettings() {
        return cliConnectionSettings;
    }

    public DeviceCliPropertiesResource getDeviceCliPropertiesResource() {
        return deviceCliPropertiesResource;
    }
}

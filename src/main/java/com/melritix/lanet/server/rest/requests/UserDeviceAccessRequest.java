/*
 * Describes a user's device permissions bound from JSON: sets of devices the user may configure,
 * view or store credentials for, two all-device flags and a required default-settings object. The
 * constructor copies each set into a Guava ImmutableSet, so the getters never return null and
 * callers cannot alter the stored sets through them.
 */
package com.melritix.lanet.server.rest.requests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.responses.DefaultAccessSettingsResponse;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class UserDeviceAccessRequest implements Serializable {
    private final Set<DeviceSerialRequest> configureDevices;
    private final Set<DeviceSerialRequest> viewDevices;
    private final Set<DeviceSerialRequest> storeCredentialsDevices;
    /**
     * Primitive flags, so missing JSON keys yield false under Jackson's defaults.
     */
    private final boolean allViewAccess;
    private final boolean allConfigureAccess;
    private final DefaultAccessSettingsResponse defaultSettings;

    @JsonCreator
    public UserDeviceAccessRequest(@JsonProperty("configureDevices") Set<DeviceSerialRequest> configureDevices,
                                   @JsonProperty("viewDevices") Set<DeviceSerialRequest> viewDevices,
                                   @JsonProperty("storeCredentialsDevices") Set<DeviceSerialRequest> storeCredentialsDevices,
                                   @JsonProperty("allViewAccess") boolean allViewAccess,
                                   @JsonProperty("allConfigureAccess") boolean allConfigureAccess,
                                   @JsonProperty("defaultSettings") DefaultAccessSettingsResponse defaultSettings) {
        // defaultSettings is the only argument checked here; null device sets are accepted and
        // replaced below.
        ValidationUtils.checkNull(defaultSettings);

        // A null set becomes an empty set, otherwise copyOf keeps the elements in iteration order
        // and throws NullPointerException for a null element. Example: with "viewDevices" absent
        // from the JSON, getViewDevices() returns an empty set rather than null.
        this.configureDevices = configureDevices == null ? ImmutableSet.of() : ImmutableSet.copyOf(configureDevices);
        this.viewDevices = viewDevices == null ? ImmutableSet.of() : ImmutableSet.copyOf(viewDevices);
        this.storeCredentialsDevices = storeCredentialsDevices == null ? ImmutableSet.of() : ImmutableSet.copyOf(storeCredentialsDevices);
        this.allViewAccess = allViewAccess;
        this.allConfigureAccess = allConfigureAccess;
        this.defaultSettings = defaultSettings;
    }

    public Set<DeviceSerialRequest> getConfigureDevices() {
        return configureDevices;
    }

    public Set<DeviceSerialRequest> getViewDevices() {
        return viewDevices;
    }

    public Set<DeviceSerialRequest> getStoreCredentialsDevices() {
        return storeCredentialsDevices;
    }

    public boolean isAllViewAccess() {
        return allViewAccess;
    }

    public boolean isAllConfigureAccess() {
        return allConfigureAccess;
    }

    public DefaultAccessSettingsResponse getDefaultSettings() {
        return defaultSettings;
    }
}

/*
 * Describes which devices a user may configure, view or store credentials for, along with flags
 * for access to all devices and the default access settings. Jackson builds it through the
 * annotated constructor, and it also implements Serializable. The three device sets are stored as
 * Guava ImmutableSets, so the sets returned by the getters reject changes.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class UserDeviceAccessResponse implements Serializable {

    private final Set<DeviceSerialResponse> configureDevices;
    private final Set<DeviceSerialResponse> viewDevices;
    private final Set<DeviceSerialResponse> storeCredentialsDevices;
    private final boolean allViewAccess;
    private final boolean allConfigureAccess;
    private final DefaultAccessSettingsResponse defaultSettings;

    @JsonCreator
    public UserDeviceAccessResponse(@JsonProperty("configureDevices") Set<DeviceSerialResponse> configureDevices,
                                    @JsonProperty("viewDevices") Set<DeviceSerialResponse> viewDevices,
                                    @JsonProperty("storeCredentialsDevices") Set<DeviceSerialResponse> storeCredentialsDevices,
                                    @JsonProperty("allViewAccess") boolean allViewAccess,
                                    @JsonProperty("allConfigureAccess") boolean allConfigureAccess,
                                    @JsonProperty("defaultSettings") DefaultAccessSettingsResponse defaultSettings) {
        // defaultSettings is the only argument passed to checkNull, so the device sets may be
        // missing and the flags default like any boolean.
        ValidationUtils.checkNull(defaultSettings);
        // A null set becomes an empty ImmutableSet, so the device getters never return null.
        // ImmutableSet.copyOf also merges elements that are equal under equals and throws
        // NullPointerException on a null element.
        this.configureDevices = configureDevices == null ? ImmutableSet.of() : ImmutableSet.copyOf(configureDevices);
        this.viewDevices = viewDevices == null ? ImmutableSet.of() : ImmutableSet.copyOf(viewDevices);
        this.storeCredentialsDevices = storeCredentialsDevices == null ? ImmutableSet.of() : ImmutableSet.copyOf(storeCredentialsDevices);
        // The all-access flags are stored separately from the sets. For example, allViewAccess can
        // be true while viewDevices is empty.
        this.allViewAccess = allViewAccess;
        this.allConfigureAccess = allConfigureAccess;
        this.defaultSettings = defaultSettings;
    }

    public Set<DeviceSerialResponse> getConfigureDevices() {
        return configureDevices;
    }

    public Set<DeviceSerialResponse> getViewDevices() {
        return viewDevices;
    }

    public Set<DeviceSerialResponse> getStoreCredentialsDevices() {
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

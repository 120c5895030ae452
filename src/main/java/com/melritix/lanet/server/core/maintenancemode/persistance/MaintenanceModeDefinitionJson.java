/*
 * Converts a maintenance-mode definition (the muted device serials and muted interfaces) to and
 * from a JSON form made of a format version, a list of serial strings and a list of InterfaceJson
 * entries. buildFromDefinition writes this form from the domain sets, and
 * asMaintenanceModeDefinition reads it back into a new MaintenanceModeDefinition. The version is
 * stored but is not consulted when the definition is rebuilt.
 */
package com.melritix.lanet.server.core.maintenancemode.persistance;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.server.core.maintenancemode.MaintenanceModeDefinition;

import java.util.List;

/**
 * JSON DTO to store a Maintenance Mode definition in a file.
 */
public final class MaintenanceModeDefinitionJson {


    /**
     * Format version of the stored file; buildFromDefinition always writes 1.
     */
    private int version;
    private List<String> devices;
    private List<InterfaceJson> interfaces;

    @JsonCreator
    public MaintenanceModeDefinitionJson(
            @JsonProperty("version") int version,
            @JsonProperty("devices") List<String> devices,
            @JsonProperty("interfaces") List<InterfaceJson> interfaces
    ) {
        this.version = version;
        this.devices = devices;
        this.interfaces = interfaces;
    }

    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    @JsonProperty("devices")
    public List<String> getDevices() {
        return devices;
    }

    @JsonProperty("interfaces")
    public List<InterfaceJson> getInterfaces() {
        return interfaces;
    }

    /**
     * Both lists are collected into immutable sets, so duplicate entries in a file collapse, for
     * example two copies of the same serial become one muted device. If a JSON document leaves out
     * either list, stream() is called on null and throws a NullPointerException.
     */
    public MaintenanceModeDefinition asMaintenanceModeDefinition() {
        return new MaintenanceModeDefinition(
                devices.stream().map(DeviceSerial::new)
                        .collect(ImmutableCollectors.toImmutableSet()),
                interfaces.stream().map(InterfaceJson::asInterfaceEntityId)
                        .collect(ImmutableCollectors.toImmutableSet())
        );
    }

    /**
     * The muted sets become lists whose order follows the iteration order of the definition's
     * sets, so the file order is not meaningful.
     */
    public static MaintenanceModeDefinitionJson buildFromDefinition(MaintenanceModeDefinition maintenanceModeDefinition) {
        ValidationUtils.checkNull(maintenanceModeDefinition);
        return new MaintenanceModeDefinitionJson(
                1, // format version
                maintenanceModeDefinition.getMutedDevices().stream().map(DeviceSerial::getSerialString)
                        .collect(ImmutableCollectors.toImmutableList()),
                maintenanceModeDefinition.getMutedInterfaces().stream().map(InterfaceJson::buildFromEntityId)
                        .collect(ImmutableCollectors.toImmutableList())
        );
    }
}

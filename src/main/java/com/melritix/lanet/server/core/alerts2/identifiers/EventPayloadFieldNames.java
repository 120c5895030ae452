/*
 * String constants for payload property names; "deviceSerial" matches the BsonProperty name used
 * for the device serial in DeviceFlowInfoEvent.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

public class EventPayloadFieldNames {
    public static final String DEVICE_SERIAL = "deviceSerial";
    public static final String INTERFACE_NAME = "interfaceName";
    public static final String APPLICATION_NAME = "applicationName";

    private EventPayloadFieldNames() {
        throw new RuntimeException("Not allowed");
    }
}

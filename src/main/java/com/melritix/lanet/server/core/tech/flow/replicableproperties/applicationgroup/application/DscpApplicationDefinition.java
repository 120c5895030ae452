/*
 * Application definition keyed on the DSCP/IPv6 traffic class element, with identifier "DSCP" and
 * useDefinedThresholds false. It adds helpers that turn its UnsignedByte value into text and back.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application;

import com.melritix.commons.lang.UnsignedByte;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;

import java.util.List;

public class DscpApplicationDefinition extends ApplicationDefinition<UnsignedByte> {

    public DscpApplicationDefinition(UnsignedByte value, List<ApplicationThreshold<?>> thresholds) {
        super(SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS, value, thresholds, false, new ApplicationDefinitionIdentifier("DSCP"));
    }

    public Class<UnsignedByte> getTypeClass() {
        return UnsignedByte.class;
    }

    public String getValueAsString() {
        return "" + this.getValue().intValue();
    }

    public UnsignedByte getValueFromString(String value) {
        // Parses through new Byte, which accepts only -128 to 127, so text such as "200" throws
        // NumberFormatException before any UnsignedByte is built.
        return new UnsignedByte(new Byte(value));
    }

    @Override
    public String toString() {
        return this.getValueAsString();
    }
}

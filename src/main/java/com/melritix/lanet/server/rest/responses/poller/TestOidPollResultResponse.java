/*
 * Turns one test poll of an OID on a device into a flat response. The serial, the requested OID,
 * the server poll instant and the device up time are always set. The found OID, syntax and value
 * are filled only when the result holds a variable binding; otherwise those three stay null. The
 * class has no Jackson annotations, so its properties come from the public getters.
 */
package com.melritix.lanet.server.rest.responses.poller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.snmp.SnmpType;
import com.melritix.lanet.server.core.snmp.ImmutableSnmpVarBind;
import com.melritix.lanet.server.poller.poller.custom.OidPollResultImpl;

public class TestOidPollResultResponse {

    public TestOidPollResultResponse(DeviceSerial serial, OidPollResultImpl result) {
        ValidationUtils.checkNull(serial);
        ValidationUtils.checkNull(result);

        this.deviceSerial = serial.getSerialString();
        this.requestedOid = result.getOid().format();
        // Kept as the string form of the result's instant, not as a date object.
        this.serverPollTime = result.getInstant().toString();
        this.deviceUpTime = result.getSystemUpTime();

        ImmutableSnmpVarBind snmpVarBind = result.getSnmpVarBind();
        if (snmpVarBind != null) {
            this.foundOid = snmpVarBind.getOid().format();
            // A binding without a syntax reports the display name of SnmpType.UNKNOWN instead of
            // null.
            this.syntax = (snmpVarBind.getSyntax() != null) ? snmpVarBind.getSyntax().getDisplayName() : SnmpType.UNKNOWN.getDisplayName();
            // Declared as Object, but here it always receives the binding's variable string.
            this.value = snmpVarBind.getVariableString();
        }
    }


    private String deviceSerial;
    private String requestedOid;
    private String serverPollTime;
    /**
     * A primitive long, so unlike the other fields it is never null; it defaults to 0 only if the
     * result supplies 0.
     */
    private long deviceUpTime;
    private String foundOid;
    private String syntax;
    private Object value;


    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getRequestedOid() {
        return requestedOid;
    }

    public String getServerPollTime() {
        return serverPollTime;
    }

    public long getDeviceUpTime() {
        return deviceUpTime;
    }

    public String getFoundOid() {
        return foundOid;
    }

    public String getSyntax() {
        return syntax;
    }

    public Object getValue() {
        return value;
    }
}

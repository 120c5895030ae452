/*
 * Describes a master-controller class context inside an IWAN domain VRF, identified by a class
 * name and a sequence number. canEnterContext requires the master-controller mode, enterContext
 * sends the class command and expects the class mode, and leaveContext exits back to the
 * master-controller mode. Equality and hashing use both identifying fields.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;

import java.io.IOException;
import java.util.Objects;

public class IwanDomainMasterControllerHubClassMode extends ContextMode {

    private final String className;
    private final Integer sequenceNumber;


    /**
     * Both arguments are checked for null before assignment, so the format call in enterContext
     * never receives a null sequence number.
     */
    public IwanDomainMasterControllerHubClassMode(String className, Integer sequenceNumber) {
        ValidationUtils.checkNull(className, "class name cannot be null!");
        ValidationUtils.checkNull(sequenceNumber, "sequence cannot be null!");

        this.className = className;
        this.sequenceNumber = sequenceNumber;
    }

    public CliModes getMode() {
        return CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC_CLASS;
    }

    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        return connection.getCliMode() == CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC;
    }

    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // For example, className VOICE and sequenceNumber 10 produce class VOICE sequence 10; %d
        // formats the Integer as a decimal number.
        String cmd = String.format("class %s sequence %d", className, sequenceNumber);

        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC_CLASS);
    }

    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) throw new IllegalArgumentException("connection is null");

        // The device is expected back in the master-controller mode, the same mode canEnterContext
        // requires for entry.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.IWAN_DOMAIN_MODE_VRF_MC);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IwanDomainMasterControllerHubClassMode)) return false;

        IwanDomainMasterControllerHubClassMode cm = (IwanDomainMasterControllerHubClassMode) o;

        return Objects.equals(className, cm.className) && Objects.equals(sequenceNumber, cm.sequenceNumber);
    }

    @Override
    public int hashCode() {
        // XOR of the two field hashes is consistent with equals, since equal instances have equal
        // names and sequence numbers.
        return Objects.hashCode(className) ^ Objects.hashCode(sequenceNumber);
    }

}

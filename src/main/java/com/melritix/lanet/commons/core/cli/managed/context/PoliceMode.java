/*
 * Models the police sub-context nested inside a policy-map class, identified by the full police
 * command line. Entry is allowed from either class-mode variant. enterContext records which
 * variant the connection was in, so that leaveContext can expect the device to return to that same
 * variant. parentMode is the only mutable state, and it holds the variant from the most recent
 * successful entry.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;

import java.io.IOException;

/**
 * This class represents the policy-map class QOS POLICE CLI mode.
 */
public class PoliceMode extends ContextMode {

    /**
     * The police command.
     */
    private final String policeCommand;

    /**
     * The class mode variant that police mode was entered from.
     */
    private CliModes parentMode = CiscoCliModes.CLASS_MODE;


    /**
     * Class constructor.
     * @param policeCommand The police command
     */
    public PoliceMode(String policeCommand) {
        if (policeCommand == null) {
            throw new IllegalArgumentException("policeCommand is null");
        }
        // The command is sent verbatim on entry, so it must already carry the leading "police "
        // keyword and space, followed by its arguments.
        if (!policeCommand.startsWith("police ")) {
            throw new IllegalArgumentException("policeCommand must start with \"police \"");
        }
        this.policeCommand = policeCommand;
    }


    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.POLICE_MODE;
    }


    @Override
    public void enterContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        // The mode is read before sending because, once the command succeeds, the connection
        // reports police mode and the class variant can no longer be read.
        CliModes current = conn.getConnection().getCliMode();
        conn.getConnection().sendNoResponse(this.policeCommand, CiscoCliModes.POLICE_MODE);
        // This is assigned only after sendNoResponse returns. If the send throws, the previous
        // parentMode is kept, which is CLASS_MODE before any entry.
        this.parentMode = current;
    }


    @Override
    public void leaveContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        // "exit" leaves police mode and returns to the class mode variant it was entered from.
        conn.getConnection().sendNoResponse("exit", this.parentMode);
    }


    @Override
    public boolean canEnterContext(DeviceCli conn) throws NotConnectedException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        // These two class variants are the only ones parentMode can usefully record, since entry
        // is refused from any other mode.
        return ((conn.getCliMode() == CiscoCliModes.CLASS_MODE) || (conn.getCliMode() == CiscoCliModes.CLASS_MODE_QOS));
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PoliceMode)) {
            return false;
        }

        PoliceMode mode = (PoliceMode)o;

        // Equality and hash depend only on the command text. parentMode is ignored, so instances
        // entered from different class variants still compare equal.
        return mode.policeCommand.equals(this.policeCommand);
    }


    @Override
    public int hashCode() {
        return this.policeCommand.hashCode();
    }
}

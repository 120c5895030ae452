/*
 * Represents the CLI context of one class inside a policy map. The constructor decides once, from
 * the class name through ClassMapTypeQueuings, whether this is a queuing class. On NX-OS that flag
 * picks the "type queuing" or "type qos" keyword, and it picks the queuing or qos variant of both
 * the class and the policy map modes. enterContext sends "class ..." and expects the class mode.
 * leaveContext sends "exit" and expects the policy map mode, which is also the mode
 * canEnterContext requires.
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
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMapTypeQueuings;

import java.io.IOException;

public class ClassMode extends ContextMode {
    private final String className;
    /**
     * Derived only from the class name, so it cannot disagree with className. It takes part in
     * equals and hashCode.
     */
    private final boolean isTypeQueuingClass;

    public ClassMode(String className) {
        ValidationUtils.checkNull(className);
        this.className = className;
        this.isTypeQueuingClass = ClassMapTypeQueuings.isTypeQueuingClass(className);
    }

    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.CLASS_MODE;
    }

    @Override
    public CiscoCliModes getMode(CiscoOsType osType) {
        // A null osType throws a NullPointerException from the switch, whereas enterContext treats
        // null like IOS.
        switch (osType) {
            case IOS:
                return CiscoCliModes.CLASS_MODE;
            case NX_OS:
                if (isTypeQueuingClass) {
                    return CiscoCliModes.CLASS_MODE_QUEUING;
                }
                return CiscoCliModes.CLASS_MODE_QOS;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        String command = "class ";
        CliModes cliMode = CiscoCliModes.CLASS_MODE;
        // Any OS type other than NX-OS, null included, gets the plain IOS command and expects
        // CLASS_MODE.
        if (connection.getOsType() == CiscoOsType.NX_OS) {
            cliMode = CiscoCliModes.CLASS_MODE_QOS;
            // On NX-OS, "class-default" is sent without a type keyword and expects CLASS_MODE_QOS,
            // even if the queuing flag is set. A queuing class "q1" instead sends "class type
            // queuing q1" and expects CLASS_MODE_QUEUING.
            if (!"class-default".equals(className)) {
                command += "type " + (isTypeQueuingClass ? "queuing " : "qos ");
                if (isTypeQueuingClass) {
                    cliMode = CiscoCliModes.CLASS_MODE_QUEUING;
                }
            }
        }
        connection.getConnection().sendNoResponse(command + className, cliMode);
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // leaveContext and canEnterContext choose the policy map mode by the same rule, so the
        // mode returned to is the mode required for entering again.
        CliModes cliMode = CiscoCliModes.POLICY_MAP_MODE;
        if (connection.getOsType() == CiscoOsType.NX_OS) {
            cliMode = CiscoCliModes.POLICY_MAP_MODE_QOS;
            if (isTypeQueuingClass) {
                cliMode = CiscoCliModes.POLICY_MAP_MODE_QUEUING;
            }
        }
        connection.getConnection().sendNoResponse("exit", cliMode);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        CliModes cliMode = CiscoCliModes.POLICY_MAP_MODE;
        if (connection.getOsType() == CiscoOsType.NX_OS) {
            cliMode = CiscoCliModes.POLICY_MAP_MODE_QOS;
            if (isTypeQueuingClass) {
                cliMode = CiscoCliModes.POLICY_MAP_MODE_QUEUING;
            }
        }
        return connection.getCliMode() == cliMode;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassMode)) {
            return false;
        }

        ClassMode mode = (ClassMode) o;

        return mode.className.equals(className) && mode.isTypeQueuingClass == isTypeQueuingClass;
    }

    @Override
    public int hashCode() {
        // XOR with 0 or 1 mixes in the flag. Objects that are equal share both the name and the
        // flag, so their hashes match.
        return className.hashCode() ^ (isTypeQueuingClass ? 0 : 1);
    }
}

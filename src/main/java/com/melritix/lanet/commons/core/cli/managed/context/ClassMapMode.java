/*
 * Represents the CLI context of one class map, where the command and the expected mode depend on
 * the OS type and the class map type. enterContext builds the "class-map" command from the name,
 * optional operator and type. It sends the command and expects the matching class map mode.
 * leaveContext sends "exit" back to configuration mode, and canEnterContext requires configuration
 * mode. equals and hashCode cover all three fields, so two instances built from the same values
 * are interchangeable.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;

import java.io.IOException;
import java.util.Objects;

public class ClassMapMode extends ContextMode {
    private final String className;
    private final String operator;
    /**
     * The two-argument constructor sets this to QOS. The three-argument constructor rejects
     * CONTROL_PLANE and NETWORK_QOS, so they never reach getMode or enterContext.
     */
    private final ClassMapType type;

    public ClassMapMode(String className, String operator) {
        ValidationUtils.checkNull(className);
        this.className = className;
        // The operator may be null, in which case it is left out of the command.
        this.operator = operator;
        this.type = ClassMapType.QOS;
    }

    public ClassMapMode(String className, String operator, ClassMapType type) {
        ValidationUtils.checkNull(className);
        ValidationUtils.checkNull(type);
        this.className = className;
        this.operator = operator;
        if (type == ClassMapType.CONTROL_PLANE || type == ClassMapType.NETWORK_QOS) {
            throw new IllegalArgumentException("Unsupported class map type: " + type);
        }
        this.type = type;
    }

    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.CLASS_MAP_MODE;
    }

    @Override
    public CiscoCliModes getMode(CiscoOsType osType) {
        // Unlike enterContext, a null osType here fails with a NullPointerException from the
        // switch, before any case is reached.
        switch (osType) {
            case IOS:
                return CiscoCliModes.CLASS_MAP_MODE;
            case NX_OS:
                if (type == ClassMapType.QUEUING) {
                    return CiscoCliModes.CLASS_MAP_MODE_QUEUING;
                }
                return CiscoCliModes.CLASS_MAP_MODE_QOS;
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        String command = "class-map ";

        // On NX-OS the type keyword is inserted, and queuing maps also get "match-any". On IOS,
        // operator "match-all" with name "voice" gives "class-map match-all voice".
        if (connection.getOsType() == CiscoOsType.NX_OS) {
            command += "type " + type.getType() + " ";

            if (type == ClassMapType.QUEUING) {
                command += "match-any ";
            }
        }

        // A QUEUING map never takes the operator, on any OS type. On NX-OS it already carries
        // "match-any".
        if (operator != null && type != ClassMapType.QUEUING) {
            command += operator + " ";
        }

        command += className;
        // A null OS type is treated like IOS: the same command is sent and CLASS_MAP_MODE is
        // expected. This check must come before the switch, which would throw on null.
        if (connection.getOsType() == null) {
            connection.getConnection().sendNoResponse(command, CiscoCliModes.CLASS_MAP_MODE);
            return;
        }
        switch (connection.getOsType()) {
            case IOS:
                connection.getConnection().sendNoResponse(command, CiscoCliModes.CLASS_MAP_MODE);
                break;
            case NX_OS:
                switch (type) {
                    case QOS:
                        connection.getConnection().sendNoResponse(command, CiscoCliModes.CLASS_MAP_MODE_QOS);
                        return;
                    case QUEUING:
                        connection.getConnection().sendNoResponse(command, CiscoCliModes.CLASS_MAP_MODE_QUEUING);
                        return;
                    // Any type other than QOS or QUEUING is rejected on NX-OS without sending
                    // anything.
                    default:
                        throw new IllegalArgumentException("Unsupported class map type: " + type);
                }
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + connection.getOsType());
        }

    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // "exit" returns to configuration mode, which is the mode canEnterContext requires, so the
        // same map can be entered again.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        return connection.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ClassMapMode)) {
            return false;
        }
        ClassMapMode mode = (ClassMapMode) o;

        return Objects.equals(mode.className, className) &&
                Objects.equals(mode.operator, operator) &&
                Objects.equals(mode.type, type);
    }

    @Override
    public int hashCode() {
        // The field hashes are combined with XOR. The operator goes through Objects.hashCode
        // because it may be null, and that keeps the hash consistent with equals.
        return className.hashCode() ^ Objects.hashCode(this.operator) ^ type.hashCode();
    }
}

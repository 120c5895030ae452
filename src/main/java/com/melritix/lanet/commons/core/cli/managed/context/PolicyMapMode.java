/*
 * Models the policy-map configuration context, where the command text and the mode expected
 * afterwards depend on the connection's OS type and the policy map type. For IOS, or an unknown OS
 * type, plain policy-map mode is expected. NX-OS uses separate QoS and queuing variants and
 * rejects other types. getMode(CiscoOsType) makes the same mode choice as enterContext, and entry
 * and exit both go through global configuration mode.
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
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.io.IOException;

/**
 * This class represents the POLICY MAP CLI mode.
 */
public class PolicyMapMode extends ContextMode {

    /**
     * The policy name.
     */
    private final String policyName;
    /**
     * The single-argument constructor sets this to QOS. Both this and the name take part in equals
     * and hashCode.
     */
    private final PolicyMapType type;


    /**
     * Class constructor.
     * @param policyName The policy map name
     */
    public PolicyMapMode(String policyName) {
        ValidationUtils.checkNull(policyName);
        this.policyName = policyName;
        this.type = PolicyMapType.QOS;
    }


    /**
     * Class constructor.
     * @param policyName The policy map name
     * @param type The policy map type
     */
    public PolicyMapMode(String policyName, PolicyMapType type) {
        ValidationUtils.checkNull(policyName);
        ValidationUtils.checkNull(type);
        this.policyName = policyName;
        this.type = type;
    }


    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.POLICY_MAP_MODE;
    }


    @Override
    public CiscoCliModes getMode(CiscoOsType osType) {
        // IOS maps to plain policy-map mode whatever the type. Any other OS value, including null,
        // is resolved by the type alone, and types other than QOS and QUEUING throw.
        if (osType == CiscoOsType.IOS) {
            return CiscoCliModes.POLICY_MAP_MODE;
        }
        else if (this.type == PolicyMapType.QOS) {
            return CiscoCliModes.POLICY_MAP_MODE_QOS;
        }
        else if (this.type == PolicyMapType.QUEUING) {
            return CiscoCliModes.POLICY_MAP_MODE_QUEUING;
        }
        throw new IllegalArgumentException("Unuspported policy map mode: " + osType);
    }


    @Override
    public void enterContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        ValidationUtils.checkNull(conn);

        String command = "policy-map ";

        // On NX-OS the type keyword is always added, giving "policy-map type " + type.getType() +
        // " " + name. On IOS it is added only for PERFMON and MACE, so an IOS QOS policy named
        // "P1" becomes just "policy-map P1".
        if (conn.getOsType() == CiscoOsType.NX_OS) {
            command += "type " + this.type.getType() + " ";
        }

        if (conn.getOsType() == CiscoOsType.IOS && (PolicyMapType.PERFMON.equals(this.type) || PolicyMapType.MACE.equals(this.type))) {
            command += "type " + this.type.getType() + " ";
        }

        command += this.policyName;

        // A null OS type is handled before the switch, since switching on a null enum reference
        // throws NullPointerException. The command then has no type keyword, and plain policy-map
        // mode is expected.
        if (conn.getOsType() == null) {
            conn.getConnection().sendNoResponse(command, CiscoCliModes.POLICY_MAP_MODE);
            return;
        }

        switch (conn.getOsType()) {
            case IOS:
                conn.getConnection().sendNoResponse(command, CiscoCliModes.POLICY_MAP_MODE);
                break;
            case NX_OS:
                // NX-OS enters a type-specific mode, so the expected mode must match the type
                // keyword already in the command. Other types throw before anything is sent.
                if (this.type == PolicyMapType.QOS) {
                    conn.getConnection().sendNoResponse(command, CiscoCliModes.POLICY_MAP_MODE_QOS);
                } else if (this.type == PolicyMapType.QUEUING) {
                    conn.getConnection().sendNoResponse(command, CiscoCliModes.POLICY_MAP_MODE_QUEUING);
                } else {
                    throw new IllegalArgumentException("Unsupported policy map mode: " + this.type);
                }
                break;
            // Any OS type other than IOS or NX_OS is rejected without sending a command.
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + conn.getOsType());
        }
    }


    @Override
    public void leaveContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        ValidationUtils.checkNull(conn);
        conn.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }


    @Override
    public boolean canEnterContext(DeviceCli conn) throws NotConnectedException {
        ValidationUtils.checkNull(conn);
        return conn.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PolicyMapMode)) {
            return false;
        }

        PolicyMapMode mode = (PolicyMapMode)o;
        return mode.policyName.equals(this.policyName) && mode.type.equals(this.type);
    }


    @Override
    public int hashCode() {
        // XOR of the two field hashes keeps hashCode consistent with equals, which compares both
        // name and type.
        return this.policyName.hashCode() ^ this.type.hashCode();
    }
}

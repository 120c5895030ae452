/*
 * Wraps one FlowRecordConfig and moves a managed CLI connection into and out of that flow record's
 * sub-mode. Entry is allowed only from global config mode. The entry command is built from the
 * record type and name, and leaving sends "exit" back to config mode. Equality and hashing
 * delegate to the wrapped record config, so equal records name the same context.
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;

import java.io.IOException;

public class FlowRecordConfigMode extends ContextMode {

    /**
     * The record whose sub-mode is entered. It is set once, never null, and is the only input to
     * the command text, equals and hashCode.
     */
    private final FlowRecordConfig flowRecordConfig;

    public FlowRecordConfigMode(FlowRecordConfig flowRecordConfig) {
        // Checking for null at construction lets the later methods dereference the field freely.
        ValidationUtils.checkNull(flowRecordConfig, "flow record config can't be null!");
        this.flowRecordConfig = flowRecordConfig;
    }

    @Override
    public CliModes getMode() {
        return CiscoCliModes.FLOW_RECORD_CONFIG_MODE;
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // Entry is possible only from CONFIG_MODE. Any deeper or shallower mode returns false.
        return (connection.getCliMode() == CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        String cmd = buildEnterFlowRecordConfigModeCommand(flowRecordConfig);
        // The command is sent without reading a reply, with FLOW_RECORD_CONFIG_MODE as the
        // expected resulting mode.
        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.FLOW_RECORD_CONFIG_MODE);
    }

    /**
     * Public static builder, also usable without an instance. Example: a NORMAL record named R1
     * becomes "flow record R1". A record of another type whose getCli() gives T becomes "flow
     * record type T R1".
     */
    public static String buildEnterFlowRecordConfigModeCommand(FlowRecordConfig flowRecordConfig) {
        StringBuilder sb = new StringBuilder();
        sb.append("flow record ");
        // The type is compared by reference, which holds for enum constants. Only non-NORMAL types
        // emit the "type" keyword.
        if (flowRecordConfig.getRecordType() != FlowRecordConfig.Type.NORMAL) {
            sb.append("type ").append(flowRecordConfig.getRecordType().getCli()).append(" ");
        }
        sb.append(flowRecordConfig.getName());
        return sb.toString();
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // A single "exit" returns to global config, the mode this context is entered from.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof FlowRecordConfigMode))
            return false;
        FlowRecordConfigMode mode = (FlowRecordConfigMode) o;
        return flowRecordConfig.equals(mode.flowRecordConfig);
    }

    @Override
    public int hashCode() {
        return flowRecordConfig.hashCode();
    }


}

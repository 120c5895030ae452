/*
 * Wraps one FlowMonitor and moves a managed CLI connection into and out of that monitor's
 * configuration sub-mode. canEnterContext allows entry only from global config mode. enterContext
 * builds the entry command from the monitor's type and name, and leaveContext sends "exit" to
 * return to config mode. Equality and hashing go through the wrapped monitor, so two instances
 * built from equal monitors are the same context.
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;

import java.io.IOException;

public class FlowMonitorMode extends ContextMode {

    /**
     * The only state. It is fixed at construction and supplies the command text, equals and
     * hashCode.
     */
    private final FlowMonitor flowMonitor;

    public FlowMonitorMode(FlowMonitor flowMonitor) {
        // Null is rejected here, so the command builder, equals and hashCode can use the field
        // without checks.
        ValidationUtils.checkNull(flowMonitor, "flowMonitor can't be null!");
        this.flowMonitor = flowMonitor;
    }

    @Override
    public CliModes getMode() {
        return CiscoCliModes.FLOW_MONITOR_MODE;
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // True only while the CLI reports CONFIG_MODE. Any other mode, including another sub-mode,
        // refuses entry.
        return (connection.getCliMode() == CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        String cmd = buildEnterFlowMonitorModeCommand(flowMonitor);

        // Sends without reading a response, naming FLOW_MONITOR_MODE as the mode the session
        // should land in.
        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.FLOW_MONITOR_MODE);
    }

    /**
     * Static, so the same text can be built without an instance. Example: a NORMAL monitor named
     * FM1 gives "flow monitor FM1". A monitor of another type whose getCli() yields T gives "flow
     * monitor type T FM1".
     */
    public static String buildEnterFlowMonitorModeCommand(FlowMonitor flowMonitor) {
        StringBuilder sb = new StringBuilder();
        sb.append("flow monitor ");
        // A NORMAL type adds no keyword. Every other type puts "type", its CLI token and a space
        // before the name.
        if (!flowMonitor.getMonitorType().equals(FlowMonitor.Type.NORMAL)) {
            sb.append("type ").append(flowMonitor.getMonitorType().getCli()).append(" ");
        }
        sb.append(flowMonitor.getName());
        return sb.toString();
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // One "exit" goes back to global config, the mode that canEnterContext requires for entry.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof FlowMonitorMode))
            return false;
        FlowMonitorMode mode = (FlowMonitorMode) o;
        return flowMonitor.equals(mode.flowMonitor);
    }

    @Override
    public int hashCode() {
        return flowMonitor.hashCode();
    }


}

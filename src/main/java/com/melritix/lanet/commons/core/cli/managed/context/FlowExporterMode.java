/*
 * Context for configuring one named flow exporter. From configuration mode, "flow exporter <name>"
 * enters FLOW_EXPORTER_MODE, and "exit" returns to configuration mode. The command text comes from
 * a public static method that needs no instance. The exporter name alone defines equality and the
 * hash code.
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

public class FlowExporterMode extends ContextMode {
    /**
     * The constructor rejects null, so equals and hashCode can dereference it without a check.
     */
    private final String flowExporterName;

    public FlowExporterMode(String flowExporter) {
        if (flowExporter == null) {
            throw new IllegalArgumentException("flowExporter is null");
        }
        this.flowExporterName = flowExporter;
    }

    @Override
    public CliModes getMode() {
        return CiscoCliModes.FLOW_EXPORTER_MODE;
    }


    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }
        // Entry is allowed only from configuration mode, the same mode that leaveContext returns
        // to.
        return connection.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        String cmd = buildEnterFlowExporterModeCommand(flowExporterName);
        // The command is sent without reading a reply; the call expects the CLI to end up in
        // FLOW_EXPORTER_MODE.
        connection.getConnection().sendNoResponse(cmd, CiscoCliModes.FLOW_EXPORTER_MODE);
    }

    public static String buildEnterFlowExporterModeCommand(String flowExporter) {
        // For example, "exp1" gives "flow exporter exp1". This static method skips the
        // constructor's null check, and String.format renders null as "flow exporter null".
        return String.format("flow exporter %s", flowExporter);
    }


    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }

        // Returns to configuration mode, so another exporter can be entered right after this one.
        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof FlowExporterMode)) {
            return false;
        }

        FlowExporterMode mode = (FlowExporterMode) o;

        // Matching is exact and case-sensitive on the exporter name.
        return this.flowExporterName.equals(mode.flowExporterName);
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, so equal instances hash alike.
        return this.flowExporterName.hashCode();
    }

}

/*
 * Moves a managed CLI connection into and out of the top-talkers sub-mode, entered with "ip
 * flow-top-talkers" from global config mode. The instance also carries a top-talker count and a
 * sort-by-packets flag, copied from an IpFlowTopTalkers or set through setters. The entry and exit
 * commands do not use them. Equality is by type alone and hashCode is a fixed constant, so every
 * instance stands for the same single context.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;

import java.io.IOException;

public class FlowTopTalkersMode extends ContextMode {

    /**
     * Count copied from IpFlowTopTalkers.getNumTopTalkers(). It stays 0 when the no-argument
     * constructor is used.
     */
    private int numFlowTopTalkers;
    /**
     * Copied from IpFlowTopTalkers.isSortByPackets(). It stays false with the no-argument
     * constructor.
     */
    private boolean sortByPackets;

    public FlowTopTalkersMode() {
    }

    public FlowTopTalkersMode(IpFlowTopTalkers ipFlowTopTalkers) {
        // A null source is rejected up front, before either getter is called on it.
        if (ipFlowTopTalkers == null)
            throw new IllegalArgumentException("ipFlowTopTalkers is null");

        this.numFlowTopTalkers = ipFlowTopTalkers.getNumTopTalkers();
        this.sortByPackets = ipFlowTopTalkers.isSortByPackets();
    }

    public int getNumFlowTopTalkers() {
        return numFlowTopTalkers;
    }

    public boolean isSortByPackets() {
        return sortByPackets;
    }

    public void setNumFlowTopTalkers(int numFlowTopTalkers) {
        this.numFlowTopTalkers = numFlowTopTalkers;
    }

    public void setSortByPackets(boolean sortByPackets) {
        this.sortByPackets = sortByPackets;
    }

    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.FLOW_TOP_TALKERS_MODE;
    }

    @Override
    public void enterContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // The command is fixed text, since there is only one top-talkers sub-mode per
        // configuration.
        connection.getConnection().sendNoResponse("ip flow-top-talkers", CiscoCliModes.FLOW_TOP_TALKERS_MODE);
    }

    @Override
    public void leaveContext(ManagedConnection connection) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        connection.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean canEnterContext(DeviceCli connection) throws NotConnectedException {

        if (connection == null)
            throw new IllegalArgumentException("connection is null");

        // Entry is possible only while the CLI reports CONFIG_MODE.
        return (connection.getCliMode() == CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean equals(Object o) {
        // Any two instances are equal whatever their count or sort flag, matching the constant
        // hashCode below.
        return (o instanceof FlowTopTalkersMode);
    }

    @Override
    public int hashCode() {
        return 345678;
    }
}

/*
 * Models the route-map configuration context for one route-map entry, identified by name and
 * sequence number. enterContext builds the route-map command from the name, an optional operator
 * and the sequence, then expects route-map mode. leaveContext returns to global configuration
 * mode, which is also the only mode canEnterContext accepts.
 */
package com.melritix.lanet.commons.core.cli.managed.context;

import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.managed.ManagedConnection;

import java.io.IOException;

/**
 * This class represents the route-map CLI mode.
 */
public class RouteMapMode extends ContextMode {

    /**
     * The route-map name.
     */
    private final String routeMapName;

    /**
     * The route-map sequence number.
     */
    private final int sequence;

    /**
     * The route-map operator: permit or deny.
     */
    private final String operator;

    /**
     * Class constructor.
     * @param routeMapName The route map name
     * @param operator The route map operator: permit or deny
     * @param sequence The route-map sequence number
     */
    public RouteMapMode(String routeMapName, String operator, int sequence) {
        // Only the name is checked for null; the operator may be null. The sequence must be zero
        // or greater, so 0 is accepted and -1 throws.
        if (routeMapName == null) {
            throw new IllegalArgumentException("className is null");
        }
        if (sequence < 0) {
            throw new IllegalArgumentException("sequence is less than 0");
        }
        this.routeMapName = routeMapName;
        this.operator = operator;
        this.sequence = sequence;
    }


    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.ROUTE_MAP_MODE;
    }


    @Override
    public void enterContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }

        String command = "route-map " + this.routeMapName + " ";
        // A null operator is left out of the command. Name "RM" with sequence 10 gives "route-map
        // RM 10", while adding operator "permit" gives "route-map RM permit 10".
        if (this.operator != null) command += this.operator + " ";
        command += this.sequence;
        conn.getConnection().sendNoResponse(command, CiscoCliModes.ROUTE_MAP_MODE);
    }


    @Override
    public void leaveContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        conn.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }


    @Override
    public boolean canEnterContext(DeviceCli conn) throws NotConnectedException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        return conn.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }


    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RouteMapMode)) {
            return false;
        }

        RouteMapMode mode = (RouteMapMode)o;

        // The operator takes part in neither equality nor hashing. Entries with the same name and
        // sequence but different operators therefore compare equal.
        return mode.routeMapName.equals(this.routeMapName) && mode.sequence == this.sequence;
    }


    @Override
    public int hashCode() {
        // The sequence is XORed into the name's hash, matching the two fields that equals
        // compares.
        return this.routeMapName.hashCode() ^ this.sequence;
    }
}

/*
 * Models the frame-relay map-class configuration context as a ContextMode keyed by one map-class
 * name. canEnterContext admits entry only from global configuration mode. enterContext sends the
 * map-class command and expects map-class mode, and leaveContext sends exit and expects global
 * configuration mode again, so enter and leave form a matched pair around this one level.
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
 * This class represents the FR map-class frame-relay CLI mode.
 */
public class MapClassMapMode extends ContextMode {

    /**
     * The map class name.
     */
    private final String mapClassName;


    /**
     * Class constructor.
     * @param className The map class name
     */
    public MapClassMapMode(String className) {
        // Rejecting a null name here lets equals and hashCode dereference mapClassName without
        // further checks.
        if (className == null) {
            throw new IllegalArgumentException("mapClassName is null");
        }
        this.mapClassName = className;
    }


    @Override
    public CiscoCliModes getMode() {
        return CiscoCliModes.MAP_CLASS_MODE;
    }


    @Override
    public void enterContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        if (conn == null) {
            throw new IllegalArgumentException("connection is null");
        }
        // The name follows a single space, so "WAN1" gives "map-class frame-relay WAN1". The
        // second argument is the mode the connection is expected to report once the command
        // completes.
        conn.getConnection().sendNoResponse("map-class frame-relay " + this.mapClassName, CiscoCliModes.MAP_CLASS_MODE);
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
        if (!(o instanceof MapClassMapMode)) {
            return false;
        }

        MapClassMapMode mode = (MapClassMapMode)o;

        // Names are compared exactly and case-sensitively. Because the test uses instanceof, a
        // subclass instance with the same name also compares equal.
        return mode.mapClassName.equals(this.mapClassName);
    }


    @Override
    public int hashCode() {
        return this.mapClassName.hashCode();
    }
}

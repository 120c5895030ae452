/*
 * Models the time-range definition context, identified by the time-range name. canEnterContext
 * admits only global configuration mode. enterContext sends the time-range command and expects
 * time-range definition mode, and leaveContext sends exit to return to global configuration mode.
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

import java.io.IOException;
import java.util.Objects;

/**
 * This class represents the TIME RANGE DEF CLI mode.
 */
public class TimeRangeDefMode extends ContextMode {

    /**
     * The time range definition name.
     */
    private final String timeRangeName;

    /**
     * Class constructor.
     * @param timeRangeName The time range definition name
     */
    public TimeRangeDefMode(String timeRangeName) {
        ValidationUtils.checkNull(timeRangeName);
        this.timeRangeName = timeRangeName;
    }

    /**
     * The declared return type is the wider CliModes interface, but the value returned is always
     * the CiscoCliModes time-range constant.
     */
    @Override
    public CliModes getMode() {
        return CiscoCliModes.TIME_RANGE_DEF;
    }


    @Override
    public boolean canEnterContext(DeviceCli conn) throws NotConnectedException {
        ValidationUtils.checkNull(conn);
        return conn.getCliMode() == CiscoCliModes.CONFIG_MODE;
    }


    @Override
    public void enterContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        ValidationUtils.checkNull(conn);
        // The name "WORK" yields "time-range WORK". Like the standard ACL entry, this goes through
        // send with a null third argument rather than sendNoResponse.
        conn.getConnection().send("time-range " + this.timeRangeName, CiscoCliModes.TIME_RANGE_DEF, null);
    }

    @Override
    public void leaveContext(ManagedConnection conn) throws NotConnectedException, UnexpectedResponseException, IOTimeoutException, UnexpectedModeException, IOException {
        ValidationUtils.checkNull(conn);
        conn.getConnection().sendNoResponse("exit", CiscoCliModes.CONFIG_MODE);
    }

    @Override
    public boolean equals(Object obj) {
        // This requires the exact class rather than using instanceof, so a subclass instance never
        // equals a TimeRangeDefMode. A null argument returns false before getClass is called.
        if ((obj == null) || !TimeRangeDefMode.class.equals(obj.getClass())) {
            return false;
        }

        TimeRangeDefMode that = (TimeRangeDefMode)obj;
        return Objects.equals(this.timeRangeName, that.timeRangeName);
    }


    @Override
    public int hashCode() {
        // Objects.hash over the single name field stays consistent with equals, which compares
        // only that name.
        return Objects.hash(this.timeRangeName);
    }
}

/*
 * Drives a Cisco-style device command line over a single connection and keeps track of which CLI
 * mode the session is in. Every command sent through the send methods is written with the
 * connection's write-and-wait calls. The connection's last prompt is then parsed to update
 * cliMode: text in parentheses names the mode, otherwise the connection's enabled flag chooses
 * between logged-in and enable level. toConfigMode and toGlobalMode step through modes by issuing
 * enable, "config t" or "exit" through the mode-checked send until the target mode is reached.
 * connect must succeed before most calls, which otherwise throw NotConnectedException, and close
 * leaves any config mode before dropping the connection.
 */
package com.melritix.lanet.server.core.cli.devicecli;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.CliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCliType;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.DeviceConnectionInterface;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.server.core.cli.deviceconn.CiscoDeviceConnection;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CiscoDeviceCli implements DeviceCli {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Command sent by close to return from any configuration sub-mode straight to enable level in
     * one step.
     */
    private static final String END = "end";

    /** The connection to use. */
    private final DeviceConnectionInterface router;

    /** This field hold the current mode the router is running in. It begins not connected. */
    private CiscoCliModes cliMode = CiscoCliModes.NOT_CONNECTED;

    /**
     * Constructor to create the cli object, with the credentials.
     */
    public CiscoDeviceCli(CliConnectionInfo connectionInfo, File logFileDir) {
        if (connectionInfo == null) {
            throw new IllegalArgumentException("connectionInfo is null");
        }
        // The connection is created here but not opened; connect must be called before commands
        // can be sent.
        router = new CiscoDeviceConnection(connectionInfo, logFileDir);
    }

    /**
     * Constructor to create the cli object, with the credentials.
     * @param timeOut - the timeout to use, must be greater than or equal to 0
     * @throws IOException if there is a communication problem
     */
    public CiscoDeviceCli(CliConnectionInfo connectionInfo, long timeOut, File logFileDir) throws IOException {
        // The connection object is built before the timeout is validated, so a negative timeout
        // still creates it and then throws.
        this(connectionInfo, logFileDir);
        if (timeOut < 0) {
            throw new IllegalArgumentException("timeout is negative");
        }
        // Zero passes the check above; what a zero timeout means is left to the connection.
        router.setTimeOut(timeOut);
    }

    /**
     * Constructor to create the cli object, with a connection.<br>
     * @param router - the connection to use, cannot be null
     */
    CiscoDeviceCli(DeviceConnectionInterface router) {
        if (router == null) {
            throw new IllegalArgumentException("router is null");
        }
        this.router = router;
    }

    /**
     * Does nothing if the connection already reports itself connected, so calling it twice leaves
     * the existing session and mode untouched.
     */
    @Override
    public void connect() throws IOException, AlreadyConnectedException, AuthenticationException, IOTimeoutException, IncompatibleCliException {
        if (!isConnected()) {
            router.connect();
            // The starting mode depends on whether the login already landed at enable level, for
            // example a session that opens with a privileged prompt starts in ENABLE_MODE.
            if (router.isEnabled()) {
                cliMode = CiscoCliModes.ENABLE_MODE;
            } else {
                cliMode = CiscoCliModes.LOGGED_IN;
            }
        }
    }

    /**
     * Silently returns when not connected. From any mode other than the three base ones it first
     * sends END and requires enable level, then writes "exit" without waiting for a prompt.
     */
    @Override
    public void close() throws IOException, NotConnectedException, IncompatibleCliException {
        if (!isConnected()) {
            return;
        }
        try {
            // NOT_CONNECTED is checked as well because cliMode is local while isConnected comes
            // from the connection, and the two may disagree.
            if (cliMode != CiscoCliModes.NOT_CONNECTED &&
                    cliMode != CiscoCliModes.LOGGED_IN &&
                    cliMode != CiscoCliModes.ENABLE_MODE) {
                send(END, CiscoCliModes.ENABLE_MODE, null);
            }
            write("exit");
            // Gives the device two seconds to process "exit" before the connection is closed
            // underneath it.
            Thread.sleep(2000L);
        } catch (Exception e) {
            // No matter what, we're closing the connection, even if there was a problem leaving
            // config mode.
            try {
                router.close();
            } catch (IOException e1) {
                // Ignore this error
            }
            // Reset on the failure path too, so a failed close never leaves cliMode pointing at a
            // config mode for a closed connection.
            cliMode = CiscoCliModes.NOT_CONNECTED;

            // Wrap and re-throw the exception.
            throw new IncompatibleCliException("Unable to exit config mode before disconnecting.", e);
        }
        router.close();
        cliMode = CiscoCliModes.NOT_CONNECTED;
    }

    /**
     * Sets ENABLE_MODE whatever cliMode was, which is what toConfigMode and toGlobalMode rely on
     * when they call it from LOGGED_IN.
     */
    @Override
    public void enable() throws IOException, NotConnectedException, AuthenticationException, IncompatibleCliException {
        if (!router.isEnabled()) {
            router.enable();
        }
        cliMode = CiscoCliModes.ENABLE_MODE;
    }

    /**
     * Sends a command with no checks on its output or resulting mode, returning everything read
     * before the next prompt and updating cliMode from that prompt.
     */
    public String send(String data) throws IOException, NotConnectedException, IOTimeoutException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        final String output = router.writeAndWait(data);

        // Find the new CLI mode
        final String prompt = router.getLastPrompt();
        if (prompt == null) {
            throw new IOException("Unable to get the prompt after sending the command \"" + data + "\"");
        }
        final int startLoc = prompt.indexOf('(');
        // If no '(' is found startLoc is -1, which indexOf treats as searching from the start; the
        // branch below still requires both characters to have been found.
        final int endLoc = prompt.indexOf(')', startLoc);
        if (startLoc != -1 && endLoc != -1) {
            // Only the text between the first '(' and the first ')' after it is used, e.g. "config"
            // from "R1(config)#". A prompt without such a pair means the device is at the login or
            // enable level.
            cliMode = CiscoCliModes.getEnumForPrompt(prompt.substring(startLoc + 1, endLoc));
        } else {
            if (router.isEnabled()) {
                cliMode = CiscoCliModes.ENABLE_MODE;
            } else {
                cliMode = CiscoCliModes.LOGGED_IN;
            }
        }

        return output;
    }

    /**
     * Same as send(String) except the command is trimmed and passed to the connection's
     * command-query call, whose result is returned; cliMode is updated from the prompt in the same
     * way.
     */
    public String sendCommandQuery(String command) throws IOException, NotConnectedException, IOTimeoutException {
        if (command == null) {
            throw new IllegalArgumentException("command is null");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        final String output = router.writeAndWaitForCommandQueryResult(command.trim());

        // Find the new CLI mode
        final String prompt = router.getLastPrompt();
        if (prompt == null) {
            throw new IOException("Unable to get the prompt after sending the command query \"" + command + "\"");
        }
        final int startLoc = prompt.indexOf('(');
        final int endLoc = prompt.indexOf(')', startLoc);
        if (startLoc != -1 && endLoc != -1) {
            cliMode = CiscoCliModes.getEnumForPrompt(prompt.substring(startLoc + 1, endLoc));
        } else {
            if (router.isEnabled()) {
                cliMode = CiscoCliModes.ENABLE_MODE;
            } else {
                cliMode = CiscoCliModes.LOGGED_IN;
            }
        }

        return output;
    }

    /**
     * Fails if send returns any text at all; even a single space or newline in the output counts
     * as a response and raises UnexpectedResponseException.
     */
    public void sendNoResponse(String data) throws IOException, NotConnectedException, UnexpectedResponseException, IOTimeoutException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        final String output = send(data);
        if (!output.isEmpty()) {
            throw new UnexpectedResponseException(
                    String.format("Expected no response for \"%s\" command, but received:\n %s", data, output), output);
        }
    }

    /**
     * Passes an empty pattern to the checked send, which only matches empty output, and also
     * requires the command to end in expectedMode.
     */
    public void sendNoResponse(String data, CliModes expectedMode) throws IOException, NotConnectedException, IOTimeoutException, UnexpectedResponseException, UnexpectedModeException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        // Rejects null as well, since instanceof is false for null.
        if (!(expectedMode instanceof CiscoCliModes)) {
            throw new IllegalArgumentException("expectedMode not of type CiscoCliState");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        send(data, expectedMode, "");
    }

    /**
     * Checked send: writes the command, updates cliMode from the prompt, then verifies the output
     * against pattern and the new mode against expectedMode. A null pattern skips the output
     * check; the mode check always runs.
     */
    public String send(String data, CliModes expectedMode, String pattern) throws IOException, NotConnectedException, IOTimeoutException, UnexpectedModeException, UnexpectedResponseException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (!(expectedMode instanceof CiscoCliModes)) {
            throw new IllegalArgumentException("expectedMode not of type CiscoCliState");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        // Captured before writing so error messages report the mode the command was sent from, not
        // the one it produced.
        final CiscoCliModes currentMode = cliMode;
        final String output = router.writeAndWait(data);

        // Find the new CLI mode
        final String prompt = router.getLastPrompt();
        if (prompt == null) {
            // Unlike send(String), a missing prompt is reported as an unexpected response carrying
            // whatever output was read.
            throw new UnexpectedResponseException("Unable to get the prompt after sending the command \"" + data + "\" from mode " + currentMode.getDisplayName(), output);
        }

        final int startLoc = prompt.indexOf('(');
        // Same mode detection as send(String): "R1(config-if)#" passes "config-if" to
        // getEnumForPrompt, while "R1#" or a prompt with '(' but no later ')' falls back to the
        // enabled flag.
        if (startLoc > -1) {
            final int endLoc = prompt.indexOf(')', startLoc);
            if (endLoc > -1) {
                cliMode = CiscoCliModes.getEnumForPrompt(prompt.substring(startLoc + 1, endLoc));
            } else {
                if (router.isEnabled()) {
                    cliMode = CiscoCliModes.ENABLE_MODE;
                } else {
                    cliMode = CiscoCliModes.LOGGED_IN;
                }
            }
        } else {
            if (router.isEnabled()) {
                cliMode = CiscoCliModes.ENABLE_MODE;
            } else {
                cliMode = CiscoCliModes.LOGGED_IN;
            }
        }

        if (pattern != null) {
            // matches() requires the whole output to match, not just part of it; with pattern "OK"
            // an output of "OK\n" fails, while "OK\\s*" would pass.
            final Matcher matcher = Pattern.compile(pattern).matcher(output);
            if (!matcher.matches()) {
                // An empty pattern is treated as a request for no output, so its error message is
                // worded differently.
                if (pattern.equals("")) {
                    throw new UnexpectedResponseException(
                            String.format("Expected no response, but received:\n \"%s\"", output), output);
                } else {
                    throw new UnexpectedResponseException(
                            String.format("Expected response matching pattern \"%s\", but received:\n \"%s\"", pattern, output), output);
                }
            }
        }

        // Checked only after the output pattern, so when both are wrong the caller gets
        // UnexpectedResponseException; cliMode has already been updated to the mode actually
        // entered.
        if (expectedMode != cliMode) {
            throw new UnexpectedModeException(currentMode, expectedMode, cliMode,
                    "Unable to leave mode " + currentMode.getDisplayName() + " for " + expectedMode.getDisplayName() +
                            ", entered " + cliMode.getDisplayName() + " and received text \"" + output + "\" for data \"" + data + "\"");
        }

        return output;
    }

    /**
     * Delegates directly without the connection check the other methods make, so not-connected
     * handling is up to the connection.
     */
    public int read(StringBuffer buffer, long timeout) throws IOException, NotConnectedException {
        return router.read(buffer, timeout);
    }

    /**
     * Each pass moves one step closer to config mode and relies on the checked send throwing if
     * the device lands anywhere else, so the loop ends either in CONFIG_MODE or with an exception.
     * Example: from POLICE_MODE it exits to CLASS_MODE, then POLICY_MAP_MODE, then CONFIG_MODE.
     */
    public void toConfigMode() throws IOException, NotConnectedException, IOTimeoutException, UnexpectedModeException, UnexpectedResponseException, AuthenticationException, IncompatibleCliException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        while (cliMode != CiscoCliModes.CONFIG_MODE) {
            switch (cliMode) {
                case NOT_CONNECTED:
                    throw new NotConnectedException();

                case LOGGED_IN:
                    // enable sets cliMode to ENABLE_MODE, so the next pass sends "config t".
                    enable();
                    break;

                case ENABLE_MODE:
                    // A null pattern accepts any output here; only the resulting mode is checked.
                    send("config t", CiscoCliModes.CONFIG_MODE, null);
                    break;

                case CONFIG_MODE:
                    return;

                // Nested sub-modes exit one level at a time, each to its specific parent, instead
                // of jumping straight to config mode.
                case POLICE_MODE:
                    send("exit", CiscoCliModes.CLASS_MODE, null);
                    break;

                case CLASS_MODE:
                    send("exit", CiscoCliModes.POLICY_MAP_MODE, null);
                    break;

                case CLASS_MODE_QOS:
                    send("exit", CiscoCliModes.POLICY_MAP_MODE_QOS, null);
                    break;

                case CLASS_MODE_QUEUING:
                    send("exit", CiscoCliModes.POLICY_MAP_MODE_QUEUING, null);
                    break;

                case IF_VLAN_RANGE_MODE:
                    send("exit", CiscoCliModes.IF_MODE, null);
                    break;

                // All of these are one level below global config, so a single "exit" must land in
                // CONFIG_MODE.
                case IF_MODE:
                case FLOW_TOP_TALKERS_MODE:
                case CLASS_MAP_MODE:
                case CLASS_MAP_MODE_QOS:
                case CLASS_MAP_MODE_QUEUING:
                case MAP_CLASS_MODE:
                case POLICY_MAP_MODE:
                case POLICY_MAP_MODE_QOS:
                case POLICY_MAP_MODE_QUEUING:
                case ROUTE_MAP_MODE:
                case STD_NACL_MODE:
                case EXT_NACL_MODE:
                case IP_SLA_MODE:
                case IP_SLA_MONITOR_MODE:
                case IP_SLA_DHCP_MODE:
                case IP_SLA_MONITOR_DHCP_MODE:
                case IP_SLA_DNS_MODE:
                case IP_SLA_MONITOR_DNS_MODE:
                case IP_SLA_FTP_MODE:
                case IP_SLA_MONITOR_FTP_MODE:
                case IP_SLA_HTTP_MODE:
                case IP_SLA_MONITOR_HTTP_MODE:
                case IP_SLA_JITTER_MODE:
                case IP_SLA_MONITOR_JITTER_MODE:
                case IP_SLA_ICMP_JITTER_MODE:
                case IP_SLA_UDP_ECHO_MODE:
                case IP_SLA_MONITOR_UDP_ECHO_MODE:
                case IP_SLA_PATH_ECHO_MODE:
                case IP_SLA_MONITOR_PATH_ECHO_MODE:
                case IP_SLA_MONITOR_VIDEO_MODE:
                case IP_SLA_VIDEO_MODE:
                case IP_SLA_PATH_JITTER_MODE:
                case IP_SLA_MONITOR_PATH_JITTER_MODE:
                    send("exit", CiscoCliModes.CONFIG_MODE, null);
                    break;

                default:
                    // Any mode not listed, including modes added to the enum later, stops the walk
                    // rather than sending commands blindly.
                    throw new IncompatibleCliException("In unknown mode: " + cliMode);
            }
        }
    }

    /**
     * Helper method to put the driver in enable mode. This undoes any config mode.
     */
    public void toGlobalMode() throws IOException, NotConnectedException, IOTimeoutException, UnexpectedModeException, UnexpectedResponseException, AuthenticationException, IncompatibleCliException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        // Like toConfigMode, each pass moves one step and either reaches ENABLE_MODE or throws.
        // Example: from CLASS_MODE it calls toConfigMode, which exits twice to CONFIG_MODE, then
        // the next pass sends "exit" to reach enable level.
        while (cliMode != CiscoCliModes.ENABLE_MODE) {
            switch (cliMode) {
                case NOT_CONNECTED:
                    throw new NotConnectedException();

                case LOGGED_IN:
                    enable();
                    break;

                case ENABLE_MODE:
                    return;

                case CONFIG_MODE:
                    // The checked send requires the device to report enable level after leaving
                    // config mode.
                    send("exit", CiscoCliModes.ENABLE_MODE, null);
                    break;

                case POLICE_MODE:
                case CLASS_MODE:
                case CLASS_MODE_QOS:
                case CLASS_MODE_QUEUING:
                case IF_VLAN_RANGE_MODE:
                case IF_MODE:
                case FLOW_TOP_TALKERS_MODE:
                case CLASS_MAP_MODE:
                case CLASS_MAP_MODE_QOS:
                case CLASS_MAP_MODE_QUEUING:
                case MAP_CLASS_MODE:
                case POLICY_MAP_MODE:
                case POLICY_MAP_MODE_QOS:
                case POLICY_MAP_MODE_QUEUING:
                case ROUTE_MAP_MODE:
                case STD_NACL_MODE:
                case EXT_NACL_MODE:
                case IP_SLA_MODE:
                case IP_SLA_MONITOR_MODE:
                case IP_SLA_DHCP_MODE:
                case IP_SLA_MONITOR_DHCP_MODE:
                case IP_SLA_DNS_MODE:
                case IP_SLA_MONITOR_DNS_MODE:
                case IP_SLA_FTP_MODE:
                case IP_SLA_MONITOR_FTP_MODE:
                case IP_SLA_HTTP_MODE:
                case IP_SLA_MONITOR_HTTP_MODE:
                case IP_SLA_JITTER_MODE:
                case IP_SLA_MONITOR_JITTER_MODE:
                case IP_SLA_ICMP_JITTER_MODE:
                case IP_SLA_UDP_ECHO_MODE:
                case IP_SLA_MONITOR_UDP_ECHO_MODE:
                case IP_SLA_PATH_ECHO_MODE:
                case IP_SLA_MONITOR_PATH_ECHO_MODE:
                case IP_SLA_MONITOR_VIDEO_MODE:
                case IP_SLA_VIDEO_MODE:
                case IP_SLA_PATH_JITTER_MODE:
                case IP_SLA_MONITOR_PATH_JITTER_MODE:
                    // Sub-modes are first unwound to CONFIG_MODE by toConfigMode, then the
                    // CONFIG_MODE case exits to enable level on the next pass.
                    toConfigMode();
                    break;

                default:
                    throw new IncompatibleCliException("In unknown mode: " + cliMode);
            }
        }
    }

    @Override
    public CiscoCliModes getCliMode() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        // Reflects the last prompt seen, not a fresh query of the device.
        return cliMode;
    }

    @Override
    public boolean isConnected() {
        return router.isConnected();
    }

    public String getLastPrompt() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return router.getLastPrompt();
    }

    /**
     * Writes without reading a response or updating cliMode, so a mode-changing command sent here
     * leaves cliMode stale until the next send.
     */
    public void write(String data) throws IOException, NotConnectedException, IOTimeoutException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        router.write(data);
    }

    /**
     * Like write but through the connection's raw write call; it also leaves cliMode unchanged.
     */
    public void writeRaw(String data) throws IOException, NotConnectedException, IOTimeoutException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        router.writeRaw(data);
    }

    @Override
    public InetAddress getLocalAddress() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return router.getLocalAddress();
    }

    /**
     * Counters come straight from the connection and need no open session.
     */
    public long getBytesRead() {
        return router.getBytesRead();
    }

    public long getBytesWritten() {
        return router.getBytesWritten();
    }

    public DeviceCliType getDeviceType() {
        return DeviceCliType.CISCO;
    }

    public long getTimeOut() {
        return router.getTimeOut();
    }

    @Override
    public void cancelOperation() throws IOException {
        router.cancelOperation();
    }

    /**
     * Unlike getLastPrompt, no connection check is made here.
     */
    public String getHostname() throws NotConnectedException {
        return router.getHostname();
    }

    /**
     * Cancels the running operation, sends the escape character and reads up to the next prompt.
     */
    public String gracefulReadCancel() throws NotConnectedException, IOTimeoutException, IOException {
        // Collects whatever text is read while waiting for the prompt and is returned to the
        // caller.
        final StringBuffer buffer = new StringBuffer();
        // The current operation is cancelled on the connection first, then the raw character is
        // written and this waits for the prompt for up to the connection's timeout.
        this.router.cancelOperation();
        this.router.writeRaw("\u001E");
        this.router.waitForPrompt(buffer, router.getTimeOut());
        return buffer.toString();
    }

    /**
     * Send a space, without waiting for the prompt.  This is to keep a connection awake.
     */
    public void sendSpaceKeepalive() throws NotConnectedException, IOTimeoutException, IOException {
        // Written raw and not followed by a prompt wait, so any echo or output it causes is left
        // for the next read.
        router.writeRaw(" ");
    }

    public char getErrorChar() {
        return router.getErrorChar();
    }

    /**
     * Stored on the connection, which reads it back in getOsType; this object keeps no copy.
     */
    public void setOsType(CiscoOsType osType) {
        router.setOsType(osType);
    }

    public CiscoOsType getOsType() {
        return router.getOsType();
    }

    /**
     * Loggers are registered on the connection, so they see traffic from every send, write and
     * read made through this object.
     */
    @Override
    public void addCliLogger(CliLogger cliLogger) {
        router.addCliLogger(cliLogger);
    }

    @Override
    public void removeCliLogger(CliLogger cliLogger) {
        router.removeCliLogger(cliLogger);
    }
}

package com.melritix.lanet.server.core.discoverymanager;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.devicecli.CiscoCliModes;
import com.melritix.lanet.commons.core.cli.devicecli.DeviceCli;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.server.core.messenger.ConnectionInfoCliMessenger;
import com.melritix.lanet.server.core.services.ServerSettings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Supplier;

/**
 * This class is used to check the connection settings for a device. It can determine if the hostname is valid,
 * if it can make a TCP connection to hostname, and if it can login using the supplied CLI connection settings
 */
public class ConnectionSetupEngine {
    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerial deviceSerial;
    private final CliConnectionInfo cliInfo;
    protected boolean validHostname;
    protected boolean connectionEstablished;
    /**
     * Stays null when the test stops at an unresolved hostname; every later failure sets it.
     */
    private String connectionFailureReason;

    protected boolean validLogin;
    protected boolean enableMode;
    protected Ipv4Address hostAddress;

    private volatile DeviceCli connection;

    private String lastMessage = "";

    private final ServerSettings serverSettings;


    /**
     * Set the connection properties and initialize connection statuses to default initial states
     * @param deviceSerial the device serial
     * @param cliInfo the cli information
     * @param serverSettings the server settings
     * @throws IllegalArgumentException if cliInfo or serverSettings is null
     */
    public ConnectionSetupEngine(DeviceSerial deviceSerial, CliConnectionInfo cliInfo, ServerSettings serverSettings) {
        // deviceSerial is not checked and may be null.
        if (cliInfo==null) {
            throw new IllegalArgumentException("cliInfo is null");
        }
        if (serverSettings==null) {
            throw new IllegalArgumentException("serverSettings is null");
        }
        this.deviceSerial = deviceSerial;
        this.cliInfo = cliInfo;
        this.validHostname = false;
        this.connectionEstablished = false;
        this.validLogin = false;
        this.enableMode = false;
        this.hostAddress = null;
        this.lastMessage = "";
        this.serverSettings = serverSettings;
    }


    /**
     * The test is done sequentially, and stopped at the first failure
     * @param cliLogger the logger attached to the connection during the test
     * @return true if testing was able to proceed to completion, and false otherwise.
     */
    public boolean testLogin(CliLogger cliLogger) {
        ValidationUtils.checkNull(cliLogger);

        // resolve host name address and verify there no errors
        InetSocketAddress address = new InetSocketAddress(cliInfo.getAddress().format(), cliInfo.getPort());
        // Building the InetSocketAddress performs the lookup, so a failed lookup shows up here as
        // unresolved.
        this.validHostname = !address.isUnresolved();

        // check if the address is unresolved or not
        if (!validHostname) {
            return false;
        }

        try {
            // open an exclusive connection to the device
            try {
                // If this step throws, connection stays unset, so there is nothing to close.
                this.connection = new ConnectionInfoCliMessenger(this.cliInfo, this.serverSettings.getCliLogFileDir())
                        .getExclusiveDeviceCli();

                this.connection.addCliLogger(cliLogger);
            } catch (ConnectionUnavailableException cue) {
                lastMessage = "Connection unvailable exception while testing login: " + cue.getMessage();
                LOGGER.warn(lastMessage, cue);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (IOException ioe) {
                lastMessage = "I/O Exception while testing login: " + ioe.getMessage();
                LOGGER.warn(lastMessage, ioe);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (Exception e) {
                lastMessage = "Unknown failure while testing login.\n"
                        + "- Exception: " + e.getClass() + "\n"
                        + "- Message: " + e.getMessage();
                this.connectionFailureReason = lastMessage;
                LOGGER.warn(lastMessage, e);
                return false;
            }

            // try to connect to the device
            try {
                LOGGER.trace("connecting to {}", (Supplier<?>) () -> this.cliInfo.getAddress().format() + ", " + this.cliInfo.getPort());
                this.connection.connect();
                LOGGER.trace("\t finished connecting to {}", (Supplier<?>) () -> this.cliInfo.getAddress().format() + ", " + this.cliInfo.getPort());

                // get the host address
                this.hostAddress = new Ipv4Address(this.connection.getLocalAddress().getHostAddress());

                // connect() covers the login as well, so success marks both at once.
                this.connectionEstablished = true;
                this.validLogin = true;
            } catch (NoRouteToHostException nrhe) {
                this.connectionEstablished = false;
                lastMessage = "No route to host, while testing login.";
                LOGGER.warn(lastMessage, nrhe);
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (IOException ioe) {
                this.connectionEstablished = false;

                lastMessage = "I/O Exception while testing login.";
                LOGGER.warn(lastMessage, ioe);
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (AuthenticationException ae) {
                lastMessage = "Authentication failure while testing login.";
                LOGGER.warn(lastMessage, ae);
                // Authentication failing means the TCP connection worked, so connectionEstablished
                // is true while validLogin is false.
                this.connectionEstablished = true;
                this.validLogin = false;
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (IncompatibleCliException ice) {
                lastMessage = ice.getMessage();
                LOGGER.warn("Incompatible CliException while testing login.\n%s", ice);
                this.connectionEstablished = false;
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;

            } catch (Exception e) {
                String message = e.getMessage();
                if (message != null) {
                    this.connectionFailureReason = message;
                    // For terminal length or width failures the reason keeps the raw exception
                    // message; any other message is replaced by the generic text.
                    if (message.contains("terminal length 0") ||
                            message.contains("terminal width 0")) {
                        lastMessage = "Failed to set terminal length or width";
                        LOGGER.warn(lastMessage, e);
                    } else {
                        lastMessage = "Unknown failure while testing login.\n"
                                + "- Exception: " + e.getClass() + "\n"
                                + "- Message: " + e.getMessage();
                        this.connectionFailureReason = lastMessage;
                        LOGGER.warn(lastMessage, e);
                    }
                } else {
                    lastMessage = "Unknown failure while testing login.\n"
                            + "Exception: " + e.getClass() + "\n"
                            + "Message: " + e.getMessage();
                    this.connectionFailureReason = lastMessage;
                    LOGGER.warn(lastMessage, e);
                }
                this.connectionEstablished = false;
                closeConnection(this.connection);
                return false;
            }

            // testing enabled mode
            try {
                LOGGER.trace("enable to {}", (Supplier<?>) () -> this.cliInfo.getAddress().format() + ", " + this.cliInfo.getPort());
                this.connection.enable();
                LOGGER.trace("\tfinished enable {}", (Supplier<?>) () -> this.cliInfo.getAddress().format() + ", " + this.cliInfo.getPort());

                // enable() can return without entering enable mode. The test still succeeds then,
                // with enableMode left false.
                if (this.connection.getCliMode() == CiscoCliModes.ENABLE_MODE) {
                    this.enableMode = true;
                }
            } catch (NotConnectedException e) {
                lastMessage = "Not Connected Exception while testing Enable password.";
                LOGGER.warn(lastMessage, e);
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (AuthenticationException e) {
                lastMessage = "Authentication Exception while testing Enable password.";
                LOGGER.warn(lastMessage, e);
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (IOException e) {
                lastMessage = "I/O Exception while Enable password.";
                LOGGER.warn(lastMessage, e);
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;
            } catch (IncompatibleCliException e) {
                lastMessage = e.getMessage();
                LOGGER.warn("Incompatible CliException while testing Enable password.\n%s", e);
                closeConnection(this.connection);
                this.connectionFailureReason = lastMessage;
                return false;
            }

            // The success path closes here; each failure path closes in its own handler.
            closeConnection(this.connection);
        } finally {
            // the connection is still null if it could not be opened
            if (this.connection != null) {
                this.connection.removeCliLogger(cliLogger);
            }
        }

        // True even when enable mode was not reached; check isEnableMode separately.
        return true;
    }

    /**
     * Close failures are logged and swallowed so they never change the test result.
     */
    private void closeConnection(DeviceCli connection) {
        if(connection != null) {
            try {
                connection.close();
            } catch(Exception e) {
                LOGGER.error("failed to close connection", e);
            }
        }
    }

    /**
     * Meant to be called from another thread to stop the current CLI operation; does nothing
     * before a connection is opened.
     */
    public void cancel() throws IOException {
        if (this.connection != null) {
            this.connection.cancelOperation();
        }
    }

    /**
     * @return true if DNS resolved without error and false otherwise
     */
    public boolean isValidHostname() {
        return this.validHostname;
    }

    /**
     * @return true if a TCP connection was established, and false otherwise
     */
    public boolean isConnectionEstablished() {
        return this.connectionEstablished;
    }

    /**
     * @return null if connection was successful and failure reason otherwise
     */
    public String getConnectionFailureReason() {
        return connectionFailureReason;
    }

    /**
     * @return true if able to login to device, and false otherwise
     */
    public boolean isValidLogin() {
        return this.validLogin;
    }

    /**
     * @return true if device is in enable mode, and false otherwise
     */
    public boolean isEnableMode() {
        return enableMode;
    }

    /**
     * @return the local address or null if there is no host connection
     */
    public Ipv4Address getHostAddress() {
        return this.hostAddress;
    }
}

package com.melritix.lanet.commons.core.cli.deviceconn;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.core.device.CiscoOsType;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A CLI (Telnet or SSH) connection to a device: logging in, entering enable mode, and writing
 * commands and reading the device's output up to its prompt. What is sent and received is passed
 * to the attached CLI loggers.
 */
public interface DeviceConnectionInterface {

    /**
     * Connects and logs in, leaving the device at its prompt.
     */
    void connect() throws IOException, AlreadyConnectedException, AuthenticationException, IOTimeoutException, IncompatibleCliException;

    /**
     * Connects and logs in without waiting for the prompt, for an interactive terminal.
     */
    void connectRaw() throws IOException, AlreadyConnectedException, AuthenticationException, IOTimeoutException, IncompatibleCliException;

    void enable() throws IOException, NotConnectedException, AuthenticationException, IncompatibleCliException;

    void close() throws IOException;

    boolean isConnected();

    boolean isEnabled() throws NotConnectedException;

    int readRaw(StringBuffer buffer) throws IOException, NotConnectedException;

    int read(StringBuffer buffer, long timeout) throws IOException, NotConnectedException;

    /**
     * Writes the input as a command and returns the output up to the next prompt.
     */
    String writeAndWait(String input) throws IOException, NotConnectedException, IOTimeoutException;

    /**
     * Writes a command query (e.g. "show ?") and returns the help the device gives for it.
     */
    String writeAndWaitForCommandQueryResult(String command) throws IOException, NotConnectedException, IOTimeoutException;

    String waitForPrompt(StringBuffer data, long timeout) throws IOException, IOTimeoutException, NotConnectedException;

    void write(String data) throws IOException, NotConnectedException, IOTimeoutException;

    void writeRaw(String data) throws IOException, NotConnectedException, IOTimeoutException;

    String getLastPrompt() throws NotConnectedException;

    String getLoginBanner() throws NotConnectedException;

    String getHostname() throws NotConnectedException;

    void setTimeOut(long timeOut);

    long getTimeOut();

    InetAddress getLocalAddress() throws NotConnectedException;

    long getBytesRead();

    long getBytesWritten();

    String getNewlineSuffix();

    boolean setWindowSize(int rows, int cols, int height, int width) throws NotConnectedException, IOException;

    void cancelOperation() throws IOException;

    char getErrorChar();

    void setOsType(CiscoOsType osType);

    CiscoOsType getOsType();

    void addCliLogger(CliLogger cliLogger);

    void removeCliLogger(CliLogger cliLogger);
}

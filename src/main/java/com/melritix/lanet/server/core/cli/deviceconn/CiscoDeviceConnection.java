package com.melritix.lanet.server.core.cli.deviceconn;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.deviceconn.CliDebugLogging;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.DeviceConnectionInterface;
import com.melritix.lanet.commons.core.cli.deviceconn.NoCliLoggerWarningCompoundLogger;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.server.core.cli.session.AbstractConnectionSession;
import com.melritix.lanet.server.core.cli.session.CiscoSshSession;
import com.melritix.lanet.server.core.cli.session.CiscoTelnetSession;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives a Cisco CLI over SSH or Telnet. It tracks hostname, last prompt and privilege from the
 * prompts it reads.
 */
public class CiscoDeviceConnection implements DeviceConnectionInterface {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String PASSWORD_PROMPT = "(Password|medianet password|password|SecurID_PASSCODE*)[:#]\\s*";
    private static final Pattern PASSWORD_PROMPT_PATTERN = Pattern.compile(
            PASSWORD_PROMPT
    );
    private static final char DISABLE_PROMPT_CHAR = '>';
    private static final char ENABLE_PROMPT_CHAR = '#';
    private static final char ERROR_CHAR = '%';
    /**
     * Group 1 is the name, group 2 an optional mode in parentheses and group 3 the prompt
     * character. The prompt must follow a CR, LF or NUL and end the buffer, though trailing
     * whitespace is allowed. For example, "\r\nrtr1(config-if)# " gives "rtr1", "(config-if)" and
     * "#".
     */
    private static final String PROMPT_PATTERN_STRING = "[\\r\\n\0]+(\\S+?)(\\(\\S+\\))?([" + DISABLE_PROMPT_CHAR + ENABLE_PROMPT_CHAR + "])\\s*$";
    private static final Pattern PROMPT_PATTERN = Pattern.compile(PROMPT_PATTERN_STRING);
    /**
     * Group 1 is the shortest leading non-space run that ends at the end of the text, at '(' or at
     * '#'.
     */
    private static final Pattern HOSTNAME_PATTERN = Pattern.compile("^(\\S+?)($|\\(|#)");

    private final TimeIntervalFormat timeFormat = new TimeIntervalFormat();
    private final CompoundCliLogger cliLoggers = CliDebugLogging.WARN_ON_CLI_COMMANDS_NOT_LOGGED ? new NoCliLoggerWarningCompoundLogger() : new CompoundCliLogger();
    private final AbstractConnectionSession connectionSession;
    private final String enablePassword;
    private final boolean monitorOnly;
    /**
     * Reused through reset, so concurrent calls on one instance would share its state.
     */
    private final Matcher hostnameMatcher = HOSTNAME_PATTERN.matcher("");
    private String lastPrompt = "";
    private String hostname = "";
    private EnableState enableState;
    private String username;

    /**
     * In milliseconds. It applies to connecting, to each write and to each read wait, and
     * setTimeOut affects only later calls.
     */
    private long timeOut = 30000; // 30sec
    private CiscoOsType osType;

    public CiscoDeviceConnection(CliConnectionInfo connectionInfo, File logFileDir) {
        if (connectionInfo == null) {
            throw new IllegalArgumentException("connectionInfo is null");
        }
        switch (connectionInfo.getType()) {
            case SSH:
                connectionSession = new CiscoSshSession(connectionInfo.getAddress().format(), connectionInfo.getPort(), connectionInfo.getUsername(), connectionInfo.getPassword(), logFileDir);
                break;
            case TELNET:
                connectionSession = new CiscoTelnetSession(connectionInfo.getAddress().format(), connectionInfo.getPort(), connectionInfo.getUsername(), connectionInfo.getPassword(), logFileDir);
                break;
            default:
                throw new IllegalArgumentException("unknown connection type: " + connectionInfo.getType());
        }
        // May be null or empty, in which case enable() throws AuthenticationException.
        this.enablePassword = connectionInfo.getEnablePassword();
        this.username = connectionInfo.getUsername();
        monitorOnly = connectionInfo.isMonitorOnly();
    }

    /**
     * No username is set here.
     */
    CiscoDeviceConnection(AbstractConnectionSession connectionSession, String enablePassword, boolean isMonitorOnly) {
        if (connectionSession == null) {
            throw new IllegalArgumentException("connectionSession is null");
        }
        this.connectionSession = connectionSession;
        this.enablePassword = enablePassword;
        this.monitorOnly = isMonitorOnly;
    }

    /**
     * Enables enable mode on the device. You must call connect() or connectRaw() before
     * calling this method.
     *
     * @throws IOException               Lost connection to the device.
     * @throws NotConnectedException     Not connected to the target device.
     * @throws AuthenticationException   Unable to authenticate.
     * @throws IncompatibleCliException  Device CLI is incompatible.
     */
    @Override
    public void enable() throws
            IOException,
            NotConnectedException,
            AuthenticationException,
            IncompatibleCliException {

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        if (isEnabled()) {
            return;
        }

        if (StringUtils.isNullOrEmptyString(this.enablePassword)) {
            throw new AuthenticationException("No enable password given.");
        }

        write("enable");

        StringBuffer buf = new StringBuffer();
        if (readUntilFound(buf, PASSWORD_PROMPT, timeOut) < 0) {
            throw new IncompatibleCliException("Device didn't prompt for enable password");
        }

        writeAndLogAlternate(this.enablePassword, "***");

        buf.setLength(0);
        // Accepts either another password prompt (rejected password) or the hostname followed by
        // '>' or '#'.
        String pattern = '(' + PASSWORD_PROMPT + '|' + hostname + "(\\" + DISABLE_PROMPT_CHAR + "|\\" + ENABLE_PROMPT_CHAR + ")\\s*$)";
        if (readUntilFound(buf, pattern, timeOut) < 0) {
            throw new IncompatibleCliException("Unexpected output from enable command");
        }

        String outputString = buf.toString().trim();
        Matcher m = PASSWORD_PROMPT_PATTERN.matcher(outputString);
        // A repeated password prompt means the password was rejected. Ctrl-C is sent until the
        // prompt is gone, and only then is the failure reported. Output containing '%' or ending
        // at a '>' prompt is also a rejection.
        if (m.matches()) {
            while (m.matches()) {
                // writing <ctrl><c> to try and get out of password prompt to avoid hang
                write(String.valueOf((char) 3));
                buf.setLength(0);
                if (readUntilFound(buf, pattern, timeOut) < 0) {
                    throw new IncompatibleCliException("Unexpected output from enable command");
                }
                outputString = buf.toString().trim();
                m = PASSWORD_PROMPT_PATTERN.matcher(outputString);
            }
            throw new AuthenticationException("Incorrect enable password");
        } else if (outputString.indexOf(ERROR_CHAR) > -1 || outputString.indexOf(DISABLE_PROMPT_CHAR) > -1) {
            throw new AuthenticationException("Incorrect enable password");
        }

        // Set directly because enable only gets this far after a '#' prompt.
        enableState = EnableState.LEVEL15;

        String[] outputLines = outputString.split("[\\r\\n]+");
        lastPrompt = outputLines.length > 0 ? outputLines[outputLines.length - 1].trim() : "";

        // isEnabled also throws NotConnectedException if the session dropped during the exchange.
        if (!isEnabled()) {
            throw new AuthenticationException("Incorrect enable password");
        }
    }

    /**
     * A '#' prompt cannot tell level 2 from level 15, so an existing LEVEL2 or LEVEL15 is kept and
     * anything else becomes LEVEL15. '>' means LEVEL1, and any other character means NONE.
     */
    private void updateEnable(char input) throws NotConnectedException {
        if (input == ENABLE_PROMPT_CHAR) {
            if (enableState == EnableState.LEVEL2 || enableState == EnableState.LEVEL15) {
                return;
            }
            enableState = EnableState.LEVEL15;
        } else if (input == DISABLE_PROMPT_CHAR) {
            enableState = EnableState.LEVEL1;
        } else {
            enableState = EnableState.NONE;
        }
    }

    /**
     * Connects to the target device and determines the hostname, prompt and OS type.
     * <p>
     * No call to this is required if using the connect() method, when only ordinary CLI
     * functions are required.
     * <p>
     * This method does not disable paging nor set the line width on the device.
     *
     * @throws IOException               Unable to connect to target device.
     * @throws AlreadyConnectedException You are already connected to the target device.
     * @throws AuthenticationException   Unable to authenticate.
     * @throws IOTimeoutException        Unable to find the login prompt.
     * @throws IncompatibleCliException  Device CLI is incompatible.
     */
    @Override
    public void connectRaw() throws
            IOException,
            AlreadyConnectedException,
            AuthenticationException,
            IOTimeoutException,
            IncompatibleCliException {

        if (isConnected()) {
            throw new AlreadyConnectedException();
        }
        try {

            connectionSession.connect(timeOut);
            determineInitialParams();

        } catch (IOException ioe) {
            // ensure that any resources that were created for the connection
            // get released so that the connection may be retried at a later time.
            try {
                // Only an IOException triggers the close here, which frees the session so that
                // connect can be retried.
                connectionSession.close();
            } catch (IOException e) {
                //ignored
            }
            throw ioe;
        }
    }

    /**
     * Does the same thing as connectRaw(), plus disables paging and sets the line
     * width.
     *
     * @throws IOException               Unable to connect to target device.
     * @throws AlreadyConnectedException You are already connected to the target device.
     * @throws AuthenticationException   Unable to authenticate.
     * @throws IOTimeoutException        Unable to find the login prompt.
     * @throws IncompatibleCliException  Device CLI is incompatible.
     */
    @Override
    public void connect() throws
            IOException,
            AlreadyConnectedException,
            AuthenticationException,
            IOTimeoutException,
            IncompatibleCliException {

        connectRaw();
        try {
            // Paging and line width are set with commands that must return no output. A rejected
            // width of 0 falls back to 511.
            writeNoResponse("terminal length 0"); // set no screen pause
            // if the device rejects a line width of 0, fall back to a large line width
            try {
                writeNoResponse("terminal width 0");
            } catch (IncompatibleCliException ice) {
                writeNoResponse("terminal width 511");
            }
        } catch (NotConnectedException nce) {
            // Wrapped because connect does not declare NotConnectedException.
            throw new IOException("Connection to the device lost after connecting", nce);
        }
    }

    private void writeNoResponse(String input) throws IOException, IncompatibleCliException {
        String response = writeAndWait(input);

        logReceive(response + "\r\n");

        // Any output at all, such as an error line, counts as the device rejecting the command.
        if (!"".equals(response)) {
            throw new IncompatibleCliException(String.format("Sent command \"%s\" and received unexpected response: \"%s\"", input, response));
        }
    }

    private static final int READ_BUFFER_SIZE = 4096;

    private void determineInitialParams()
            throws IncompatibleCliException, IOException {
        StringBuffer buf = new StringBuffer();
        // Two empty lines make the device print two prompt lines. These must be identical before
        // the name is trusted as the hostname.
        write("");
        write("");
        // search for hostname in form of something like 'name>' or more often name#
        String searchPattern = "(\\S+)(?:(" + ENABLE_PROMPT_CHAR + ")|(" + DISABLE_PROMPT_CHAR + "))$";
        Pattern pattern = Pattern.compile(searchPattern);
        try {
            // Gives both prompt lines time to arrive before parsing.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while determining initial parameters");
        }
        long endTime = System.currentTimeMillis() + this.timeOut;
        long timeRemaining = this.timeOut;
        int initialSize = 0;
        int startIndex = 0;

        while (timeRemaining > 0) {
            try {
                if (connectionSession.read(buf, READ_BUFFER_SIZE, timeRemaining) > 0) {
                    logReceive(buf.toString());


                    String[] strings = buf.toString().split("\n");
                    if (strings.length > 1) {
                        // split drops trailing empty strings, so a buffer ending in "\n" compares
                        // the last two non-empty lines. For example, "rtr1#\nrtr1#" gives hostname
                        // "rtr1" and lastPrompt "#".
                        if (strings[strings.length - 2].trim().equals(strings[strings.length - 1].trim())) {
                            Matcher matcher2 = pattern.matcher(strings[strings.length - 2].trim());
                            Matcher matcher = pattern.matcher(strings[strings.length - 1].trim());
                            if (matcher.find() && matcher2.find()) {

                                hostname = matcher.group(1);
                                if (matcher.group(2) != null) {
                                    lastPrompt = String.valueOf(ENABLE_PROMPT_CHAR);
                                } else {

                                    lastPrompt = String.valueOf(DISABLE_PROMPT_CHAR);
                                }
                                String exceptionErrorMsg = "";
                                try {
                                    // The OS type is whichever query succeeds first: show
                                    // privilege means IOS, then show user-account means NX-OS. If
                                    // both fail, the two messages are reported together.
                                    getPrivilegeLevel();
                                    osType = CiscoOsType.IOS;
                                    return;
                                } catch (IncompatibleCliException ice) {
                                    String iceMsg = "Get privilege failed for " + hostname + ": " + ice.getMessage();
                                    exceptionErrorMsg = exceptionErrorMsg + "- " + iceMsg;

                                    LOGGER.error(iceMsg);
                                }
                                try {
                                    getUserRole();
                                    osType = CiscoOsType.NX_OS;
                                    return;
                                } catch (IncompatibleCliException ice) {
                                    String iceMsg = "Get user role failed for " + hostname + ": " + ice.getMessage();
                                    exceptionErrorMsg = exceptionErrorMsg + "\n- " + iceMsg;
                                    LOGGER.error(iceMsg);
                                }
                                throw new IncompatibleCliException("Could not determine OS type. Error(s) occured:\n" + exceptionErrorMsg);
                            }
                        } // we dont match, we will still update the timeout,  and try another parse. eventually we will parse or timeout on read
                        // With two or more lines but no match, the deadline restarts. With a
                        // single line, it keeps running down.
                        endTime = System.currentTimeMillis() + this.timeOut;
                        timeRemaining = this.timeOut;
                    } else { // cant parse buf, updating timer and read again
                        timeRemaining = endTime - System.currentTimeMillis();
                    }
                } else {
                    timeRemaining = endTime - System.currentTimeMillis();
                }
            } catch (IOException ioe) {
                // print out chars if there is an exception here
                LOGGER.error("******* " + initialSize + " " + startIndex + " " + searchPattern + " " + buf.length() + " " + buf + " " + "\n" + "\n");
                String segment = "";
                // The last 50 characters are logged as code:char pairs so that control characters
                // show up.
                if (buf.length() > 50) {
                    segment = buf.substring(buf.length() - 50);

                } else {
                    segment = buf.substring(0);
                }
                String strValue = "";
                for (int i = 0; i < segment.length(); i++)
                    strValue = strValue.concat((int) segment.charAt(i) + ":" + segment.charAt(i) + " ");
                LOGGER.error("******* " + strValue);

                throw ioe;
            }
        }

        throw new IncompatibleCliException("Unable to determine hostname");
    }

    private void getPrivilegeLevel() throws IncompatibleCliException, IOException {

        String output = writeAndWaitForResponsePrompt("show privilege");
        // the pattern should only find the first instance of Privilege level to avoid false positives
        Pattern privLevelPattern = Pattern.compile("Current privilege level is (\\d+)");
        Matcher privLevelMatcher = privLevelPattern.matcher(output);
        if (privLevelMatcher.find()) {

            if (privLevelMatcher.group(1) != null) {
                try {
                    // Digits too large for an int cause NumberFormatException, which sets NONE.
                    int privLevel = Integer.parseInt(privLevelMatcher.group(1));
                    // 1 maps to LEVEL1 and 15 to LEVEL15. 0 and 2 to 14 map to LEVEL2, and
                    // anything above 15 maps to NONE.
                    if (privLevel == 1) {
                        enableState = EnableState.LEVEL1;
                    } else if (privLevel == 15) {
                        enableState = EnableState.LEVEL15;
                    } else if (privLevel < 15) {
                        enableState = EnableState.LEVEL2;
                    } else {
                        enableState = EnableState.NONE;
                    }
                } catch (NumberFormatException nfe) {
                    enableState = EnableState.NONE;
                    throw new IncompatibleCliException("Unable to parse privilege level from CLI");
                }
            }
        } else {
            throw new IncompatibleCliException("show privilege command failed; device response: " + output);
        }
    }

    private void getUserRole() throws IncompatibleCliException, IOException {
        // username is set only by the public constructor.
        String output = writeAndWaitForResponsePrompt("show user-account " + username);
        // the pattern should only find the first instance of role to avoid false positives
        Pattern userAccountPattern = Pattern.compile("\\s+roles:(\\S+)");
        Matcher userAccountMatcher = userAccountPattern.matcher(output);
        if (userAccountMatcher.find()) {
            // Only the first "roles:" value is used. Only network-admin counts as LEVEL15, and any
            // other role is LEVEL1.
            String userRole = userAccountMatcher.group(1);
            if (userRole != null) {
                if (userRole.equals("network-admin")) {
                    enableState = EnableState.LEVEL15;
                } else {
                    enableState = EnableState.LEVEL1;
                }
            }
        } else {
            throw new IncompatibleCliException("show user-account command failed; device response: " + output);
        }
    }

    /**
     * Reads into buf until searchPattern matches. Returns the absolute index of the match in buf,
     * or -1 on timeout. The timeout restarts whenever data arrives without a match, so it only
     * runs down while reads return nothing.
     */
    private int readUntilFound(StringBuffer buf, String searchPattern, long timeout)
            throws IOException, NotConnectedException {
        Pattern pattern = Pattern.compile(searchPattern);
        Matcher matcher = pattern.matcher(buf);

        long endTime = System.currentTimeMillis() + timeout;
        long timeRemaining = timeout;
        int initialSize = buf.length();

        while (timeRemaining > 0) {
            if (connectionSession.read(buf, READ_BUFFER_SIZE, timeRemaining) > 0) {
                logReceive(buf.toString());
                /*
                 * Keep move the previous buffer's end to new buffer's end. This will keep
                 * new updated matching at the end. A good example is output of enable,
                 * "Enter password:" or "Enter password:[/]" may alternately appear at the
                 * end if buffer size > "[/]" is (length-1);
                 */
                int startIndex = Math.max(initialSize, buf.length() - 400);
                // Only text read during this call is searched, and at most its last 400
                // characters. If the buffer held 100 characters before the call and now holds
                // 5000, the region is 4600 to 5000. If it now holds 300, the region is 100 to 300,
                // so text that was already there is never matched.
                matcher.region(startIndex, buf.length());
                if (matcher.find()) {
                    return matcher.start();
                } else {
                    /*
                     * reset timer here if data is still coming in. some output takes
                     * time lets allow timer to finish first. Do not reset timer if system
                     * starts without getting any data - in that case, exit when the timer
                     * has expired
                     */
                    endTime = System.currentTimeMillis() + timeout;
                    timeRemaining = timeout;
                }
            } else {
                timeRemaining = endTime - System.currentTimeMillis();
            }
        }

        return -1;
    }

    @Override
    public void close() throws IOException {
        connectionSession.close();
    }

    @Override
    public int readRaw(StringBuffer buffer) throws IOException, NotConnectedException {
        int charsRead = connectionSession.read(buffer, 1024, timeOut);
        logReceive(buffer.toString());
        return charsRead;
    }

    @Override
    public int read(StringBuffer buffer, long timeout) throws IOException, NotConnectedException {
        int charsRead = connectionSession.read(buffer, 1024, timeout);
        // The whole buffer is logged, including data already in it before this call.
        logReceive(buffer.toString() + "\r\n");
        return charsRead;
    }

    @Override
    public String writeAndWait(String input)
            throws IOException, NotConnectedException, IOTimeoutException {
        if (input == null) {
            throw new IllegalArgumentException("input is null");
        } else if (!isConnected()) {
            throw new NotConnectedException();
        }

        write(input);

        StringBuffer data = new StringBuffer();
        String output = waitForPrompt(data, timeOut);
        return output;
    }

    /**
     * <p>
     * This method writes commands in the CLI and returns an output when it detects the response prompt. If at the time you call this method,
     * the prompt has not been detected, the method discards the previous output which may have been only the echoed command, generating an output with response prompt,
     * more precisely, it returns an output that contains the response prompt.
     * The input parameter is written followed by the session's newline suffix.
     * <p>
     * The returned output is parsed according to
     * the following rules.
     * </p>
     * <p>
     * <ul>
     * <li>The req/resp and privilege level indicators (> or #) are removed if found at
     * the end
     * of the buffer.</li>
     * <li>Anything before the first CRLF is removed, since the Cisco device echos everything written to it.</li>
     * <li>White space at the beginning and the end of the response is trimmed.</li>
     * </ul>
     *
     * @param input The text to send to the device.
     * @return The response from the device to that command.
     * @throws IOException             Lost connection to the device.
     * @throws NotConnectedException   Not connected to the target device.
     * @throws IOTimeoutException      Timed out writing or reading.
     */
    public String writeAndWaitForResponsePrompt(String input) throws IOException, NotConnectedException, IOTimeoutException {
        ValidationUtils.checkEmptyString(input);

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        write(input);

        StringBuffer data = new StringBuffer();
        String output = waitForResponsePrompt(data, timeOut);
        return output;
    }


    @Override
    public String writeAndWaitForCommandQueryResult(String command)
            throws IOException, NotConnectedException, IOTimeoutException {

        if (command == null) {
            throw new IllegalArgumentException("input is null");
        } else if (!isConnected()) {
            throw new NotConnectedException();
        }

        // writeRaw adds no newline suffix, so the device shows help for the command without
        // executing it.
        writeRaw(command + " ?");

        StringBuffer data = new StringBuffer();
        String output = waitForCommandQueryResponse(data, command, timeOut);

        // Erasing the retyped command keeps it from being prefixed to the next input.
        writeRaw(String.valueOf((char) 21)); // Control U, erase command line

        return output;
    }

    @Override
    public String getLastPrompt() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return lastPrompt;
    }

    @Override
    public String getLoginBanner() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return connectionSession.getLoginBanner();
    }

    @Override
    public String getHostname() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return hostname;
    }

    @Override
    public boolean isEnabled() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        // Only LEVEL15 counts as enabled. LEVEL2 does not.
        return (enableState == EnableState.LEVEL15);
    }

    @Override
    public boolean isConnected() {
        return connectionSession.isConnected();
    }

    /**
     * Like {@link #readUntilFound(StringBuffer, String, long)}, but it reads until a prompt
     * is found on a new line. If there is no new line found, it won't return.
     *
     * @param data    Buffer to store the response from the device
     * @param timeout Timeout value in milliseconds. The timeout is reset every time new
     *                data from the device is received.
     * @return The printed response from the device to the command given. The trailing
     * prompt and the leading echoed command are removed.
     * @throws IOException            Underlying IO error.
     * @throws IOTimeoutException     Timed out.
     * @throws NotConnectedException  You are not connected to any device.
     */
    @Override
    public String waitForPrompt(StringBuffer data, long timeout)
            throws IOException, IOTimeoutException, NotConnectedException {

        long endTime = System.currentTimeMillis() + timeout;
        long timeRemaining = timeout;

        while (timeRemaining > 0) {

            if (this.readUntilFound(data, PROMPT_PATTERN_STRING, timeRemaining) < 0) {
                // Whole seconds by integer division, so 1500 ms is reported as "1 sec".
                throw new IOTimeoutException(
                        "Unable to find search pattern before timeout. ("
                                + timeout / 1000 + " sec)");
            }

            Matcher matcher = PROMPT_PATTERN.matcher(data);
            if (matcher.find()) {

                // The prompt line starts at the hostname group, just after the line break.
                int lineStart = matcher.start(1);
                if (lineStart < 0) {
                    lineStart = 0;
                }

                String modeString = matcher.group(2);
                // There must be at least one character past the hostname length, or a mode in
                // parentheses. Only then can the prompt line be compared with the hostname.
                if (lineStart + hostname.length() < data.length() || modeString != null) {
                    String substring;
                    if (modeString == null) {
                        substring = data.substring(lineStart,
                                lineStart + hostname.length());
                    } else {
                        substring = data.substring(lineStart, matcher.start(2));
                    }

                    // The name in the prompt is accepted when it equals the same-length start of
                    // the stored hostname. A prompt showing only a leading part of the hostname
                    // therefore also counts. For example, with hostname "rtr1", "\nrtr1(config)#"
                    // gives substring "rtr1", which matches, and the state is then taken from '#'.
                    if (hostnameMatcher
                            .reset(substring).find()) {
                        String hostSubstring = hostname.substring(0, hostnameMatcher.group(1).length());
                        if (hostSubstring.equals(hostnameMatcher.group(1))) {
                            updateEnable(matcher.group(3).charAt(0));
                            return parseResponse(data, matcher.group(3).charAt(0) == DISABLE_PROMPT_CHAR, matcher.group(3).charAt(0) == ENABLE_PROMPT_CHAR);
                        }
                    }
                }
            }

            timeRemaining = endTime - System.currentTimeMillis();
        }

        throw new IOTimeoutException("Unable to find prompt line");
    }

    public String waitForResponsePrompt(StringBuffer data, long timeout)
            throws IOException, IOTimeoutException, NotConnectedException {
        LOGGER.debug("waitForResponsePrompt started for {}", hostname);
        long startTime = System.currentTimeMillis();
        long endTime = System.currentTimeMillis() + timeout;
        long timeRemaining = timeout;

        while (timeRemaining > 0) {

            if (this.readUntilFound(data, PROMPT_PATTERN_STRING, timeRemaining) < 0) {
                throw new IOTimeoutException(
                        "Unable to find search pattern before timeout. ("
                                + timeout / 1000 + "sec)");
            }
            Matcher matcher = PROMPT_PATTERN.matcher(data);
            if (matcher.find()) {
                int lineStart = matcher.start(1);
                if (lineStart < 0) {
                    lineStart = 0;
                }

                if (lineStart + hostname.length() < data.length()) {
                    String substring = data.substring(lineStart, lineStart + hostname.length());
                    if (hostnameMatcher.reset(substring).find()) {
                        String hostSubstring = hostname.substring(0, hostnameMatcher.group(1).length());
                        if (hostSubstring.equals(hostnameMatcher.group(1))) {
                            updateEnable(matcher.group(3).charAt(0));
                            String response = parseResponse(data, matcher.group(3).charAt(0) == DISABLE_PROMPT_CHAR, matcher.group(3).charAt(0) == ENABLE_PROMPT_CHAR);
                            // A response with only a prompt is not the answer to the command yet,
                            // so keep waiting and return the first non-empty response.
                            if ((response != null) && (!response.isEmpty())) {
                                LOGGER.debug(() -> "waitForResponsePrompt received a non-empty response in "
                                        + timeFormat.format(System.currentTimeMillis() - startTime) + " for " + hostname
                                        + ": " + response);
                                return response;
                            } else {
                                // A response of only a prompt is discarded except its last
                                // character. That character counts as old data, so the next
                                // readUntilFound matches only text that arrives after it. The
                                // overall deadline is not restarted here.
                                if (data.length() > 0)
                                    data.delete(0, data.length() - 1); // keep only the last character in the buffer
                                LOGGER.debug("waitForResponsePrompt received an empty response for {}. Checking for additional responses...", hostname);
                            }
                        }
                    }
                }
            }

            timeRemaining = endTime - System.currentTimeMillis();
        }

        throw new IOTimeoutException("Unable to find prompt line");
    }

    private String waitForCommandQueryResponse(StringBuffer data, String command, long timeout)
            throws IOException, IOTimeoutException, NotConnectedException {

        long endTime = System.currentTimeMillis() + timeout;
        long timeRemaining = timeout;
        // After "?", the device lists the help and then retypes the prompt followed by the
        // command. A line ending in prompt plus command therefore marks the end of the listing.
        String searchPattern = "\\n\\S+[" + DISABLE_PROMPT_CHAR + ENABLE_PROMPT_CHAR + "]" + Pattern.quote(command) + "\\s*$";

        while (timeRemaining > 0) {
            if (readUntilFound(data, searchPattern, timeRemaining) < 0) {
                throw new IOTimeoutException(
                        "Unable to find search pattern before timeout. ("
                                + timeout / 1000 + "sec)");
            }

            // The last '>' or '#' is taken as the prompt character. The line it sits on is checked
            // against the hostname, skipping the LF itself.
            int index = Math.max(data.lastIndexOf(String.valueOf(DISABLE_PROMPT_CHAR)),
                    data.lastIndexOf(String.valueOf(ENABLE_PROMPT_CHAR)));
            if (index >= 0) {
                int lineStart = data.lastIndexOf("\n", index);
                if (lineStart < 0) {
                    lineStart = 0;
                }

                if (lineStart + 1 + hostname.length() < data.length()) {
                    String substring = data.substring(lineStart + 1, lineStart + 1
                            + hostname.length());
                    if (hostnameMatcher.reset(substring).find()) {
                        String hostSubstring = hostname.substring(0, hostnameMatcher.group(1).length());
                        if (hostSubstring.equals(hostnameMatcher.group(1))) {
                            updateEnable(data.charAt(index));
                            // The whole buffer is returned unparsed, including the echo and the
                            // help listing.
                            return data.toString();
                        }
                    }
                }
            }
            timeRemaining = endTime - System.currentTimeMillis();
        }
        throw new IOTimeoutException("Unable to find prompt line");
    }

    /**
     * Parses normal response packet
     * <p>
     * This parse method removes prompt and the command input and any leading white spaces.
     * <p>
     * It constructs the new lastPrompt for next call of waitForPrompt.
     * <p>
     * It obtains the data for parsing.
     * <p>
     * It also assumes the last line is prompt.
     */
    private String parseResponse(StringBuffer data, boolean disableSearch, boolean enableSearch) {

        // The prompt ends at the last '>' for a '>' prompt, or at the last '#' for a '#' prompt.
        // If that character is absent, the buffer's last character is used.
        int promptEnd = data.length() - 1;

        // finds prompt at end
        int disableIndex = data.lastIndexOf(String.valueOf(DISABLE_PROMPT_CHAR));
        int enableIndex = data.lastIndexOf(String.valueOf(ENABLE_PROMPT_CHAR));

        if (disableSearch && disableIndex >= 0) {
            promptEnd = disableIndex;
        } else if (enableSearch && enableIndex >= 0) {
            promptEnd = enableIndex;
        }

        int responseEnd = 0;
        // responseEnd becomes the start of the prompt line, just after the last run of CR/LF
        // before it. If there is no line break before the prompt, it stays 0.
        Matcher matcher = Pattern.compile(".*([\\r\\n]+)\\S+$", Pattern.DOTALL).matcher(
                data.substring(0, promptEnd));
        if (matcher.matches()) {
            responseEnd = matcher.end(1);
        }

        if (responseEnd < 0) {
            responseEnd = 0;
        }

        // lastPrompt runs from the start of the prompt line through the prompt character. For
        // "show clock\r\n12:00\r\nrtr1#" it is "rtr1#" and the returned response is "12:00".
        promptEnd = Math.min(promptEnd + 1, data.length() - 1);
        lastPrompt = data.substring(responseEnd, promptEnd + 1);

        // Everything up to the first LF is the command echoed by the device and is dropped.
        int echoEnd = data.indexOf("\n");
        if (echoEnd < 0) {
            echoEnd = 0;
        }

        return data.substring(echoEnd, responseEnd).trim();
    }

    @Override
    public void setTimeOut(long timeOut) {
        this.timeOut = timeOut;
    }

    @Override
    public long getTimeOut() {
        return this.timeOut;
    }

    @Override
    public void writeRaw(String data)
            throws IOException, NotConnectedException, IOTimeoutException {

        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        logSend(data);

        connectionSession.write(data, timeOut);
    }

    @Override
    public void write(String data)
            throws IOException, NotConnectedException, IOTimeoutException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        // Each write ends with the session's newline suffix. writeRaw sends the text as given.
        String message = data + connectionSession.getNewlineSuffix();
        logSend(message);

        connectionSession.write(message, timeOut);
    }

    public void writeAndLogAlternate(String data, String alternateData)
            throws IOException, NotConnectedException, IOTimeoutException {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }
        if (alternateData == null) {
            throw new IllegalArgumentException("alternateData is null");
        }
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        String message = data + connectionSession.getNewlineSuffix();
        String alternateMessage = alternateData + connectionSession.getNewlineSuffix();
        // The masked text is logged, while the real data is written.
        logSend(alternateMessage);

        connectionSession.write(message, timeOut);
    }

    @Override
    public InetAddress getLocalAddress() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        return connectionSession.getLocalAddress();
    }

    @Override
    public long getBytesRead() {
        return connectionSession.getTotalBytesRead();
    }

    @Override
    public long getBytesWritten() {
        return connectionSession.getTotalBytesWritten();
    }

    @Override
    public String getNewlineSuffix() {
        return connectionSession.getNewlineSuffix();
    }

    @Override
    public boolean setWindowSize(int rows, int cols, int height, int width)
            throws NotConnectedException, IOException {
        return connectionSession.setWindowSize(rows, cols, height, width);
    }

    @Override
    public void cancelOperation() throws IOException {
        connectionSession.cancelOperation();
    }

    @Override
    public char getErrorChar() {
        return ERROR_CHAR;
    }

    @Override
    public void setOsType(CiscoOsType osType) {
        this.osType = osType;
    }

    @Override
    public CiscoOsType getOsType() {
        return osType;
    }

    @Override
    public void addCliLogger(CliLogger cliLogger) {
        ValidationUtils.checkNull(cliLogger);
        cliLoggers.addCliLogger(cliLogger);
    }

    @Override
    public void removeCliLogger(CliLogger cliLogger) {
        ValidationUtils.checkNull(cliLogger);
        cliLoggers.removeCliLogger(cliLogger);
    }

    private void logSend(String message) {
        cliLoggers.logSend(message, monitorOnly);
    }

    private void logReceive(String message) {
        cliLoggers.logReceive(message);
    }

    /**
     * LEVEL2 stands for any privilege from 2 to 14, and also 0.
     */
    private enum EnableState {
        NONE,
        LEVEL1,
        LEVEL2,
        LEVEL15
    }
}

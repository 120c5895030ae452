package com.melritix.lanet.server.core.cli.session;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.server.core.cli.transport.telnet.AbstractTelnetTransport;
import com.melritix.lanet.server.core.cli.transport.telnet.NioTelnetTransport;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Telnet session that runs the login dialog itself. It waits for username and password prompts,
 * sends the credentials, then classifies the device's reply by the prompt or the '%' error that
 * follows.
 */
public class CiscoTelnetSession extends AbstractConnectionSession {

    private static final char DISABLE_PROMPT_CHAR = '>';
    private static final char ENABLE_PROMPT_CHAR = '#';

    private final AbstractTelnetTransport telnet;

    private static final String USERAUTH_PROMPT = "User Access Verification";
    /**
     * Matches one of the listed spellings, followed by ':' or '#' with optional surrounding
     * whitespace. Other spellings are not recognised as prompts.
     */
    private static final String USERNAME_PROMPT = "(?:\\s*(?:(?:Username)|(?:username)|(?:USERNAME)|(?:UserName)|(?:login)|(?:medianet username))\\s*[:#]\\s*)";
    private static final String PASSWORD_PROMPT = "(?:\\s*(?:(?:Password)|(?:password)|(?:PASSWORD)|(?:medianet password))\\s*[:#]\\s*)";

    private final String address;
    private final int port;
    private final String username;
    private final String password;
    /**
     * Set during doConnect and null before then; getLoginBanner reports null as "".
     */
    private String loginBanner;


    /**
     * Constructs a CiscoTelnetSession for the specified host, port, username,
     * and password which logs to the specified log file directory.
     */
    public CiscoTelnetSession(String address, int port, String username, String password, File logFileDir) {
        this(address, port, username, password, new NioTelnetTransport(), logFileDir);
    }

    public CiscoTelnetSession(String address, int port, String username, String password, AbstractTelnetTransport transport) {
        this(address, port, username, password, transport, null);
    }

    /**
     * Constructs a CiscoTelnetSession for the specified host, port, username,
     * and password using the specified telnet transport.
     */
    public CiscoTelnetSession(String address, int port, String username, String password, AbstractTelnetTransport transport, File logFileDir) {
        super(transport, logFileDir);

        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }
        if ((port < 0) || (port > 65535)) {
            throw new IllegalArgumentException("port number out of range");
        }
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (password == null) {
            throw new IllegalArgumentException("password is null");
        }
        if (transport == null) {
            throw new IllegalArgumentException("transport is null");
        }

        // Telnet keeps CRLF line endings, unlike the SSH session's bare CR.
        newlineSuffix = "\r\n";

        telnet = transport;
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    // Implementations of abstract AbstractConnectionSession methods

    @Override
    public void doConnect(long timeout) throws IOException, AlreadyConnectedException, IOTimeoutException, AuthenticationException, IncompatibleCliException {
        if (timeout < 0) {
            throw new IllegalArgumentException("timeout is negative");
        }
        // Check to see if we are already connected.
        if (isConnected()) {
            throw new AlreadyConnectedException();
        }

        // Build up the received data until the end of the
        // first prompt is found or the prompt has timed out.
        StringBuffer incomingData = new StringBuffer();

        // Instantiate the addresses.
        InetSocketAddress socketAddress = new InetSocketAddress(address, port);
        if (socketAddress.isUnresolved()) {
            // Unlike the SSH session, an unresolved host is reported here as
            // AuthenticationException.
            throw new AuthenticationException("Unable to resolve hostname: " + address);
        }

        // A single deadline covers the connect, every prompt wait and every write; each step gets
        // only the time that remains.
        long endTime = System.currentTimeMillis() + timeout;

        // Create a connection to the destination
        telnet.connect(socketAddress, (endTime - System.currentTimeMillis()));

        try {
            // Start reading down the input stream.
            String initialPromptPattern = "(" + USERNAME_PROMPT + "|" + PASSWORD_PROMPT + ")";

            int initialPromptIndex = -1;
            try {
                // Read until the initial prompt or timeout has been reached.
                initialPromptIndex = readUntilFound(incomingData, initialPromptPattern, endTime - System.currentTimeMillis());
            } catch (IOException ioe) {
                throw new IOException("Connection refused", ioe);
            }

            // The deadline passed without any prompt, so the transport is closed before failing.
            if (initialPromptIndex < 0) {
                try {
                    telnet.close();
                } catch (IOException ioe) {
                    // Ignore errors here, since they aren't important.
                }
                throw new AuthenticationException("Unable to find expected initial prompt." + address);
            }

            // The banner is everything before "User Access Verification" if present. Otherwise it
            // is all the data read so far, narrowed below if a username prompt appears.
            int userAuthIndex = incomingData.indexOf(USERAUTH_PROMPT);
            if (userAuthIndex > -1) {
                loginBanner = incomingData.substring(0, userAuthIndex);
            } else {
                loginBanner = incomingData.toString();
            }

            Matcher usernameMatcher = Pattern.compile(USERNAME_PROMPT).matcher(incomingData);
            if (usernameMatcher.find()) {
                if ("".equals(username)) {
                    throw new AuthenticationException("Username required for login.");
                }

                // Without a User Access Verification header, the banner ends at the username prompt.
                if (userAuthIndex < 0) {
                    loginBanner = incomingData.substring(0, usernameMatcher.start());
                }

                long writeTimeout = endTime - System.currentTimeMillis();
                // Fails at once when the deadline has already passed, instead of passing a zero or
                // negative timeout to write.
                if (writeTimeout <= 0) {
                    throw new IOTimeoutException("Timeout sending data.");
                }

                write(username + newlineSuffix, writeTimeout);
                // Cleared so the password search only sees the reply to the username.
                incomingData.setLength(0);

                // We're looking for password prompt.
                if (readUntilFound(incomingData, PASSWORD_PROMPT, endTime - System.currentTimeMillis()) < 0) {
                    try {
                        telnet.close();
                    } catch (IOException ioe) {
                        // Ignore errors here, since they aren't important.
                    }
                    throw new AuthenticationException("Unable to find expected password prompt.");
                }
            }

            // username has been entered, now we can do the same with the pw
            long writeTimeout = endTime - System.currentTimeMillis();
            if (writeTimeout <= 0) {
                throw new IOTimeoutException("Timeout sending data.");
            }
            // The password itself is kept out of the session log.
            write(password + newlineSuffix, writeTimeout, "********" + newlineSuffix);

            // After the password, this matches a run of CR, LF or NUL followed by a '%' error,
            // another password prompt, or a hostname ending in '>' or '#' at the end of the data,
            // for example "\r\nRouter1#".
            String promptPattern = "[\\r\\n\0]+(\\%|" + PASSWORD_PROMPT + "|[A-Za-z0-9\\-\\.\\_\\/\\:]+(\\" + DISABLE_PROMPT_CHAR + "|\\" + ENABLE_PROMPT_CHAR + ")\\s*$)";

            incomingData.setLength(0);
            int promptIndex = readUntilFound(incomingData, promptPattern, endTime - System.currentTimeMillis());
            if (promptIndex < 0) {
                throw new IOException("Unknown connection error");
            }

            // Cisco prompts are consistent; they start with \r\n.
            if (incomingData.substring(promptIndex).trim().startsWith("%")) {
                // First, let's look for a newline after the beginning of the error.
                int errorIndicatorIndex = incomingData.indexOf("%");
                int endErrorIndex = incomingData.indexOf("\n", errorIndicatorIndex);
                if (endErrorIndex < 0) {
                    // We couldn't detect a leading newline, let's look for a trailing newline.
                    endErrorIndex = readUntilFound(incomingData, "[\r\n\0]+", endTime - System.currentTimeMillis());
                }
                if (endErrorIndex <= 0) {
                    throw new IncompatibleCliException("Unable to parse response: \"" + incomingData + "\"");
                }
                String errorString = incomingData.substring(errorIndicatorIndex + 1, endErrorIndex).trim();
                // A password expiration warning does not stop the login. The code waits for the
                // next prompt unless one is already in the buffer.
                if (errorString.equals("Password expiration warning.")) {
                    // Look for the next password prompt or router prompt
                    promptPattern = "[\\r\\n\0]+(" + PASSWORD_PROMPT + "|[A-Za-z0-9\\-\\.\\_\\/\\:]+(\\" + DISABLE_PROMPT_CHAR + "|\\" + ENABLE_PROMPT_CHAR + ")\\s*$)";
                    Pattern prompt = Pattern.compile(promptPattern);
                    Matcher promptMatcher = prompt.matcher(incomingData);
                    int nextPromptIndex = promptMatcher.find() ? promptMatcher.start() : readUntilFound(incomingData, promptPattern, endTime - System.currentTimeMillis());
                    if (nextPromptIndex < 0) {
                        throw new IOException("Unknown connection error");
                    }
                    if (Pattern.compile("[\\r\\n\0]+" + PASSWORD_PROMPT).matcher(incomingData.substring(nextPromptIndex)).lookingAt()) {
                        try {
                            telnet.close();
                        } catch (IOException ioe) {
                            // Ignore errors here, since they aren't important.
                        }
                        throw new AuthenticationException("Incorrect username or password.");
                    }
                } else if (errorString.equals("Authentication failed") || errorString.equals("Authentication failed.") || errorString.equals("Login invalid") || errorString.equals("Authorization failed.")) {
                    try {
                        telnet.close();
                    } catch (IOException ioe) {
                        // Ignore errors here, since they aren't important.
                    }
                    throw new AuthenticationException("Incorrect username or password.");
                } else {
                    // The errors are not consistent across versions,
                    // however, they should start with a "%".
                    throw new IncompatibleCliException("Unable to parse response: \"" + incomingData + "\"");
                }
            } else if (Pattern.compile("\r\n" + PASSWORD_PROMPT).matcher(incomingData.substring(promptIndex)).lookingAt()) {
                try {
                    telnet.close();
                } catch (IOException ioe) {
                    // Ignore errors here, since they aren't important.
                }
                throw new AuthenticationException("Incorrect username or password.");
            }
            // Send an empty line once logged in.
            writeTimeout = endTime - System.currentTimeMillis();
            if (writeTimeout <= 0) {
                throw new IOTimeoutException("Timeout sending data.");
            }
            write("\r\n", writeTimeout);

        } catch (NotConnectedException nce) {
            // A disconnect during login surfaces as IOException, so NotConnectedException never
            // leaves doConnect.
            throw new IOException("Device disconnected while trying to connect", nce);
        }
    }

    @Override
    protected void doClose() throws IOException {
        super.resetByteCounts();
        // Close only when connected; the counters above are reset either way.
        if (isConnected()) {
            telnet.close();
        }
    }

    @Override
    public boolean isConnected() {
        return telnet.isConnected();
    }

    /**
     * Returns the absolute buffer index of the first match within data appended during this call,
     * or -1 on timeout. Text already in buf before the call is never matched.
     */
    private int readUntilFound(StringBuffer buf, String searchPattern, long timeout) throws IOException, NotConnectedException {
        Pattern pattern = Pattern.compile(searchPattern);
        Matcher matcher = pattern.matcher(buf);

        long endTime = System.currentTimeMillis() + timeout;
        int initialSize = buf.length();
        long timeRemaining = timeout;
        // A timeout of zero or less returns -1 without reading.
        while (timeRemaining > 0) {
            // Only the data read during this call is searched.
            if (super.read(buf, searchPattern.length(), timeRemaining) > 0) {
                // The region spans everything appended since entry, so a match split across
                // several reads is still found.
                matcher.region(initialSize, buf.length());
                if (matcher.find()) {
                    return matcher.start();
                }
            }
            timeRemaining = endTime - System.currentTimeMillis();
        }
        return -1;
    }

    @Override
    public String getRemoteAddress() {
        return address;
    }

    @Override
    public InetAddress getLocalAddress() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }
        return telnet.getLocalAddress();
    }

    @Override
    public String getLoginBanner() throws NotConnectedException {
        if (!isConnected()) {
            throw new NotConnectedException();
        }

        return loginBanner != null ? loginBanner : "";
    }
}

/*
 * Base for CLI sessions that wraps an AbstractConnectionTransport, counts traffic read and
 * written, and can copy that traffic to a per-host log file. Subclasses supply the protocol steps
 * in doConnect and doClose. The final connect opens the log before doConnect runs, so the login
 * exchange is recorded. The final close closes the log after doClose, even if doClose throws. read
 * and write check isConnected, pass through to the transport, then add to the totals and append to
 * the log. A log that cannot be opened leaves logStream null, and the session runs without
 * logging.
 */
package com.melritix.lanet.server.core.cli.session;

import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.core.service.ServiceUnavailableException;
import com.melritix.lanet.server.core.cli.transport.AbstractConnectionTransport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractConnectionSession {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Line ending returned by getNewlineSuffix; subclass constructors may replace this CRLF
     * default.
     */
    protected String newlineSuffix = "\r\n";
    protected static final char ERROR_CHAR = '%';

    /**
     * The read total adds the count the transport returns, while the written total adds the length
     * of the string sent.
     */
    private long totalBytesRead;
    private long totalBytesWritten;
    private AbstractConnectionTransport transport;
    /**
     * Null while logging is off, not yet opened, or failed to open; openLogFile sets it and
     * closeLogFile clears it.
     */
    private Writer logStream;
    /**
     * A null directory turns logging off for the whole life of the session.
     */
    private final File logFileDir;

    protected AbstractConnectionSession(AbstractConnectionTransport transport) {
        this(transport, null);
    }

    protected AbstractConnectionSession(AbstractConnectionTransport transport, File logFileDir) {
        if (transport == null) {
            throw new IllegalArgumentException("transport is null");
        }
        this.transport = transport;
        this.logFileDir = logFileDir;
        resetByteCounts();
    }

    protected abstract void doConnect(long timeout) throws IOException, IOTimeoutException, AlreadyConnectedException, AuthenticationException, IncompatibleCliException;

    /**
     * Because the log is opened first, doConnect's login traffic is logged. If doConnect throws,
     * the log stays open until close. A repeat connect reuses the open writer instead of opening
     * another.
     */
    public final void connect(long timeout) throws IOException, IOTimeoutException, AlreadyConnectedException, AuthenticationException, IncompatibleCliException {
        openLogFile();
        doConnect(timeout);
    }

    protected abstract void doClose() throws IOException;

    /**
     * closeLogFile runs in finally, so the writer is closed and cleared even when doClose throws;
     * the doClose exception still propagates.
     */
    public final void close() throws IOException {
        try {
            doClose();
        } finally {
            closeLogFile();
        }
    }

    /**
     * Only text appended past startIndex goes to the log, so earlier buffer contents are not
     * logged twice. For example, a buffer holding 10 chars that gains 5 logs just those 5.
     */
    public int read(StringBuffer buffer, int maxChars, long timeout) throws IOException, NotConnectedException {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        int startIndex = buffer.length();
        int bytesRead = transport.read(buffer, maxChars, timeout);

        totalBytesRead += bytesRead;
        if (logStream != null) {
            logStream.write(buffer.substring(startIndex));
            // Flushing after each chunk keeps the file current while the session is still open.
            logStream.flush();
        }
        return bytesRead;
    }

    public void write(String data, long timeout) throws IOException, NotConnectedException, IOTimeoutException {
        write(data, timeout, data);
    }

    /**
     * Writes data to the transport, recording logData in the session log in its place.
     */
    protected void write(String data, long timeout, String logData) throws IOException, NotConnectedException, IOTimeoutException {
        // If transport.write throws, neither the total nor the log changes. The total counts the
        // real payload even when logData differs from it.
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        if (!isConnected()) {
            throw new NotConnectedException();
        }

        transport.write(data, timeout);
        totalBytesWritten += data.length();
        if (logStream != null) {
            logStream.write(logData);
            logStream.flush();
        }
    }

    public abstract boolean isConnected();

    public abstract String getRemoteAddress();

    public abstract InetAddress getLocalAddress() throws NotConnectedException;

    public abstract String getLoginBanner() throws NotConnectedException;


    /**
     * Called by the constructor and by the shown subclasses' doClose, so totals normally cover one
     * connection.
     */
    public void resetByteCounts() {
        totalBytesRead = 0;
        totalBytesWritten = 0;
    }

    public long getTotalBytesRead() {
        return totalBytesRead;
    }

    public long getTotalBytesWritten() {
        return totalBytesWritten;
    }

    public char getErrorChar() {
        return ERROR_CHAR;
    }

    public String getNewlineSuffix() {
        return newlineSuffix;
    }

    public void setNewlineSuffix(String newlineSuffix) {
        this.newlineSuffix = newlineSuffix;
    }

    /**
     * Passed straight to the transport, with no isConnected check at this level.
     */
    public boolean setWindowSize(int rows, int cols, int height, int width) throws NotConnectedException, IOException {
        return transport.setWindowSize(rows, cols, height, width);
    }

    public void cancelOperation() throws IOException {
        transport.cancelOperation();
    }

    private void openLogFile() {
        if (logFileDir != null && logStream == null) {
            // If the log file directory exists or was succesfully created...
            if (logFileDir.exists() || logFileDir.mkdirs()) {
                File logFile = new File(logFileDir, "CLI-" + getRemoteAddress() + ".log");
                logStream = openLogFile(logFile);
            }
        }
    }

    /**
     * Returns an appending writer with an opening timestamp already written, or null on any
     * failure it catches. Creation and open failures are logged as warnings. An IOException from
     * the header write reaches the outer catch and returns null without a warning.
     */
    private static Writer openLogFile(File logFile) {
        try {
            // Open the log file.
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException ioe) {
                    LOGGER.warn("Cannot create log file", ioe);
                    throw ioe;
                }
            }

            try {
                // Append mode keeps entries from earlier sessions; the writer uses the platform
                // default charset.
                Writer logStream = new OutputStreamWriter(new FileOutputStream(logFile, true));
                StringBuilder timeStamp = new StringBuilder();
                timeStamp.append("*** Opening connection (").append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()))).append(") ***").append('\r').append('\n');
                try {
                    logStream.write(timeStamp.toString());
                    logStream.flush();
                } catch (IOException ioe) {
                    // Closing before rethrowing keeps a failed header from leaving the file handle
                    // open.
                    logStream.close();
                    throw ioe;
                }
                return logStream;
            } catch (FileNotFoundException fnfe) {
                LOGGER.warn("Cannot open log file for writing", fnfe);
                return null;
            } catch (SecurityException se) {
                LOGGER.warn("Cannot open log file for writing", se);
                return null;
            }
        } catch (ServiceUnavailableException sue) {
            LOGGER.warn("Could not open CLI log because the file location services are unavailable.");
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes a closing timestamp, then closes the writer even if that write fails. An IOException
     * is only logged, and logStream is nulled in every case so the next connect opens a new
     * writer.
     */
    private void closeLogFile() {
        if (logStream != null) {
            StringBuilder timeStamp = new StringBuilder();
            timeStamp.append("*** Closing connection (").append(DateFormat.getDateTimeInstance().format(new Date(System.currentTimeMillis()))).append(") ***").append('\r').append('\n');
            try {
                try {
                    logStream.write(timeStamp.toString());
                } finally {
                    logStream.close();
                }
            } catch (IOException ioe) {
                LOGGER.warn("Unable to close log file", ioe);
            } finally {
                logStream = null;
            }
        }
    }

}

package com.lanvoto.liveaction.server.core.service;

import com.melritix.commons.concurrent.progress.ProgressEvent;
import com.melritix.commons.concurrent.progress.ProgressListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class defines a service that reports the status of the LiveAction server. Each client connecting to the
 * local server status socket is sent the current {@link ServerStatus}.
 */
public class ServerStatusService extends Thread implements ProgressListener {
    /** Logger. */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The static block must stay above INSTANCE. The status field of INSTANCE reads
     * LIVEACTION_VERSION while INSTANCE is created, and if that happened first it would read null
     * and store "Unknown".
     */
    private static final String LIVEACTION_VERSION;

    static {
        AppVersionManager versionManager = new AppVersionManagerImpl();
        LIVEACTION_VERSION = versionManager.getVersionString();
    }

    private static final ServerStatusService INSTANCE = new ServerStatusService();
    /**
     * A cached pool starts a new thread whenever every existing thread is busy, so it can grow to
     * one thread per concurrent client.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private static boolean serviceStarted = false;
    private final Object lock = new Object();

    private ServerSocket serverSocket;

    /**
     * The current server status, guarded by {@code lock}.
     */
    @GuardedBy("lock")
    private ServerStatus status =
            new ServerStatus(ServerStatusEnum.DOWN, ServerStatusEnum.DOWN.getMessage(), LIVEACTION_VERSION);

    /**
     * The message that progress text is appended to, or null to use the current status message. Guarded by
     * {@code lock}.
     */
    @GuardedBy("lock")
    private String progressBaseMessage;

    /**
     * Constructor.
     */
    private ServerStatusService() {
        super("ServerStatusService");

        try {
            int port = ApplicationProperties.getIntProperty("server-status-port", 7003);
            // getByName(null) is the loopback address, so only local clients can connect. A
            // backlog of 0 selects the implementation default. If binding fails, serverSocket
            // stays null and run returns at once.
            serverSocket = new ServerSocket(port, 0, InetAddress.getByName(null));
        }
        catch (IOException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

    @Override
    public void run() {
        // The accept loop ends at the first IOException, and no later clients are served.
        if (serverSocket != null) {
            try {
                while (true) {
                    Socket socket = serverSocket.accept();
                    // Each client is served on the executor so a slow reader does not hold up
                    // accept.
                    sendMessage(socket);
                }
            }
            catch (IOException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }

    /** @return the singleton instance of the server status service. */
    public static ServerStatusService getService() {
        return INSTANCE;
    }

    /**
     * Starts the service thread if it has not been started yet.
     *
     * <p>This is idempotent.
     */
    public static void startService() {
        // Thread.start may be called only once, and a second call throws
        // IllegalThreadStateException.
        if (!serviceStarted) {
            INSTANCE.start();
            serviceStarted = true;
        }
    }

    /**
     * Send a message via a separate thread.
     *
     * @param socket The socket to send the message on.
     */
    private void sendMessage(final Socket socket) {
        ValidationUtils.checkNull(socket);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try (Socket s = socket;
                        ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream())) {

                    // The whole status object is written while holding the lock. The
                    // try-with-resources closes the connection after this single object.
                    synchronized (lock) {
                        out.writeObject(status);
                    }

                    out.flush();
                }
                catch (Exception e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Set the server status. If the current status is an error status, a new error status is ignored so that the
     * first error is kept.
     *
     * @param status The server status.
     */
    private void setStatus(ServerStatus status) {
        ValidationUtils.checkNull(status);
        synchronized (lock) {
            // Only a second ERROR is dropped while the current status is ERROR. Any non-error
            // status replaces an error. The nested isErrorStatus call takes the same lock again,
            // which Java monitors allow.
            if (this.isErrorStatus() && status.getServerStatus() == ServerStatusEnum.ERROR) {
                return;
            }
            this.status = status;
            this.progressBaseMessage = null;
        }
    }

    /**
     * Set the server status. If the current status is an error status, a new error status is ignored so that the
     * first error is kept.
     *
     * @param status The server status.
     */
    public static void setServerStatus(ServerStatus status) {
        INSTANCE.setStatus(status);
    }

    /**
     * Determines if the server status is an error status.
     *
     * @return True if the server status is an error status, false otherwise.
     */
    private boolean isErrorStatus() {
        synchronized (lock) {
            return this.status.getServerStatus() == ServerStatusEnum.ERROR;
        }
    }

    /**
     * Determines if the server status is an error status.
     *
     * @return True if the server status is an error status, false otherwise.
     */
    public static boolean isServerStatusError() {
        return INSTANCE.isErrorStatus();
    }

    /**
     * Defines the possible statuses of the LiveAction server.
     */
    public enum ServerStatusEnum {
        UP("Up", "The server is currently running."),
        DOWN("Down", "The server is currently down."),
        STARTING_UP("Starting Up", "The server is currently starting up."),
        UPGRADING_DB("Upgrading Database", "Upgrading database..."),
        SHUTTING_DOWN("Shutting Down", "The server is currently shutting down."),
        UNKNOWN("Unknown", "There was a problem trying to get the server status."),
        ERROR("Error", "The server failed to start.");

        /** The server status. */
        private final String status;

        /** The message associated with the server status. */
        private final String message;

        /**
         * Constructor.
         *
         * @param status The server status.
         * @param message The message associated with the server status.
         */
        private ServerStatusEnum(String status, String message) {
            this.status = status;
            this.message = message;
        }

        /** @return The server status. */
        public String getStatus() {
            return status;
        }

        /** @return The message associated with the server status. */
        public String getMessage() {
            return message;
        }

        /** @return The display string associated with the server status. */
        public String getDisplayString() {
            return status + ": " + message;
        }

        /** @return The ServerStatus associated with the given status. */
        public ServerStatusEnum getServerStatusForStatus(String status) {
            // The match is exact and case-sensitive against getStatus, for example "Starting Up".
            // An unmatched string throws rather than returning null.
            for (ServerStatusEnum serverStatus : ServerStatusEnum.values()) {
                if (serverStatus.getStatus().equals(status)) {
                    return serverStatus;
                }
            }
            throw new IllegalArgumentException("No ServerStatus for given status.");
        }

        /** @return the ServerStatus enum value associated with the given display string. */
        public ServerStatusEnum getServerStatusForDisplayString(String displayString) {
            // Display strings have the form "Error: The server failed to start.".
            for (ServerStatusEnum status : ServerStatusEnum.values()) {
                if (status.getDisplayString().equals(displayString)) {
                    return status;
                }
            }
            throw new IllegalArgumentException("No ServerStatus for given display string.");
        }
    }

    @Override
    public void progressChanged(ProgressEvent event) {
        ValidationUtils.checkNull(event);

        synchronized (lock) {
            // The status kind and version are kept and only the message changes. Example: current
            // message "Upgrading database...", first "" and second "50%" gives "Upgrading
            // database... 50%". A later event with an empty first message appends to the same base
            // message, not to that result.
            if (progressBaseMessage == null || !event.getFirstMessage().isEmpty()) {
                progressBaseMessage = event.getFirstMessage().isEmpty() ? status.getMessage() : event.getFirstMessage();
            }
            String message = progressBaseMessage;
            if (!event.getSecondMessage().isEmpty()) {
                message += " " + event.getSecondMessage();
            }
            ServerStatusEnum s = status.getServerStatus();
            String lav = status.getCurrentLiveActionVersion();
            status = new ServerStatus(s, message, lav);
        }
    }

    /**
     * Sets the server status to Error.
     */
    public static void setErrorStatus() {
        INSTANCE.setStatus(new ServerStatus(
                ServerStatusEnum.ERROR,
                ServerStatusEnum.ERROR.getMessage(),
                LIVEACTION_VERSION));
    }

    /**
     * Sets the server status to Error.
     *
     * @param message Additional information about the error.
     */
    public static void setErrorStatus(String message) {
        String errorMessage = ServerStatusEnum.ERROR.getMessage();
        // A null or empty extra message leaves just the ERROR text.
        errorMessage += (message != null && !message.isEmpty()) ? " " + message : "";
        ServerStatus status = new ServerStatus(ServerStatusEnum.ERROR, errorMessage, LIVEACTION_VERSION);
        INSTANCE.setStatus(status);
    }

    /**
     * Sets the server status to Error when an expected port is in use.
     *
     * @param port The expected port that is currently in use.
     * @param property The name shown next to the port in the error message.
     */
    public static void setPortInUseErrorStatus(int port, String property) {
        ValidationUtils.checkNegative(port);
        ValidationUtils.checkEmptyString(property);

        // Example: port 7003 and property "server-status-port" give "The server failed to start.
        // Port 7003 (server-status-port) is currently in use by another process."
        setErrorStatus("Port " + port + " (" + property + ") is currently in use by another process.");
    }
}

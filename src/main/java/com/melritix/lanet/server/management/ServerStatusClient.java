/*
 * Polls the local server's status port every five seconds on one background thread and passes each
 * result to the registered listeners. Each cycle opens a socket and reads one serialized
 * ServerStatus, which is replaced with an ERROR status when the server's version is not compatible
 * with this console's. A refused connection yields DOWN, and any other read failure yields
 * UNKNOWN. The singleton is started through startClient, and listeners are added or removed
 * through the static methods, possibly from other threads while the poller iterates.
 */
package com.melritix.lanet.server.management;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.AppVersionManagerImpl;
import com.melritix.lanet.common.main.AppVersionUtils;
import com.lanvoto.liveaction.server.core.service.ServerStatus;
import com.lanvoto.liveaction.server.core.service.ServerStatusService;

import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerStatusClient extends Thread {

    private static final ServerStatusClient INSTANCE = new ServerStatusClient();

    public static final String SHUTDOWN_WARNING = "Please do not shut down the server.";

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int SLEEP_MILLIS = 5000;

    /**
     * Copy-on-write, so sendStatus iterates over a snapshot while other threads add or remove
     * listeners.
     */
    private final List<ServerStatusListener> listeners;

    /**
     * Guards startClient, because a Thread can be started only once.
     */
    private static boolean isClientStarted;

    private ServerStatusClient() {
        super();

        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void run() {
        // The port comes from the server-status-port property and is 7003 when unset.
        int port = ApplicationProperties.getIntProperty("server-status-port", 7003);

        AppVersionManager versionManager = new AppVersionManagerImpl();

        String version = versionManager.getVersionString();
        // A missing or empty version becomes Unknown, so the comparison and the mismatch message
        // always have a value.
        version = version == null || version.isEmpty() ? "Unknown" : version;

        while (true) {
            try {

                try {
                    Socket socket = new Socket("localhost", port);
                    ObjectInputStream in = null;

                    ServerStatus status;

                    try {
                        in = new ObjectInputStream(socket.getInputStream());

                        status = (ServerStatus) in.readObject();

                        // On a mismatch the message puts bold tags around the server and console
                        // versions, and the new ERROR status carries this console's version.
                        if (!AppVersionUtils.isAppVersionCompatibleLax(version, status.getCurrentLiveActionVersion())) {
                            String message = "LiveNX versions do not match. ";
                            message += "<b>Server:</b> " + status.getCurrentLiveActionVersion() + ". ";
                            message += "<b>Management Console:</b> " + version + ".";

                            status = new ServerStatus(ServerStatusService.ServerStatusEnum.ERROR, message, version);
                        }

                    } catch (Exception e) {
                        // A failure while reading or casting the object reports UNKNOWN rather
                        // than DOWN, because the connection itself succeeded.
                        status = new ServerStatus(ServerStatusService.ServerStatusEnum.UNKNOWN,
                                ServerStatusService.ServerStatusEnum.UNKNOWN.getMessage(), "Unknown");

                        LOGGER.error("failed to get status", e);
                    }

                    try {
                        sendStatus(status);
                    } finally {
                        // The stream and the socket are closed after every cycle, whether or not
                        // delivery succeeded.
                        IoUtils.tryClose(in);
                        IoUtils.tryClose(socket);
                    }

                } catch (ConnectException ce) {
                    // Only a refused connection counts as down. Other socket errors fall to the
                    // outer catch, and no status is sent that cycle.
                    sendStatus(new ServerStatus(ServerStatusService.ServerStatusEnum.DOWN,
                            ServerStatusService.ServerStatusEnum.DOWN.getMessage(), "Unknown"));
                }

            } catch (Exception e) {
                LOGGER.error("unexpected error", e);

            } finally {
                // The five-second pause follows every cycle, failures included, and the loop never
                // ends.
                ThreadUtils.sleepUninterruptibly(SLEEP_MILLIS);
            }
        }
    }

    /**
     * Calls after the first start do nothing.
     */
    public static void startClient() {
        if (!isClientStarted) {
            INSTANCE.start();
            isClientStarted = true;
        }
    }

    private void sendStatus(ServerStatus status) {
        ValidationUtils.checkNull(status);

        // Listeners are called one after another on the polling thread; one that throws is logged,
        // and the rest still receive the status.
        for (ServerStatusListener listener : listeners) {
            try {
                listener.updateStatus(status);
            } catch (Exception e) {
                LOGGER.error("error in listener", e);
            }
        }
    }

    private void addListener(ServerStatusListener listener) {
        ValidationUtils.checkNull(listener);

        listeners.add(listener);
    }

    public static void addServerStatusListener(ServerStatusListener listener) {
        INSTANCE.addListener(listener);
    }

    private void removeListener(ServerStatusListener listener) {
        ValidationUtils.checkNull(listener);

        listeners.remove(listener);
    }

    public static void removeServerStatusListener(ServerStatusListener listener) {
        INSTANCE.removeListener(listener);
    }
}

/*
 * Closes the client after telling the user why. The first call to shutdown schedules, on the Swing
 * event thread, a modal error dialog showing the reason's title and message, then exits the JVM
 * once the user dismisses it. An atomic flag lets only that first call act; later or concurrent
 * calls from other threads are logged and otherwise have no effect. setMainWindow supplies the
 * dialog's parent and is read only when the dialog is shown.
 */
package com.melritix.lanet.client.core.service;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientShutdownService {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Starts false. compareAndSet flips it once and nothing resets it, so a shutdown cannot be
     * cancelled or repeated.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean();

    // parent for the shutdown dialog
    private volatile Window mainWindow;

    /**
     * The field is volatile, so a window set from any thread is visible to the event thread that
     * shows the dialog. If it is still null then, JOptionPane falls back to its default frame.
     */
    public void setMainWindow(Window mainWindow) {
        this.mainWindow = mainWindow;
    }

    public void shutdown(Reason reason) {

        if (reason == null) {
            throw new IllegalArgumentException("reason is null");
        }

        LOGGER.info("ClientShutdownService called with reason: " + reason);

        // compareAndSet returns true to only one caller. For example, if SESSION_EXPIRED and
        // CONNECTION_LOST arrive together, only the first one's dialog is shown and the second is
        // just logged.
        if (shuttingDown.compareAndSet(false, true)) {

            LOGGER.info("invoking shutdown");

            doShutdown(reason);
        }
    }

    private void doShutdown(final Reason reason) {

        if (reason == null) {
            throw new IllegalArgumentException("reason is null");
        }

        // The dialog must be built on the event dispatch thread, so the work is queued there. The
        // caller's thread returns at once without waiting for the dialog or the exit.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                LOGGER.info("showing shutdown message");
                JOptionPane.showMessageDialog(mainWindow, reason.message, reason.title, JOptionPane.ERROR_MESSAGE);

                LOGGER.info("exiting the JVM");
                System.exit(0);
            }
        });
    }

    /**
     * Each constant supplies the dialog's title and body text. The constructor rejects nulls, so
     * the dialog always has both.
     */
    public enum Reason {

        SESSION_EXPIRED("LiveNX Client Shutdown", "Your login session has expired.  The LiveNX client will now close."),

        CONNECTION_LOST("LiveNX Client Shutdown", "The server connection was lost.  The LiveNX client will now close."),

        OUT_OF_MEMORY("LiveNX Client Shutdown",
                "The application ran out of memory, and cannot continue to run.  The LiveNX client will now close.");

        private final String title;
        private final String message;

        private Reason(String title, String message) {

            if (title == null) {
                throw new IllegalArgumentException("title is null");
            }

            if (message == null) {
                throw new IllegalArgumentException("message is null");
            }

            this.title = title;
            this.message = message;
        }

        public String getTitle() {
            return title;
        }

        public String getMessage() {
            return message;
        }
    }
}

/*
 * Handles exceptions that reach the top of a thread: each is logged, then the client is either
 * shut down for an out-of-memory error or shows an error dialog on the Swing event thread. The
 * owner window, shutdown service and client services can be set through the constructor or the
 * setters at any time. These fields are volatile and are read once into locals before use.
 * Failures inside the handler are logged and never rethrown.
 */
package com.melritix.lanet.client.main;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientShutdownService;

import java.awt.Dimension;
import java.awt.Window;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Held weakly so the handler does not keep the window from being collected. Once it is
     * collected, getParentWindow returns null and dialogs show without an owner.
     */
    private volatile WeakReference<Window> parentWindow;

    private volatile ClientShutdownService shutdownService;

    private volatile ClientServices clientServices;

    public ClientUncaughtExceptionHandler() {
    }

    public ClientUncaughtExceptionHandler(final Window parentWindow) {
        if (parentWindow != null) {
            this.parentWindow = new WeakReference<>(parentWindow);
        }
    }

    public void setParentWindow(final Window parentWindow) {
        this.parentWindow = (parentWindow != null) ? new WeakReference<>(parentWindow) : null;
    }

    public void setShutdownService(final ClientShutdownService shutdownService) {
        this.shutdownService = shutdownService;
    }

    public void setClientServices(final ClientServices clientServices) {
        this.clientServices = clientServices;
    }

    private Window getParentWindow() {
        final WeakReference<Window> parentRef = this.parentWindow;
        return (parentRef != null) ? parentRef.get() : null;
    }

    private ClientServices getClientServices() { return this.clientServices; }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        LOGGER.error("Uncaught Exception", e);
        try {
            // Uses ExceptionUtils to look for an OutOfMemoryError inside e as well as at its top
            // level.
            if (ExceptionUtils.containsNestedException(e, OutOfMemoryError.class)) {
                // Read once into a local so that a concurrent setter cannot change it between the
                // null check and the call.
                final ClientShutdownService shutdownService = this.shutdownService;
                if (shutdownService != null) {
                    shutdownService.shutdown(ClientShutdownService.Reason.OUT_OF_MEMORY);
                } else {
                    // Without a shutdown service, the out-of-memory title and message are shown on
                    // the event thread. The JVM exits with status 0 once the user dismisses the
                    // modal dialog.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            final String title = ClientShutdownService.Reason.OUT_OF_MEMORY.getTitle();
                            final String message = ClientShutdownService.Reason.OUT_OF_MEMORY.getMessage();

                            JOptionPane.showMessageDialog(getParentWindow(), message, title, JOptionPane.ERROR_MESSAGE);

                            System.exit(0);
                        }
                    });
                }
            } else {
                // The window is resolved now, on the failing thread, and the captured reference is
                // used later on the event thread.
                final Window parentWindow = getParentWindow();
                final Throwable ex = e;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If this dialog fails, a fixed message in a 300 by 100 label is shown
                            // instead; if that also fails, the failure is only logged.
                            UncaughtExceptionDialog.showDialog(parentWindow, ex);
                        } catch (Throwable t) {
                            LOGGER.error("failed to show uncaught exception dialog!", t);

                            try {
                                String message = "An unhandled application error occurred, which may have left the application in an unstable state.  It is recommended that the application be closed.  The error could not be displayed, but has been written to the log.";

                                final JComponent component = new MultilineLabel(message);
                                component.setPreferredSize(new Dimension(300, 100));

                                JOptionPane.showMessageDialog(parentWindow, component, "Unhandled Error", JOptionPane.ERROR_MESSAGE);
                            } catch (Throwable t2) {
                                LOGGER.error("failed to show backup exception dialog!", t2);
                            }
                        }
                    }
                });
            }
        } catch (Throwable th) {
            // Catching Throwable keeps any error raised while handling from leaving the handler;
            // it is only logged.
            LOGGER.error("Exception while processing uncaught exception", th);
       }
    }

}

/*
 * Logs any throwable that escapes a thread, then queues a dialog onto the Swing event thread. When
 * an OutOfMemoryError is detected, the user is told the console will close and the process exits.
 * Otherwise the full error dialog is shown, with a plain fixed-text box as a fallback if that
 * dialog throws. The parent window is held only weakly and can be replaced at any time, so a
 * collected window simply leaves the dialogs without an owner.
 */
package com.melritix.lanet.node.console;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.lanet.client.main.UncaughtExceptionDialog;

import java.awt.Dimension;
import java.awt.Window;
import java.lang.ref.WeakReference;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiveActionNodeConsoleUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Volatile so that a window set on one thread is seen by whichever thread later reports an
     * exception; null means the dialogs get no owner.
     */
    private volatile WeakReference<Window> parentWindow;

    public LiveActionNodeConsoleUncaughtExceptionHandler() {
    }

    public LiveActionNodeConsoleUncaughtExceptionHandler(Window parentWindow) {
        if (parentWindow != null) {
            this.parentWindow = new WeakReference<Window>(parentWindow);
        }
    }

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = (parentWindow != null) ? new WeakReference<Window>(parentWindow) : null;
    }

    /**
     * Copies the field into a local once, so a concurrent setParentWindow cannot null it between
     * the check and get(); returns null when unset or already collected.
     */
    private Window getParentWindow() {
        WeakReference<Window> parentRef = parentWindow;
        return parentRef != null ? parentRef.get() : null;
    }

    @Override
    public void uncaughtException(Thread t, final Throwable e) {
        // Logged before any UI work, so the error is recorded even if every dialog below fails.
        LOGGER.error("Uncaught Exception", e);

        try {
            if (ExceptionUtils.containsNestedException(e, OutOfMemoryError.class)) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        String title = "LiveNX Node Console Shutdown";
                        String message = "The application ran out of memory, and cannot continue to run.  The LiveNX node console will now close.";
                        JOptionPane.showMessageDialog(
                                getParentWindow(),
                                message,
                                title,
                                JOptionPane.ERROR_MESSAGE);
                        // Reached only after the modal message box is dismissed; ends the process
                        // with status 0.
                        System.exit(0);
                    }
                });
            } else {
                // Resolved on the reporting thread before queuing, so the dialog uses the owner
                // set at the moment of failure.
                final Window parentWindow = getParentWindow();

                final Throwable ex = e;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UncaughtExceptionDialog.showDialog(parentWindow, ex);
                        } catch (Throwable t) {
                            LOGGER.error("failed to show uncaught exception dialog!", t);

                            try {
                                String message = "An unhandled application error occurred, which may have left the application in an unstable state.  It is recommended that the application be closed.  The error could not be displayed, but has been written to the log.";

                                JComponent component = new MultilineLabel(message);
                                // Gives the multi-line label a fixed 300 by 100 size so the long
                                // text is laid out inside it.
                                component.setPreferredSize(new Dimension(300, 100));
                                JOptionPane.showMessageDialog(
                                        parentWindow,
                                        component,
                                        "Unhandled Error",
                                        JOptionPane.ERROR_MESSAGE);
                            } catch (Throwable t2) {
                                LOGGER.error("failed to show backup exception dialog!", t2);
                            }
                        }
                    }
                });
            }
        } catch (Throwable th) {
            // Keeps the handler itself from throwing; problems while checking or queuing are only
            // logged.
            LOGGER.error("Exception while processing uncaught exception", th);
        }
    }
}

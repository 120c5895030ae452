/*
 * Handles exceptions that no other code caught: each one is logged, and then a dialog is queued on
 * the event dispatch thread. If ExceptionUtils finds a nested OutOfMemoryError, the user is told
 * and the process exits. Otherwise the detailed dialog is shown, with a plain message as the
 * fallback if that dialog itself fails. The optional parent window is held through a volatile weak
 * reference, so it can be set from any thread and does not keep a closed window in memory.
 */
package com.melritix.lanet.server.management;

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

public class ManagementConsoleUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    private volatile WeakReference<Window> parentWindow;

    public ManagementConsoleUncaughtExceptionHandler() {
    }

    public ManagementConsoleUncaughtExceptionHandler( Window parentWindow ) {
        if( parentWindow != null ) {
            this.parentWindow = new WeakReference<Window>(parentWindow);
        }
    }
    
    public void setParentWindow( Window parentWindow ) {
        this.parentWindow = parentWindow != null ? new WeakReference<Window>(parentWindow) : null;
    }
    
    /**
     * Reads the field once into a local so a concurrent setParentWindow cannot swap it between the
     * null check and get; returns null when the window is unset or already collected.
     */
    private Window getParentWindow() {
        WeakReference<Window> parentRef = parentWindow;
        
        return parentRef != null ? parentRef.get() : null;
    }

    /**
     * Runs on whichever thread failed, so all UI work is deferred with invokeLater, and the outer
     * catch stops errors in the handler itself from propagating.
     */
    public void uncaughtException(Thread t, final Throwable e) {
        LOGGER.error("Uncaught Exception", e);
        try {
            if( ExceptionUtils.containsNestedException( e, OutOfMemoryError.class) ){
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        String title = "LiveNX Management Console Shutdown";

                        String message = "The application ran out of memory, and cannot continue to run.  The LiveNX management console will now close.";

                        JOptionPane.showMessageDialog(getParentWindow(), message, title, JOptionPane.ERROR_MESSAGE);

                        System.exit(0);
                    }
                });
            }
            else {
                // The parent is captured on the failing thread, so a later setParentWindow does
                // not change which window owns this dialog.
                final Window parentWindow = getParentWindow();
                final Throwable ex = e;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try{
                            UncaughtExceptionDialog.showDialog(parentWindow, ex);
                        }
                        catch(Throwable t) {
                            LOGGER.error("failed to show uncaught exception dialog!", t);

                            try {
                                String message = "An unhandled application error occurred, which may have left the application in an unstable state.  It is " +
                                        "recommended that the application be closed.  The error could not be displayed, but has been written to the log.";

                                // A fixed 300 by 100 preferred size gives the multiline label a
                                // bounded area to wrap the long message in.
                                JComponent component = new MultilineLabel(message);
                                component.setPreferredSize(new Dimension(300, 100));

                                JOptionPane.showMessageDialog(parentWindow, component, "Unhandled Error", JOptionPane.ERROR_MESSAGE);
                            } catch(Throwable t2) {
                                LOGGER.error("failed to show backup exception dialog!", t2);
                            }
                        }
                    }
                });
            }
        }
        catch(Throwable th) {
            LOGGER.error("Exception while processing uncaught exception", th);
        }
    }
}

/*
 * Closes a window when Escape is pressed in it or, for dialogs, in its child components. Each
 * static method creates one handler for the window and registers it on the window. The dialog
 * variants also register it through ApplyKeyListener on a given child or on the content pane. The
 * handler then either disposes or hides that window, as chosen by the flag it was built with.
 */
package com.melritix.lanet.commons.ui.dialogs;

import com.melritix.lanet.commons.ui.util.ApplyKeyListener;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JComponent;
import javax.swing.JDialog;

public class ComponentEscapeHandler implements KeyListener {
    private final Window componentsToClose;
    private final boolean doDispose;

    private ComponentEscapeHandler(Window componentToClose, boolean doDispose) {
        this.componentsToClose = componentToClose;
        this.doDispose = doDispose;
    }

    @Override
    public void keyTyped(KeyEvent e) {

    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Compares the typed character with the Escape key code. keyTyped and keyReleased do
        // nothing, so only a press acts.
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
            // Detaches from the window itself before closing. After a hide, the window no longer
            // reacts to Escape through its own registration unless a new handler is added.
            componentsToClose.removeKeyListener(this);
            if (doDispose) {
                componentsToClose.dispose();
            } else {
                componentsToClose.setVisible(false);
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {

    }

    public static void addWindowEscapeListener(Window component, boolean doDispose) {
        ComponentEscapeHandler listener = new ComponentEscapeHandler(component, doDispose);
        component.addKeyListener(listener);
    }

    public static void addDialogEscapeListener(JDialog parent, JComponent child, boolean doDispose) {
        ComponentEscapeHandler listener = new ComponentEscapeHandler(parent, doDispose);
        parent.addKeyListener(listener);
        ApplyKeyListener.applyListenerToAllComponents(child, listener);
    }

    public static void addDialogEscapeListener(JDialog parent, boolean doDispose) {
        ComponentEscapeHandler listener = new ComponentEscapeHandler(parent, doDispose);
        parent.addKeyListener(listener);
        ApplyKeyListener.applyListenerToAllComponents(parent.getContentPane(), listener);
    }
}

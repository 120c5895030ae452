/*
 * Routes every mouse, motion and wheel event to a single GraphMouse chosen by a mode key, so a
 * viewer can switch between interaction styles by calling setMode. Modes are registered with
 * addMode in a HashMap, keyed by the mode's equals and hashCode. Until a setMode call succeeds,
 * events go to the shared NULL_MOUSE.
 */
package com.melritix.commons.jung.control;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.HashMap;
import java.util.Map;

public class ModalMouse<M> implements VisualizationViewer.GraphMouse {
    private static final NullGraphMouse NULL_MOUSE = NullGraphMouse.getInstance();

    private M currentMode;
    private VisualizationViewer.GraphMouse currentMouse = NULL_MOUSE;
    private final Map<M, VisualizationViewer.GraphMouse> modeMap = new HashMap<>();

    public void addMode(final M mode, final VisualizationViewer.GraphMouse mouse) {
        if (mode == null) {
            throw new IllegalArgumentException("mode is null");
        }

        if (mouse == null) {
            throw new IllegalArgumentException("mouse is null");
        }

        // Re-adding an existing mode replaces its mouse in the map. If that mode is the current
        // one, currentMouse keeps the old mouse until setMode is called again.
        modeMap.put(mode, mouse);
    }

    public void removeMode(final M mode) {
        if (mode == null) {
            throw new IllegalArgumentException("mode is null");
        }

        modeMap.remove(mode);

        if (mode.equals(currentMode)) {
            // Only the dispatch target is reset here. currentMode keeps the removed key, so
            // getMode still returns it.
            currentMouse = NULL_MOUSE;
        }
    }

    public void setMode(final M mode) {
        if (mode == null) {
            throw new IllegalArgumentException("mode is null");
        }

        VisualizationViewer.GraphMouse mouse = modeMap.get(mode);
        if (mouse == null) {
            // An unknown mode throws and leaves both the current mode and the current mouse
            // unchanged.
            throw new IllegalArgumentException("unknown mode: " + mode);
        }

        currentMode = mode;
        currentMouse = mouse;
    }

    public M getMode() {
        return currentMode;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        currentMouse.mouseClicked(e);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        currentMouse.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        currentMouse.mouseReleased(e);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        currentMouse.mouseEntered(e);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        currentMouse.mouseExited(e);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        currentMouse.mouseDragged(e);
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        currentMouse.mouseMoved(e);
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        currentMouse.mouseWheelMoved(e);
    }
}

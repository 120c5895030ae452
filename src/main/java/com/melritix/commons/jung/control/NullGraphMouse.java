package com.melritix.commons.jung.control;

import edu.uci.ics.jung.visualization.VisualizationViewer;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A graph mouse that ignores every event, for a viewer that should not react to the mouse. It has
 * no state, so one instance serves all.
 */
public final class NullGraphMouse implements VisualizationViewer.GraphMouse {
    private static final NullGraphMouse INSTANCE = new NullGraphMouse();

    private NullGraphMouse() {
    }

    public static NullGraphMouse getInstance() {
        return INSTANCE;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // ignored
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // ignored
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        // ignored
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // ignored
    }

    @Override
    public void mouseExited(MouseEvent e) {
        // ignored
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // ignored
    }

    @Override
    public void mouseMoved(MouseEvent e) {
        // ignored
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        // ignored
    }
}

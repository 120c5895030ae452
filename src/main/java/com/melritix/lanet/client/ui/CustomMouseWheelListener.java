package com.melritix.lanet.client.ui;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Lets a scroll pane nested inside another scroll pane pass the mouse wheel on: when the inner
 * pane cannot scroll further in the wheel's direction (or cannot scroll at all), the enclosing
 * scroll pane scrolls instead, so the page keeps moving under the mouse.
 */
public class CustomMouseWheelListener implements MouseWheelListener {

    private final JScrollPane scrollPane;

    public CustomMouseWheelListener(JScrollPane scrollPane) {
        if (scrollPane == null) {
            throw new IllegalArgumentException("scrollPane is null");
        }
        this.scrollPane = scrollPane;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        if (canScroll(e.getWheelRotation())) {
            return;
        }
        final JScrollPane parent =
                (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, scrollPane);
        if (parent == null) {
            return;
        }
        final MouseWheelEvent converted = (MouseWheelEvent) SwingUtilities.convertMouseEvent(scrollPane, e, parent);
        parent.dispatchEvent(converted);
        e.consume();
    }

    /** Whether the pane's vertical scroll bar can still move in the rotation's direction. */
    private boolean canScroll(int rotation) {
        final JScrollBar bar = scrollPane.getVerticalScrollBar();
        if (bar == null || !bar.isVisible()) {
            return false;
        }
        if (rotation < 0) {
            return bar.getValue() > bar.getMinimum();
        }
        return bar.getValue() + bar.getVisibleAmount() < bar.getMaximum();
    }
}

/*
 * Extends JUNG's translating plugin so that a pan gesture leaves the viewer's cursor as it was
 * before the press. mousePressed saves the current cursor, and mouseReleased puts it back after
 * the superclass has handled the release.
 */
package com.melritix.commons.jung.control;

import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.TranslatingGraphMousePlugin;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

public class EnhancedTranslatingGraphMousePlugin extends TranslatingGraphMousePlugin {
    private Cursor previousCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

    public EnhancedTranslatingGraphMousePlugin() {
        super();
    }

    public EnhancedTranslatingGraphMousePlugin(final int modifiers) {
        super(modifiers);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        VisualizationViewer<?, ?> view = (VisualizationViewer<?, ?>) e.getSource();
        // The cursor is saved before delegating, because the superclass's press handling may
        // replace it.
        previousCursor = view.getCursor();
        super.mousePressed(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        super.mouseReleased(e);

        VisualizationViewer<?, ?> view = (VisualizationViewer<?, ?>) e.getSource();
        view.setCursor(previousCursor);
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // down is only set once a press has been accepted, so drags that arrive without one are
        // dropped instead of being forwarded.
        if (down != null) {
            super.mouseDragged(e);
        }
    }
}

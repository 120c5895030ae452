package com.melritix.commons.ui.swing;

import java.awt.LayoutManager;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPanel;

/**
 * Panel that reports changes of its showing state through showingChanged.
 */
public class ActivationPanel extends JPanel {

    /**
     * Only SHOWING_CHANGED events are forwarded; other hierarchy changes such as parent or
     * displayability are ignored.
     */
    private final HierarchyListener hierarchyListener = event -> {
        if ((event.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            showingChanged(isShowing());
        }
    };

    public ActivationPanel() {
        super();
    }

    public ActivationPanel(LayoutManager layoutManager) {
        super(layoutManager);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        // The listener is attached in addNotify and detached in removeNotify, so notifications
        // come only while the panel is displayable.
        addHierarchyListener(hierarchyListener);
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        removeHierarchyListener(hierarchyListener);
    }

    /**
     * Extension point to notify changes of the showing property while this panel is displayable.
     *
     * @param showing is the showing property
     */
    protected void showingChanged(final boolean showing) {}
}

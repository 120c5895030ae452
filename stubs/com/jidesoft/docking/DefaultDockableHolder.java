// Stand-in for JIDE Docking Framework's DefaultDockableHolder (commercial, not served by Maven
// Central): a frame whose content pane holds the docking area of its DockingManager in the center.
package com.jidesoft.docking;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class DefaultDockableHolder extends JFrame {

    private final DockingManager dockingManager;

    public DefaultDockableHolder() {
        this(null);
    }

    public DefaultDockableHolder(String title) {
        super(title);
        dockingManager = new DockingManager(this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(dockingManager.getDockArea(), BorderLayout.CENTER);
    }

    public DockingManager getDockingManager() {
        return dockingManager;
    }

    public LayoutPersistence getLayoutPersistence() {
        return dockingManager;
    }
}

// Stand-in for JIDE Action Framework's DockableBarHolderPanel (commercial, not served by Maven
// Central): a panel that holds command bars around a content container. Written from the callers,
// which pass no content and add their bars themselves.
package com.jidesoft.action;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JPanel;

public class DockableBarHolderPanel extends JPanel {

    public DockableBarHolderPanel(Container content) {
        super(new BorderLayout());
        if (content != null) {
            add(content, BorderLayout.CENTER);
        }
    }
}

// Stand-in for JIDE Docking Framework's Workspace (commercial, not served by Maven Central): the center
// area of a dockable holder, holding the callers' main content and, when it accepts them, frames
// docked to the center.
package com.jidesoft.docking;

import javax.swing.JPanel;

public class Workspace extends JPanel {

    private boolean acceptDockableFrame;

    public void setAcceptDockableFrame(boolean accept) {
        acceptDockableFrame = accept;
    }

    boolean isAcceptDockableFrame() {
        return acceptDockableFrame;
    }
}

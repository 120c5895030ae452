/*
 * Abstract dockable dashboard window that also listens for selection-manager events. Subclasses
 * supply the expanded state, the current selection, a way to select Home, and the popup menu.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.docking.DockableFrame;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;

import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

public abstract class DashboardDockableFrame extends DockableFrame implements SelectionListener<SelectionManagerEvent> {

    public DashboardDockableFrame(String key, ImageIcon imageIcon) {
        super(key, imageIcon);
    }


    public abstract void setExpanded(boolean expanded);

    public abstract boolean isExpanded();

    public abstract void changeExpanded();

    public abstract SelectionManagerEvent getCurrentSelection();

    public abstract void setCurrentSelection(SelectionManagerEvent selection);

    public abstract void selectHome();

    /**
     * DashboardMouseAdapter calls this for popup-trigger mouse presses and releases.
     */
    public abstract void showPopup(MouseEvent me);
}

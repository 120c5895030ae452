/*
 * Mouse listener that asks the dashboard frame to show its popup menu whenever a press or release
 * is a popup trigger.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class DashboardMouseAdapter extends MouseAdapter {
    private final DashboardDockableFrame dashboard;


    public DashboardMouseAdapter(DashboardDockableFrame dashboard) {
        ValidationUtils.checkNull(dashboard);
        this.dashboard = dashboard;
    }


    /**
     * Both press and release are checked because, depending on the platform, the popup trigger
     * comes with one or the other.
     */
    @Override
    public void mousePressed(MouseEvent me) {
        if (me.isPopupTrigger()) {
            dashboard.showPopup(me);
        }
    }


    @Override
    public void mouseReleased(MouseEvent me) {
        if (me.isPopupTrigger()) {
            dashboard.showPopup(me);
        }
    }
}

// Stand-in for JIDE Components' Alert (commercial, not served by Maven Central): a popup notice shown
// in a corner of its owner. Built on the free JidePopup; written from the callers. Alerts of one
// AlertGroup shown in the south-east corner stack upwards.
package com.jidesoft.alert;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.jidesoft.popup.JidePopup;

public class Alert extends JidePopup {

    private static final int GAP = 4;

    private AlertGroup alertGroup;

    public Alert() {
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                if (alertGroup != null) {
                    alertGroup.remove(Alert.this);
                }
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });
    }

    public AlertGroup getAlertGroup() {
        return alertGroup;
    }

    void setAlertGroup(AlertGroup group) {
        alertGroup = group;
    }

    @Override
    public void showPopup(int location, Component owner) {
        if (location != SwingConstants.SOUTH_EAST) {
            super.showPopup(location, owner);
            return;
        }
        Rectangle area;
        if (owner != null && owner.isShowing()) {
            Point p = owner.getLocationOnScreen();
            area = new Rectangle(p.x, p.y, owner.getWidth(), owner.getHeight());
        } else {
            area = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        }
        Dimension size = getPreferredSize();
        int offset = alertGroup == null ? 0 : alertGroup.getOffset(this, GAP);
        int x = area.x + area.width - size.width - GAP;
        int y = area.y + area.height - size.height - GAP - offset;
        showPopup(x, y, owner);
    }
}

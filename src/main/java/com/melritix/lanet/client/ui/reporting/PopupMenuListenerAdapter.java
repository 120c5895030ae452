package com.melritix.lanet.client.ui.reporting;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A popup menu listener for callers that only act when the popup closes. Closing by cancel also
 * reaches popupMenuWillBecomeInvisible, so subclasses implement just that method.
 */
public abstract class PopupMenuListenerAdapter implements PopupMenuListener {

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        // Opening the popup needs no handling here.
    }

    @Override
    public abstract void popupMenuWillBecomeInvisible(PopupMenuEvent e);

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
        // Swing follows a cancel with popupMenuWillBecomeInvisible, which does the handling.
    }
}

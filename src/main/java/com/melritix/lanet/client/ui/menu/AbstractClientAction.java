/*
 * Base Swing action for client menus: the constructor stores the name, icon, tooltip text and
 * mnemonic as action values, and the selection and technology-tab handlers do nothing, so a
 * subclass overrides only the events it reacts to.
 */
package com.melritix.lanet.client.ui.menu;

import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.ui.technology.TechnologyTabListener;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;

public abstract class AbstractClientAction extends AbstractAction implements SelectionListener, TechnologyTabListener {

    public AbstractClientAction(String name, ImageIcon icon, String shortDescription, Integer mnemonic) {
        super(name, icon);
        putValue(Action.SHORT_DESCRIPTION, shortDescription);
        putValue(Action.MNEMONIC_KEY, mnemonic);
    }

    /**
     * Empty here, so a subclass that keeps this handler keeps whatever enabled state its
     * constructor set.
     */
    @Override
    public void selectionChanged(SelectionEvent e) {
    }

    @Override
    public void technologyTabSelectionChanged(TechnologyType oldType, TechnologyType newType) {
    }
}

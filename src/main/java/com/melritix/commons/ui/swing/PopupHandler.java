/*
 * Fills a popup menu with items chosen for a given context.
 */
package com.melritix.commons.ui.swing;

import javax.swing.JPopupMenu;

public interface PopupHandler<C> {

    void populateMenu(C context, JPopupMenu popup);

}

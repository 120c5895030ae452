/*
 * Sends one populateMenu call to a fixed list of handlers in list order, so each adds its items to
 * the same popup for the same context.
 */
package com.melritix.commons.ui.swing;

import com.melritix.commons.collection.CollectionUtils;

import java.util.Arrays;
import java.util.List;

import javax.swing.JPopupMenu;

public class CompositePopupHandler<C> implements PopupHandler<C> {

    private final List<PopupHandler<C>> popupHandlers;

    /**
     * A null list throws IllegalArgumentException; the list is stored through
     * CollectionUtils.toImmutableList.
     */
    public CompositePopupHandler(final List<PopupHandler<C>> popupHandlers) {
        if (popupHandlers == null) {
            throw new IllegalArgumentException("popupHandlers is null");
        }
        this.popupHandlers = CollectionUtils.toImmutableList(popupHandlers);
    }

    public CompositePopupHandler(final PopupHandler<C>... popupHandlers) {
        // A null varargs array makes Arrays.asList throw NullPointerException before the null
        // check runs.
        this(Arrays.asList(popupHandlers));
    }

    @Override
    public void populateMenu(final C context, final JPopupMenu popup) {
        for (final PopupHandler<C> popupHandler : this.popupHandlers) {
            popupHandler.populateMenu(context, popup);
        }
    }

}

package com.melritix.commons.ui.swing;

/**
 * Callback that performs one action for a context of type C.
 */
public interface ActionHandler<C> {
    void performAction(C context);
}

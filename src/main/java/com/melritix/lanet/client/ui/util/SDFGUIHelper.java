package com.melritix.lanet.client.ui.util;

import com.jidesoft.swing.JideButton;
import com.melritix.lanet.commons.ui.dialogs.DialogUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Action;

/**
 * A static convenience class that wraps top-level GUI functionality to provide
 * consistency across the app (e.g. some methods are applied with particular settings).
 */
public class SDFGUIHelper {

    /** Convenience wrapper so that UI/app components don't need to be interface to 'DialogUtils' directly. */
    public static void centerWindow(final Component uiComponent) {
        DialogUtils.centerWindow(uiComponent);
    }

    /** Convenience wrapper so that UI/app components don't need to be interface to 'DialogUtils' directly. */
    public static void centerWindowOnParent(final Component uiComponent) {
        DialogUtils.centerWindowOnParent(uiComponent);
    }

    /**
     * Convenience helper function to create and standardize Button GUI elements built from an 'Action' object. 
     */
    public static JideButton createButton(final Action action) {
        // Zero margin and a 22x22 preferred size give compact square buttons of a uniform size.
        final JideButton button = new JideButton(action);
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setPreferredSize(new Dimension(22, 22));
        // A mouse click does not take focus from the current component, but keyboard focus
        // traversal can still reach the button.
        button.setRequestFocusEnabled(false);
        return button;
    }
}

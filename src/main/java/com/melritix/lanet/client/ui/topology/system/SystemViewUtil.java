/*
 * Static factories for command-bar buttons built from Swing actions. Buttons get 5-pixel margins,
 * have their text cleared unless asked to show it, and use the action name as tooltip. Plain
 * buttons can share one mouse-driven repeater. A split button variant lets a menu choose which
 * action sits on its face.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideToggleButton;
import com.jidesoft.swing.JideToggleSplitButton;
import com.melritix.commons.ui.swing.ButtonRepeater;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public final class SystemViewUtil {
    /**
     * One repeater instance is shared as mouse listener by every button created with repeat on.
     */
    private static final ButtonRepeater buttonRepeater = new ButtonRepeater(100L, 3);

    private SystemViewUtil() {
    }

    public static JideToggleButton createCommandBarToggleButton(Action action) {
        JideToggleButton jb = new JideToggleButton(action);
        jb.setMargin(new Insets(5, 5, 5, 5));
        jb.setText("");
        // The action must carry a `NAME`; it becomes the tooltip because the text is cleared.
        jb.setToolTipText(action.getValue(Action.NAME).toString());
        return jb;
    }

    public static JideToggleSplitButton createSplitButtonFromActions(List<Action> buttonActions) {
        ValidationUtils.checkNull(buttonActions);
        return new CustomJideToggleSplitButton(buttonActions);
    }

    /**
     * Same as the three-argument form with repeat off.
     */
    public static JideButton createCommandBarButton(Action action, boolean showText) {
        return createCommandBarButton(action, showText, false);
    }

    public static JideButton createCommandBarButton(Action action, boolean showText, boolean repeat) {
        JideButton jb = new JideButton(action);
        jb.setMargin(new Insets(5, 5, 5, 5));
        if (!showText) {
            jb.setText("");
        }
        // As with the toggle factory, `NAME` is required for the tooltip.
        jb.setToolTipText(action.getValue(Action.NAME).toString());
        if (repeat) {
            jb.addMouseListener(buttonRepeater);
        }
        return jb;
    }

    private static class CustomJideToggleSplitButton extends JideToggleSplitButton {

        /**
         * The first action becomes the face, and every action, including the first, gets a menu
         * item. Choosing an item runs that action through the item and swaps it onto the face. The
         * icon is set after `setAction` and `setText`, and the face is then marked selected.
         */
        public CustomJideToggleSplitButton(List<Action> buttonActions) {
            super();
            if (buttonActions != null && !buttonActions.isEmpty()) {
                boolean isFirst = true;
                for (final Action buttonAction : buttonActions) {
                    if (isFirst) {
                        setAction(buttonAction);
                        setText("");
                        isFirst = false;
                    }
                    JMenuItem menuItem = new JMenuItem(buttonAction);
                    menuItem.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            CustomJideToggleSplitButton.this.setAction(buttonAction);
                            CustomJideToggleSplitButton.this.setText("");
                            Object icon = buttonAction.getValue(Action.SMALL_ICON);
                            if (icon instanceof Icon) {
                                CustomJideToggleSplitButton.this.setIcon((Icon) icon);
                            }
                            CustomJideToggleSplitButton.this.setButtonSelected(true);
                        }
                    });
                    add(menuItem);
                }
            }
        }
    }

}

package com.melritix.lanet.commons.ui.dialogs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Window;

public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * Centers on whichever window currently holds keyboard focus, not on the component's own
     * owner. A null component does nothing.
     */
    public static void centerWindowOnParent(Component uiComponent) {

        if (null == uiComponent) {
            return;
        }

        Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();//allows popup to be centered on the parent frame
        if (focusedWindow == null) {
            // if there's no focused window, we'll center on the screen:
            centerWindow(uiComponent);
        } else {
            // center on the parent frame:
            Point containingFrameTopLeftHandCorner = focusedWindow.getLocation();//upper left hand point of containing frame.
            Dimension containingFrameSize = focusedWindow.getSize();//dimension of containing frame.

            Dimension thisFrameSize = uiComponent.getSize();

            // The halves are integer-divided before adding. For example, a window at (100,50)
            // sized 800x600 with a 400x300 component gives x=100+400-200=300 and y=50+300-150=200.
            int x = (int) (containingFrameTopLeftHandCorner.getX() + containingFrameSize.width / 2 - thisFrameSize.width / 2);
            int y = (int) (containingFrameTopLeftHandCorner.getY() + containingFrameSize.height / 2 - thisFrameSize.height / 2);

            uiComponent.setLocation(x, y);
        }
    }

    /**
     * Centers a component on the client's screen
     */
    public static void centerWindow(Component uiComponent) {
        // If the component is larger than the screen, x or y comes out negative.
        Dimension dimScreen = uiComponent.getToolkit().getScreenSize();

        int x = (int) ((dimScreen.getWidth() - uiComponent.getWidth()) / 2);
        int y = (int) ((dimScreen.getHeight() - uiComponent.getHeight()) / 2);

        uiComponent.setLocation(x, y);
    }
}

/*
 * Static helpers that hand out shared default and wait cursors and that pack, place and show
 * frames and dialogs next to a given component.
 */
package com.melritix.lanet.client.ui.acl;

import java.awt.Component;
import java.awt.Cursor;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class UiHelper
{
    /**
     * Created on first request and reused for every later call.
     */
    private static Cursor normalCursor;
    private static Cursor hourglassCursor;

    /**
     * Private, so the class is used only through its static methods.
     */
    private UiHelper()
    {
    }

    public static Cursor getNormalCursor()
    {
        if (normalCursor == null)
        {
            normalCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        }

        return normalCursor;
    }

    public static Cursor getHourglassCursor()
    {
        if (hourglassCursor == null)
        {
            hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        }

        return hourglassCursor;
    }

    public static void initFrame(JFrame frame, Component component)
    {
        // pack comes first, so the window has its final size when it is placed relative to the
        // component.
        frame.pack();
        frame.setLocationRelativeTo(component);
        frame.setVisible(true);
    }

    public static void initModalDialog(JDialog dlg, Component component)
    {
        dlg.pack();
        // setModal runs before setVisible, so setVisible blocks the caller until the dialog is
        // hidden.
        dlg.setModal(true);
        dlg.setLocationRelativeTo(component);
        dlg.setVisible(true);
    }

    public static void initDialog(JDialog dlg, Component component)
    {
        dlg.pack();
        dlg.setLocationRelativeTo(component);
        dlg.setVisible(true);
    }
}

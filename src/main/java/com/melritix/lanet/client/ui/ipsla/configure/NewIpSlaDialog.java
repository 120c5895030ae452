package com.melritix.lanet.client.ui.ipsla.configure;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;

/**
 * Provides a {@link NewIpSlaPanel} entry to the user via a dialog from which an
 * {@link IpSla} object may be configured.
 */
public class NewIpSlaDialog extends JDialog {

    private static String TITLE = "New IP SLA";

    private final NewIpSlaPanel newIpSlaPanel;

    /**
     * Creates and shows a new {@link NewIpSlaDialog}.
     *
     * @param parent The parent window from which this dialog was called.
     * @param routerName The name of the router that this {@link IpSla} will belong to.
     * @param ipslaConfigure The {@link IpSlaConfigure} object that will own this entry.
     * @return The newly configured {@link IpSla}.
     */
    public static IpSla showNewIpSlaDialog(Window parent, String routerName, IpSlaConfigure ipslaConfigure) {
        // The dialog is application modal, so showDialog returns only after it closes, and the
        // result is read from the panel afterwards.
        NewIpSlaDialog dialog = new NewIpSlaDialog(parent, routerName, ipslaConfigure);

        showDialog(dialog);

        return dialog.getNewIpsla();
    }

    /**
     * Shows the dialog box after sizing it and setting it to dispose on close.
     *
     * @param dialog The newly created {@link JDialog}.
     */
    private static void showDialog(JDialog dialog) {
        // Packing before centering gives the window its real size. The minimum size is applied
        // after packing.
        dialog.pack();
        UiUtils.centerWindow(dialog);
        dialog.setMinimumSize(new Dimension(450, 580));
        dialog.setResizable(false);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
    }

    /**
     * Creates a new dialog.
     *
     * @param parent The parent window from which this dialog was called.
     * @param routerName The name of the router that this {@link IpSla} will belong to.
     * @param ipslaConfigure The {@link IpSlaConfigure} object that will own this entry.
     */
    private NewIpSlaDialog(Window parent, String routerName, IpSlaConfigure ipslaConfigure) {
        // Application modality makes showNewIpSlaDialog block until the user closes the dialog.
        super(parent, TITLE + " - " + routerName, Dialog.ModalityType.APPLICATION_MODAL);
        newIpSlaPanel = new NewIpSlaPanel(this, ipslaConfigure);
        setContentPane(newIpSlaPanel);
    }

    /**
     * Returns a newly configured {@link IpSla} entry from the {@link NewIpSlaDialog}.
     *
     * @return The {@link IpSla} configured in this dialog.
     */
    private IpSla getNewIpsla() {
        return newIpSlaPanel.getNewIpsla();
    }
}

package com.melritix.lanet.client.ui.ipsla.system;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog window to filter IP SLA tests displayed on the topology
 * 
 */
public class FilterIpslaDialog extends StandardDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * One dialog is shared by all calls. It is built with the parent and controller of the first
     * call, and later calls reuse it with those.
     */
    private static FilterIpslaDialog dialog;
    private static String TITLE = "Filter IP SLA Tests";
    private FilterIpslaPanel filterPanel;

    /**
     * Show the Filter IP SLA Tests Dialog
     * 
     * @param parent
     *            the parent frame
     * @param ipSlaSystemTopologyController
     *            the controller whose filtered test types are edited
     */
    public static void showFilterDialog(Frame parent,
            final IpslaSystemTopologyController ipSlaSystemTopologyController) {
        if (dialog == null) {
            dialog = new FilterIpslaDialog(parent, ipSlaSystemTopologyController);
        }

        // An open dialog is left alone, so a second request does not repack or recenter it.
        if (!dialog.isVisible()) {
            FilterIpslaDialog.showDialog(dialog);
        }
    }

    /**
     * Display dialog
     * 
     * @param dialog
     *            the dialog to display
     */
    private static void showDialog(StandardDialog dialog) {
        dialog.pack();
        UiUtils.centerWindow(dialog);
        // This applies to the window's own close control; the Close button only hides the dialog.
        // Either way the same static instance is reused on the next call.
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.setVisible(true);
    }

    /**
     * Constructor initializing the dialog
     *
     * @param parent
     *            the parent frame
     * @param ipSlaSystemTopologyController
     *            the controller whose filtered test types are edited
     */
    private FilterIpslaDialog(Frame parent, IpslaSystemTopologyController ipSlaSystemTopologyController) {
        // false makes the dialog modeless, so the topology stays usable while filtering.
        super(parent, TITLE, false);

        // createContentPanel places filterPanel, so it must exist before the dialog builds its
        // content.
        filterPanel = new FilterIpslaPanel(ipSlaSystemTopologyController);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jidesoft.dialog.StandardDialog#createContentPanel()
     */
    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(filterPanel, BorderLayout.CENTER);

        return panel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jidesoft.dialog.StandardDialog#createBannerPanel()
     */
    @Override
    public JComponent createBannerPanel() {
        // No banner; the dialog shows only content and buttons.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.jidesoft.dialog.StandardDialog#createButtonPanel()
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 6, 6));

        JButton closeButton = new JButton("Close");
        closeButton.setAction(new AbstractAction("Close") {

            @Override
            public void actionPerformed(ActionEvent ae) {
                FilterIpslaDialog.this.setVisible(false);
            }
        });
        // The string is the ButtonPanel constraint that decides where Close is placed.
        panel.addButton(closeButton, "ALTERNATIVE");

        return panel;
    }
}

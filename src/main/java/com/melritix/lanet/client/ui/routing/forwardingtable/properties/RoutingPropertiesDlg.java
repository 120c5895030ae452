package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The Dialog for Routing Properties of a Device or Interface
 *
 */
public class RoutingPropertiesDlg extends StandardDialog {

    /**
     * Shared across all calls. Once it exists, later calls reuse it, and their services and parent
     * arguments are ignored.
     */
    private static RoutingPropertiesDlg instance = null;
    private final ClientServices services;

    /**
     * Private, the single instance is created by showDialog
     */
    private RoutingPropertiesDlg(Frame parent, ClientServices services, boolean modal) {
        super(parent, modal);
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        this.services = services;
    }

    /**
     * Private, the single instance is created by showDialog
     */
    private RoutingPropertiesDlg(Dialog parent, ClientServices services, boolean modal) {
        super(parent, modal);
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }
        this.services = services;
    }

    /**
     * Show This Dialog
     *
     */
    public static void showDialog(ClientServices services, Window parent) {
        // The parent is read only on first creation. A Dialog parent takes the Dialog constructor;
        // any other window, or null, is cast to Frame.
        if (instance == null) {
            if (parent instanceof Dialog) {
                instance = new RoutingPropertiesDlg((Dialog)parent, services, false);
            } else {
                instance = new RoutingPropertiesDlg((Frame)parent, services, false);
            }
            instance.setResizable(true);
            instance.setTitle("Route Properties");
        }
        // Pack and centre run on every call, not only the first, so the dialog is re-laid out and
        // re-centred each time it is shown.
        instance.pack();
        UiUtils.centerWindow(instance);
        // The dialog is non-modal, so this returns at once.
        instance.setVisible(true);
        instance.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing only hides the dialog, so the same instance and its content are shown
                // again next time.
                instance.setVisible(false);
            }
        });
    }

    /**
     * This dialog has no button panel
     *
     */
    public ButtonPanel createButtonPanel() {
        return null;
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * Create the panel that will contain the routing properties table
     *
     */
    public JComponent createContentPanel() {
    	
        // The main panel of the dialog
        final JPanel panel = new JPanel(new BorderLayout());

        // add our panel with the property table
        panel.add(new JScrollPane(new RoutingPropertiesPanel(services)));

        return panel;
    }
}

/*
 * Shows a modal dialog hosting a StartStopIpSlaTestPanel for the tests of one device, but only
 * when the configuration has at least one test id; with none, an information message is shown and
 * no dialog is built. The constructor builds and packs the content, so the panel is laid out
 * before showDialog displays it.
 */
package com.melritix.lanet.client.ui.ipsla.configure;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectIpSlaTestDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private static String TITLE = "Schedule IP SLA Tests";

    private final IpSlaConfigure ipslaConfigure;

    private DeviceSerial deviceSerial;


    private SelectIpSlaTestDialog(Window parent, String title, DeviceSerial deviceSerial, IpSlaConfigure ipslaConfigure) {
        super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setResizable(false);

        this.ipslaConfigure = ipslaConfigure;
        this.deviceSerial = deviceSerial;

        initComponents();
    }

    public static void showSelectIpSlaTestDlg(Window parent, DeviceSerial deviceSerial, String routerName, IpSlaConfigure ipslaConfigure) {
        // An empty id list shows the message to parent and returns without creating the dialog.
        if (ipslaConfigure.getIpSlaIds().size() > 0) {
            SelectIpSlaTestDialog dialog = new SelectIpSlaTestDialog(parent, TITLE + " - " + routerName, deviceSerial, ipslaConfigure);
            showDialog(dialog);
        } else {
            JOptionPane.showMessageDialog(parent, "There are currently no IP SLA test available on this device.\nPlease add a new IP SLA test.", "No Test Available", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The dialog is application modal, so setVisible(true) blocks until the user closes it; the
     * pack and dispose after it run only then.
     */
    private static void showDialog(JDialog dialog) {
        UiUtils.centerWindow(dialog);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setVisible(true);
        dialog.pack();
        dialog.dispose();
    }

    private void initComponents() {
        JPanel panel = new StartStopIpSlaTestPanel(this, deviceSerial, ipslaConfigure);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 6, 6, 6));
        // Preferred and minimum sizes are both 600x600, and with resizing off the dialog keeps
        // that size.
        panel.setPreferredSize(new Dimension(600, 600));
        panel.setMinimumSize(new Dimension(600, 600));
        setContentPane(panel);
        pack();
    }
}

package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

/**
 * Picks the branch routers (each its own master controller and border router) and the loopback
 * interface they all use as the PfR source interface.
 */
public class BranchRouterSelectionPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    private final DeviceSelectorPanel panel;
    private final JTextField loopbackField = new JTextField(5);

    public BranchRouterSelectionPanel(final ClientServices services, final List<DeviceInfo> branchDevices) {
        setLayout(new MigLayout("", "[grow]", "[][][][][grow]"));

        final JLabel lblSourceInterface = new JLabel("Source Interface (same on every branch):");
        add(lblSourceInterface, "cell 0 0,alignx center");
        add(new JLabel("Loopback"), "flowx,cell 0 1,alignx center");
        loopbackField.setToolTipText("The number of the loopback interface, for example 0 for Loopback0");
        add(loopbackField, "cell 0 1");

        add(new JSeparator(), "cell 0 2,growx,aligny center");

        final JLabel lblSelectBranches = new JLabel("Select Branch Routers:");
        add(lblSelectBranches, "cell 0 3,alignx center");

        panel = new DeviceSelectorPanel(services, branchDevices);
        add(panel, "cell 0 4,grow");
    }

    /** The listener hears changes to the selected branch list; the page uses this to toggle NEXT. */
    public void addSelectedDeviceListListener(final ListDataListener listener) {
        panel.addSelectedListListener(listener);
    }

    public List<DeviceInfo> getSelectedDevices() {
        return panel.getSelectedListDevices();
    }

    /** A null or empty list leaves the current selection unchanged. */
    public void setSelectedBorderRouters(final List<DeviceInfo> branchRouters) {
        if (branchRouters != null && !branchRouters.isEmpty()) {
            panel.moveDevicesToSelectedList(branchRouters);
        }
    }

    /** The loopback number entered, or -1 when none or no valid number is entered. */
    public int getSourceInterface() {
        final String text = loopbackField.getText().trim();
        if (text.isEmpty()) {
            return -1;
        }
        try {
            final int number = Integer.parseInt(text);
            return number < 0 ? -1 : number;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}

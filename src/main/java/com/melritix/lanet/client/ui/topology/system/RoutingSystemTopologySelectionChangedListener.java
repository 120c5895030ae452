/*
 * Responds to forwarding-table selection changes by bringing up the selected device's tab in the
 * shared forwarding-table dialog, but only while that dialog is already visible. When the device
 * has no tab yet, a new one is added, and its panel is registered with the same selection context
 * the listener was built with.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.ui.routing.forwardingtable.ShowForwardingTableDialog;
import com.melritix.lanet.client.ui.routing.forwardingtable.ShowForwardingTablePanel;
import com.melritix.lanet.client.ui.routing.forwardingtable.selection.ForwardingTableEntrySelection;
import com.melritix.lanet.common.domain.device.DeviceSerial;

public class RoutingSystemTopologySelectionChangedListener implements SelectionListener<ForwardingTableEntrySelection> {

    /**
     * Handed to each panel this listener creates, so new tabs join the same selection events.
     */
    private BasicSelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext;

    public RoutingSystemTopologySelectionChangedListener(final BasicSelectionContext<ForwardingTableEntrySelection> forwardingTableSelectionContext) {
        this.forwardingTableSelectionContext = forwardingTableSelectionContext;
    }

    @Override
    public void selectionChanged(final SelectionEvent<ForwardingTableEntrySelection> e) {

        final ForwardingTableEntrySelection selection = e.getNewSelection();

        // Selections of type NONE are ignored. The code assumes getNewSelection never returns
        // null.
        if (selection.getType() != ForwardingTableEntrySelection.Type.NONE) {
            // The listener never opens the dialog itself; while the dialog is hidden, selection
            // changes do nothing.
            if (!ShowForwardingTableDialog.isDialogVisible()) {
                return;
            }
            final ShowForwardingTableDialog dialog = ShowForwardingTableDialog.getInstance(); // show table dialog instance

            final DeviceSerial serial = selection.getSerial(); // the deviceSerial of the selected table
            if (!dialog.isDeviceLoaded(selection.getSerial())) // if not loaded
            {
                final ShowForwardingTablePanel panel = dialog.addRouter(serial, selection); // open a new tab and show it
                // Registering here lets the new panel follow later selections from the shared
                // context. Already-loaded devices only get their existing tab shown.
                panel.registerForSelectionEvents(forwardingTableSelectionContext);
            } else // the table was already loaded
            {
                dialog.showTab(serial); // show the tab that contains the table
            }
        }
    }
}

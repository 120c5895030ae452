/*
 * Fills a device table for one VSOM server and lets the user pass its rows to the MSI endpoint
 * import dialog. The constructor starts an asynchronous fetch of every device, keeps only those
 * whose server IP equals this server's host name, and turns each device with several IPs into one
 * row per IP. The result is loaded into the table model, so the table is empty until the fetch
 * succeeds. close() hands cleanup to the table.
 */
package com.melritix.lanet.client.ui.menu.vsom.ui.device;

import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.msi.ui.MsiEndpointAddDialog;
import com.melritix.lanet.commons.core.vsom.VsomServer;
import com.melritix.lanet.commons.core.vsom.support.VsomDevice;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VsomDevicePanel extends JPanel implements ModelSubscriber {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices clientServices;

	private final VsomDeviceTableModel tableModel;

	private final VsomDeviceTable table;

	private final JScrollPane scrollPane;

	private final JButton importToMsi;

	public VsomDevicePanel(final Window parent, ClientServices clientServices, final VsomServer server) {
		ValidationUtils.checkNull(clientServices);
		this.clientServices = clientServices;

		JideSwingUtilities.setOpaqueRecursively(this, false);
		setBackground(Color.white);

		tableModel = new VsomDeviceTableModel();
		table = new VsomDeviceTable(tableModel, clientServices, parent, server);
		table.setBackground(Color.white);

		importToMsi = new JButton("Import to MSI");

		// Asynchronous, so the layout below is finished before any rows arrive.
		clientServices.getVsomServiceAsync().getDevices(new AsyncCallback<List<VsomDevice>>() {

			/** {@inheritDoc} */
			@Override
			public void onSuccess(List<VsomDevice> result) {

				// One row per device IP, limited to devices of this server
				List<VsomDevice> deviceList = new ArrayList<VsomDevice>();
				for (VsomDevice device : result) {
					// A device is kept only when its server IP string equals the server's host
					// name exactly; any other device is skipped.
					if (!server.getVsomHostName().equals(device.getServerIp())) {
						continue;
					}

					VsomDevice.Type type = device.getType();
					// A device with IPs A, B and C gives three rows with the same name, type and
					// node, each holding one IP; a device with no IPs gives no row.
					for (String ip : device.getIps()) {
						List<String> ips = new ArrayList<String>();
						ips.add(ip);
						deviceList.add(new VsomDevice(device.getServerIp(), device.getName(), ips, type, device.getNodeId(), device.getNodeName()));
					}
				}

				// setData does not notify listeners, so the explicit fire is what makes the table
				// redraw.
				tableModel.setData(deviceList);
				tableModel.fireTableDataChanged();
			}

			/** {@inheritDoc} */
			@Override
			public void onFailure(Throwable throwable) {
				// A failed fetch is only logged and the table stays empty.
				VsomDevicePanel.LOGGER.error("Unable to get vsom device list", throwable);
			}
		});

		importToMsi.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Every model row is collected in model order, so the import ignores both the
				// selection and the current sort.
				int rowCount = tableModel.getRowCount();
				List<VsomDevice> devices =  new ArrayList<VsomDevice>();
				for(int i = 0; i < rowCount; i++) {
					devices.add(tableModel.getValue(i));
				}
				MsiEndpointAddDialog addDialog = new MsiEndpointAddDialog(parent, clientServices, devices);
				addDialog.setVisible(true);
			}
		});

		// One growing column and one growing row; the button is placed in a second row under the
		// scroll pane.
		setLayout(new MigLayout("", "[grow][]", "[grow]"));

		// SCROLLPANE
		scrollPane = new JScrollPane(table);
		add(scrollPane, "cell 0 0, grow");
		add(importToMsi, "cell 0 1");
	}

	/**
	 * Called by the dialog when it closes.
	 */
	public void close() {
		table.cleanUp();
	}

	@Override
	public void show() {
	}

	/**
	 * Model events are ignored; data only changes through the fetch above.
	 */
	@Override
	public void update(ModelEvent event) {
	}

	private String getDscpLegendContent() {
		StandardDscp[] standardDscpArray = StandardDscp.values();
		StringBuilder dscpLegendStringBuilder = new StringBuilder();
		for (int index = 0; index < standardDscpArray.length; index++) {
			dscpLegendStringBuilder.append(standardDscpArray[index].getValue());
			dscpLegendStringBuilder.append("("+standardDscpArray[index].getDisplayName()+")");
			if ((index + 1) < standardDscpArray.length) {
				dscpLegendStringBuilder.append(", ");
			}
		}
		return dscpLegendStringBuilder.toString();
	}
}

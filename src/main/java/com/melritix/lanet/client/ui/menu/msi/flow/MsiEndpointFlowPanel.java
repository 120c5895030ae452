/*
 * Builds the content of the flow window: a Refresh button above a scrollable MsiEndpointFlowTable,
 * both fed by one MsiEndpointFlowTableModel. The constructor starts an asynchronous getFlows
 * request for the address, and each Refresh click clears the model and issues the same request
 * again. A successful non-null result replaces the model's rows and fires a data-changed event so
 * the table repaints. A failure is logged and reported in an error dialog over the parent window.
 */
package com.melritix.lanet.client.ui.menu.msi.flow;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiEndpointFlowPanel extends JPanel implements ModelSubscriber {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices clientServices;

	/**
	 * Shared with the table; the panel writes to it from the fetch callbacks and the table reads
	 * from it.
	 */
	private final MsiEndpointFlowTableModel tableModel;
	private final MsiEndpointFlowTable table;

	private final JScrollPane scrollPane;
	private JideButton refreshFlowsButton;

	public MsiEndpointFlowPanel(Window parent, final ClientServices clientServices, final String ipAddress) {
		ValidationUtils.checkNull(clientServices);
		this.clientServices = clientServices;

		JideSwingUtilities.setOpaqueRecursively(this, false);
		this.setBackground(Color.white);

		this.tableModel = new MsiEndpointFlowTableModel();

		this.table = new MsiEndpointFlowTable(this.tableModel, clientServices, parent, ipAddress);
		this.table.setBackground(Color.white);

		// The request runs asynchronously, so the table starts empty and fills only when onSuccess
		// arrives.
		clientServices.getMsiEndpointServiceAsync().getFlows(ipAddress, new AsyncCallback<List<MsiFlow>>() {

			@Override
			public void onSuccess(final List<MsiFlow> result) {
				// A null result leaves the current rows untouched, while an empty list clears
				// them.
				if (result != null) {
					MsiEndpointFlowPanel.this.tableModel.setData(result);
					MsiEndpointFlowPanel.this.tableModel.fireTableDataChanged();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				LOGGER.error("Unable to retrieve flows for " + ipAddress, throwable);
				JOptionPane.showMessageDialog(parent, "Unable to retrieve flows for " + ipAddress, "Flows", JOptionPane.ERROR_MESSAGE);
			}
		});

		// One growing column with two rows: the button in cell 0 0 and the scroll pane in cell 0
		// 1, which takes the spare space through grow.
		this.setLayout(new MigLayout("", "[grow]", "[grow]"));

		this.scrollPane = new JScrollPane(this.table);
		this.refreshFlowsButton = new JideButton(new ActionBean().setName("Refresh").setSmallIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/refresh_flows.png"))
			.setShortDescription("Refresh")
			.setActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Emptying the model first means the table stays blank until the new list
					// arrives, and stays blank if the refresh fails or returns null.
					MsiEndpointFlowPanel.this.tableModel.clear();
					clientServices.getMsiEndpointServiceAsync().getFlows(ipAddress, new AsyncCallback<List<MsiFlow>>() {

						@Override
						public void onSuccess(final List<MsiFlow> result) {
							if (result != null) {
								MsiEndpointFlowPanel.this.tableModel.setData(result);
								MsiEndpointFlowPanel.this.tableModel.fireTableDataChanged();
							}
						}

						@Override
						public void onFailure(Throwable throwable) {
							LOGGER.error("Unable to refresh flows for " + ipAddress, throwable);
							JOptionPane.showMessageDialog(parent, "Unable to refresh flows for " + ipAddress, "Flows", JOptionPane.ERROR_MESSAGE);
						}
					});
				}
			}));

		this.add(this.refreshFlowsButton, "cell 0 0");
		this.add(this.scrollPane, "cell 0 1, grow");
	}

	public void close() {
		// Delegates to the table; called from the dialog's close() before dispose.
		this.table.cleanUp();
	}

	@Override
	public void show() {
	}

	@Override
	public void update(final ModelEvent event) {
	}

	private String getDscpLegendContent() {
		StandardDscp[] standardDscpArray = StandardDscp.values();
		StringBuilder dscpLegendStringBuilder = new StringBuilder();

		for (int index = 0; index < standardDscpArray.length; index++) {
			dscpLegendStringBuilder.append(standardDscpArray[index].getValue());
			dscpLegendStringBuilder.append("(")
				.append(standardDscpArray[index].getDisplayName())
				.append(")");

			if (index + 1 < standardDscpArray.length) {
				dscpLegendStringBuilder.append(", ");
			}
		}
		return dscpLegendStringBuilder.toString();
	}
}

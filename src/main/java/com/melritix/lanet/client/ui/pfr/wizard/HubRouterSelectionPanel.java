/*
 * Swing panel laid out in one growing column: a labelled combo box of master-controller candidates
 * with a "..." button, a separator, then a DeviceSelectorPanel for choosing border routers.
 * HubRouterSelectionPage reads and restores both selections through the getters and setters and
 * subscribes to the border-router list through addSelectedDeviceListListener.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

public class HubRouterSelectionPanel extends JPanel
{
	private final DeviceSelectorPanel panel;
	private final ClientServices services;
	private final JComboBox<DeviceInfo> comboBox;

	public HubRouterSelectionPanel(final ClientServices services, final List<DeviceInfo> hubBorderRouterDevices, final List<DeviceInfo> masterControllerDevices)
	{
		this.services = services;
		// Five rows: label, combo box with button, separator, label, and the border-router
		// selector, which alone grows vertically.
		setLayout(new MigLayout("", "[grow]", "[][][][][grow]"));

		JLabel lblSelectHubMaster = new JLabel("Select Hub Master Controller:");
		add(lblSelectHubMaster, "cell 0 0,alignx center");

		comboBox = new JComboBox<DeviceInfo>();
		comboBox.setRenderer(new DeviceInfoComboBoxRenderer(services.getHistoricalDeviceInfoService(), services.getClientPreferences()));
		for (DeviceInfo info : masterControllerDevices)
		{
			comboBox.addItem(info);
		}

		add(comboBox, "flowx,cell 0 1,growx");

		JButton btnNewButton = new JButton("...");
		btnNewButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(final ActionEvent e)
			{
				// Hands the combo box itself and the full master-controller candidate list to
				// FilterDeviceDialog, parented on this panel's top-level window.
				FilterDeviceDialog.showDialog((Window) getTopLevelAncestor(), true, comboBox, masterControllerDevices, services);
			}
		});

		add(btnNewButton, "cell 0 1");

		JSeparator separator = new JSeparator();
		add(separator, "cell 0 2,growx,aligny center");


		JLabel lblSelectHubBorder = new JLabel("Select Hub Border Routers:");
		add(lblSelectHubBorder, "cell 0 3,alignx center");

		panel = new DeviceSelectorPanel(this.services, hubBorderRouterDevices);
		add(panel, "cell 0 4,grow");
	}

	public void addSelectedDeviceListListener(final ListDataListener listener)
	{
		panel.addSelectedListListener(listener);
	}

	/**
	 * Returns null when the combo box is empty, for example when no valid master controller
	 * exists.
	 */
	public DeviceInfo getMasterController()
	{
		Object selectedItem = comboBox.getSelectedItem();
		if(selectedItem != null)
		{
			return (DeviceInfo)selectedItem;
		}
		return null;
	}

	/**
	 * A null device leaves the current selection unchanged; on this non-editable combo box a
	 * device not equal to any listed item also leaves it unchanged.
	 */
	public void setMasterController(final DeviceInfo device)
	{
		if (device != null)
		{
			comboBox.setSelectedItem(device);
		}
	}

	public List<DeviceInfo> getBorderRouters()
	{
		return panel.getSelectedListDevices();
	}

	/**
	 * Null or empty input is ignored, so restoring an empty saved list does not clear what is
	 * already selected.
	 */
	public void setBorderRouters(final List<DeviceInfo> borderRouters)
	{
		if (borderRouters != null && !borderRouters.isEmpty())
		{
			panel.moveDevicesToSelectedList(borderRouters);
		}
	}

}

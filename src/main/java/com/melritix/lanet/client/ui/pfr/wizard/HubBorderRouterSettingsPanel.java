package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * A GUI panel that presents user configurable settings for the border routers on the hub
 * end of a hub-and-spoke master controller configuration.
 *
 */
public class HubBorderRouterSettingsPanel extends JPanel {

	/** The text field component representing the domain name. */
	private final JTextField txtDomain;
	/** The text field component representing the VRF name. */
	private final JTextField txtVrf;
	/** The GUI panel containing the hub border router details. */
	private final HubBorderRouterDetailsPanel borderRouterPanel;

	/**
	 * A new instance.
	 * @param services {@link ClientServices}
	 */
	public HubBorderRouterSettingsPanel(ClientServices services) {
		// Two columns: labels, then a growing field column; only the fourth row grows, so the
		// scrolling details pane takes any spare height.
		setLayout(new MigLayout("", "[][grow]", "[][][][grow]"));

		JLabel lblDomain = new JLabel("Domain:");
		add(lblDomain, "cell 0 0,alignx trailing");

		txtDomain = createDomainField();
		add(txtDomain, "cell 1 0,growx");

		JLabel lblVrf = new JLabel("VRF:");
		add(lblVrf, "cell 0 1,alignx trailing");

		txtVrf = createVrfField();
		add(txtVrf, "cell 1 1,growx");

		JSeparator separator = new JSeparator();
		// Spans both columns of row 2 ("cell col row spanX spanY").
		add(separator, "cell 0 2 2 1");

		borderRouterPanel = new HubBorderRouterDetailsPanel(services);
		JScrollPane detailsPane = new JScrollPane(borderRouterPanel);
		add(detailsPane, "cell 0 3 2 1,grow");
	}

	/**
	 * Read-only and shows "default" until setDomain is called; this panel has no getter, so it
	 * only displays the domain.
	 */
	private JTextField createDomainField() {
		JTextField textField = new JTextField();
		textField.setEditable(false);
		textField.setText("default");
		textField.setColumns(10);
		return textField;
	}

	/**
	 * Read-only like the domain field; the VRF is display-only here.
	 */
	private JTextField createVrfField() {
		JTextField textField = new JTextField();
		textField.setEditable(false);
		textField.setText("default");
		textField.setColumns(10);
		return textField;
	}

	/**
	 * Set the domain in use.
	 * @param domain the domain in use
	 */
	public void setDomain(final String domain) {
		txtDomain.setText(domain);
	}

	/**
	 * Set the VRF in use.
	 * @param vrf the VRF to use
	 */
	public void setVrf(final String vrf) {
		txtVrf.setText(vrf);
	}

	/**
	 * Set the list of border routers in use by this controller config.
	 * @param hubBorderRouters the list of border routers in use by this controller config
	 * @param deviceSerialToInterfaceMap the interface information available for each device
	 */
	public void setBorderRouters(final List<DeviceInfo> hubBorderRouters,
			Map<DeviceSerial, Collection<? extends InterfaceInfo>> deviceSerialToInterfaceMap) {
		// A null or empty list is ignored, so rows from an earlier call stay in place.
		if (hubBorderRouters != null && hubBorderRouters.size() > 0) {
			borderRouterPanel.updateBorderRouters(hubBorderRouters, deviceSerialToInterfaceMap);
		}
	}

	/**
	 * Get the list of border router settings represented within the panel.
	 * @return the list of border router settings represented within the panel
	 */
	public Map<DeviceInfo, HubBorderRouterSettings> getBorderRouterSettings() {
		return borderRouterPanel.getBorderRouterSettings();
	}

	/**
	 * Set the border router settings to be used on the panel.
	 * @param hubBorderRouterSettings the border router settings to be used on the panel
	 */
	public void setBorderRouterSettings(Map<DeviceInfo, HubBorderRouterSettings> hubBorderRouterSettings) {
		// A null or empty map is ignored, keeping whatever the details panel already shows.
		if (hubBorderRouterSettings != null && hubBorderRouterSettings.size() > 0) {
			borderRouterPanel.updateBorderRouterSettings(hubBorderRouterSettings);
		}
	}
}

package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.ui.netflow.device.NFTableColorSettings;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer for IPv4 address values, supports name mapping.
 */
public class Ipv4AddressCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;

	private IpAddressProperties ipAddressProperties;
	private boolean enableBlacklistColor = false;
	/**
	 * One MappingAddress per distinct address rendered. Entries are never removed.
	 */
	private Map<IpAddress, MappingAddress> mappingAddresses = new HashMap<IpAddress, MappingAddress>();

	public Ipv4AddressCellRenderer(IpAddressProperties ipAddressProperties) {
		super();
		this.ipAddressProperties = ipAddressProperties;
	}

	/**
	 * Returns the cached MappingAddress for this address, creating and storing it on first use.
	 */
	private MappingAddress getMappingAddress(IpAddress ipAddress) {
		MappingAddress ma;
		if (mappingAddresses.containsKey(ipAddress)) {
			ma = mappingAddresses.get(ipAddress);
		}
		else {
			ma = new MappingAddress(ipAddress);
			mappingAddresses.put(ipAddress, ma);
		}

		return ma;
	}

	@Override
	public void setBackground(Color c) {
		// While the blacklist flag is set, the text and background colors both switch to the
		// blacklist defaults. The color passed in is then ignored.
		if (enableBlacklistColor) {
			super.setForeground(NFTableColorSettings.BLACKLISTED_TEXT.getDefaultColor());
			super.setBackground(NFTableColorSettings.BLACKLISTED_BACKGROUND.getDefaultColor());
		}
		else {
			super.setForeground(NFTableColorSettings.NORMAL_TEXT.getDefaultColor());
			super.setBackground(c);
		}
	}


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A blacklisted cell leaves its colors stored as the unselected ones, so they are reset
		// to the normal ones before the superclass picks this cell's colors.
		enableBlacklistColor = false;
		setBackground(null);
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	@Override
	protected void setValue(Object value) {
		// Values that are not Ipv4Address are shown as plain text.
		if (value instanceof Ipv4Address) {
			Ipv4Address address = (Ipv4Address) value;

			// Check if mapping between IP address and alternate name even exists.
			MappingAddress ma = getMappingAddress(address);

			// A configured common name is shown in place of the address.
			if (ipAddressProperties.hasMapping(ma)) {
				setText(ipAddressProperties.getCommonName(ma));
			}
			else {
				setText(address.getDisplayName());
			}

			// Check if IP address has been blacklisted so cell can be color-coded.
			boolean blacklisted = ipAddressProperties.isBlacklisted(address);
			// The flag is kept on the renderer and read by later setBackground calls.
			enableBlacklistColor = blacklisted;
			if (blacklisted) {
				setBackground(getBackground());
			}

		}
		else {
			super.setValue(value);
		}
	}

}

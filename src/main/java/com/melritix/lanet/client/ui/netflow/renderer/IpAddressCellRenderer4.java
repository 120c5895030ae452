/*
 * Renders flow-table cells that hold an NFIpAddressBean: the text is a looked-up name followed by
 * the address in parentheses, or just the address, and the tooltip is the compressed address. Name
 * lookup and blacklist status come from the IpAddressProperties and ClientPreferences of the
 * services. setTableCellColors then picks colours in a fixed priority: blacklist, then selection,
 * then an overriding background, then alternating stripes. Any other value type goes to
 * IpAddressCellRenderer3 unchanged.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.IpMappingUtils;
import com.melritix.lanet.client.ui.netflow.device.NFTableColorSettings;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;

public class IpAddressCellRenderer4 extends IpAddressCellRenderer3 {
	private final ClientServices services;
	/**
	 * Stays null until overrideDefaultBackgroundColor is called. While null, unselected and
	 * non-blacklisted rows are striped; once set, this colour replaces the striping for every such
	 * row.
	 */
	private Color backgroundColor = null;

	public IpAddressCellRenderer4(ClientServices services) {
		this.services = services;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		boolean isBlacklisted = false;
		if (value instanceof NFIpAddressBean) {
			NFIpAddressBean bean = (NFIpAddressBean) value;
			IpAddress ipAddress = bean.getIpAddress();
			// The compressed form is used for the tooltip and for the fallback text. The
			// parenthesised part of a named cell uses format() with its default style, so the two
			// forms can differ for IPv6.
			String ipString = ipAddress.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
			String dnsName = bean.getDnsName();
			String mappedName = "";
			// Name lookup and the blacklist check both need services. Without them the plain address
			// is shown, and the cell is treated as not blacklisted.
			if (services != null) {
				IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
				// The DNS name from the bean is passed along. A null result means no name applies,
				// and the cell falls back to the bare address.
				mappedName = IpNameUtils.getIpName(ipAddress, dnsName, true, ipAddressProperties, services.getClientPreferences());

				isBlacklisted = IpNameUtils.isBlacklisted(ipAddress, ipAddressProperties, services.getClientPreferences());

				if (mappedName != null) {
					setText(mappedName + " (" + ipAddress.format() + ")");
					setToolTipText(ipString);
				} else {
					setText(ipString);
					setToolTipText(ipString);
				}
			} else {
				setText(ipString);
				setToolTipText(ipString);
			}
			// Colours are set on every call because Swing reuses one renderer component for many
			// cells. Skipping this would let a previous cell's blacklist or selection colours show
			// through.
			setTableCellColors(table, isBlacklisted, isSelected, row, column);
			return this;
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}

	/**
	 * Passing null restores the alternating-row striping.
	 */
	public void overrideDefaultBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	private String getIpMappingName(String origName) {
		IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
		ClientPreferences preferences = services.getClientPreferences();

		boolean useIpMapping = preferences.getGeneralBooleanPreference("useIpMapping");

		if (!useIpMapping) {
			return origName;
		}

		MappingAddress address = getMappingAddressFromString(origName);
		if (IpMappingUtils.hasAddress(ipAddressProperties, address)) {
			return IpMappingUtils.getIpMappingName(ipAddressProperties, address);
		}
		return origName;
	}

	private MappingAddress getMappingAddressFromString(String hostnameOrIp) {
		// We check against the output of the formatted address because it is a little more accurate
		// than simply checking for a colon, since if this renderer can make it here, it is already
		// an IP address, or hostname.
		if (Ipv4Address.checkIsFormatted(hostnameOrIp)) {
			return new MappingAddress(new Ipv4Address(hostnameOrIp));
		} else if (hostnameOrIp.contains(":")) {
			// using colons here, because this IP address must be IPv6.
			return new MappingAddress(new Ipv6Address(hostnameOrIp));
		} else {
			return new MappingAddress(hostnameOrIp);
		}
	}

	/**
	 * Blacklist is checked before selection, so a selected blacklisted row keeps its blacklist
	 * colours and selection is not visible on it.
	 */
	private void setTableCellColors(JTable table, boolean isBlacklisted, boolean isSelected, int row, int column) {
		if (isBlacklisted) {
			setForeground(NFTableColorSettings.BLACKLISTED_TEXT.getDefaultColor());
			setBackground(NFTableColorSettings.BLACKLISTED_BACKGROUND.getDefaultColor());
		} else if (isSelected) {
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		} else if (backgroundColor != null) {
			setForeground(table.getForeground());
			setBackground(backgroundColor);
		} else {
			setForeground(table.getForeground());
			// Even rows (0, 2, 4…) get the fixed grey, and odd rows get the table's own
			// background.
			if (row % 2 == 0) {
				// light grey for alternating rows
				setBackground(new Color(238, 238, 238));
			} else {
				setBackground(table.getBackground());
			}
		}
	}
}

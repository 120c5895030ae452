/*
 * Renders legend table cells with a colored swatch icon. For source or destination IP charts, IP
 * beans are shown as the address plus its translated name, with a tooltip and a blacklist color.
 * Strings and integers get a swatch and their text. Any other value keeps the default rendering
 * with no icon.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFInterfaceLabelRenderer extends DefaultTableCellRenderer {

	private final NFInterfaceLegendTable legendTable;
	private final ClientServices clientServices;

	private static final Logger LOGGER = LogManager.getLogger();

	public NFInterfaceLabelRenderer(final NFInterfaceLegendTable legendTable, final ClientServices clientServices) {
		this.legendTable = legendTable;
		this.clientServices = clientServices;
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {

		// The renderer label is reused for every cell, so border, alignment, foreground, icon and
		// tooltip are reset before a branch sets its own.
		final JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		label.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
		label.setIcon(null);
		label.setToolTipText(null);

		// If value is not an ip label we treat it as a string
		if (value instanceof NFIpAddressBean && this.isIpLabel()) {
			final IpAddress ipAddress = ((NFIpAddressBean) value).getIpAddress();
			// A bean with no address is only logged, and the label keeps the default text set by
			// super.
			if (ipAddress == null) {
				LOGGER.warn("Race condition detected.  Trying to render ip model data when the current aggregate is port or dscp");
			}
			else {
				final String ipAddressString = ipAddress.format();
				final String dnsName = ((NFIpAddressBean) value).getDnsName();
				// The name lookup combines the address, its DNS name, and the client's IP address
				// properties and preferences.
				final String translatedIp = IpNameUtils.getIpName(ipAddress, dnsName, false, this.clientServices.getIpAddressProperties(), this.clientServices.getClientPreferences());
				// An address A with translation B shows "A (B)"; an address whose translation
				// equals itself shows just "A".
				final String labelText = createMappedAndDnsLabel(ipAddressString, translatedIp);
				label.setText(labelText);
				label.setToolTipText(labelText);
				// The swatch color is looked up in the color service by the formatted address
				// string.
				final Color swatchColor = LiveActionColorUtils.getColor(clientServices.getCSPColorsService(), ipAddressString);
				final ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), swatchColor));
				label.setIcon(colorIcon);

				// A blacklisted address overrides the foreground color whether or not the row is
				// selected.
				if (IpNameUtils.isBlacklisted(ipAddress, this.clientServices.getIpAddressProperties(), this.clientServices.getClientPreferences())) {
					label.setForeground(NFColorConstants.BLACKLIST.getColor());
				}
			}
		}
		else if (value instanceof String || value instanceof Integer) {
			// The swatch is keyed by the value's text, in the same way as the IP address path.
			final Color swatchColor = LiveActionColorUtils.getColor(this.clientServices.getCSPColorsService(), value.toString());
			final ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), swatchColor));
			label.setIcon(colorIcon);
			label.setText(value.toString());
		}
		return label;
	}

	private String createMappedAndDnsLabel(final String ipString, final String translatedIp) {
		// If the ip is not mapped, don't display parentheses
		if (ipString.equals(translatedIp)) {
			return ipString;
		}
		return ipString + " (" + translatedIp + ")";
	}

	/**
	 * True only when the legend table's chart type is SourceIP or DestinationIP.
	 */
	private boolean isIpLabel() {
		if (NetFlowChartType.SourceIP.equals(this.legendTable.getChartType()) || NetFlowChartType.DestinationIP.equals(this.legendTable.getChartType())) {
			return true;
		}
		return false;
	}

}

/*
 * Shows String cells in a performance-monitor table as names. Each string is turned into a
 * MappingAddress, as IPv4, IPv6 or hostname. The string is replaced by its IP mapping name when
 * any of three name preferences is on and a mapping exists. Colours come from the cell style in
 * the underlying StyleTableModel when it marks the cell as blacklisted; otherwise selection or
 * plain table colours apply. Non-string values go to the default renderer unchanged.
 */
package com.melritix.lanet.client.ui.netflow.renderer;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.IpMappingUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.MappingAddress;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class PerfmonIpAddressCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1L;
	private final ClientServices services;

	public PerfmonIpAddressCellRenderer(ClientServices services) {
		// The services are passed to ValidationUtils.checkNull here, because getName uses them on
		// every string cell.
		ValidationUtils.checkNull(services);
		this.services = services;
	}

	/**
	 * Sorting reorders rows, so the view row is translated through getActualRowAt before the style
	 * lookup. The column is looked up by name with findColumn instead of using the view index. A
	 * cell counts as blacklisted only when its style background equals NFColorConstants.BLACKLIST.
	 * In that case the method returns early, so selection colours never cover it.
	 */
	private void setTableCellColors(JTable table, boolean isSelected, int row, int column) {
		TableModel model = table.getModel();
		if (model instanceof SortableTableModel) {
			SortableTableModel sortableTableModel = (SortableTableModel) model;
			TableModel actualModel = sortableTableModel.getActualModel();
			if (actualModel instanceof StyleTableModel) {
				StyleTableModel styleTableModel = (StyleTableModel) actualModel;
				int actualRow = sortableTableModel.getActualRowAt(row);
				String columnName = table.getColumnName(column);
				int actualColumn = sortableTableModel.findColumn(columnName);
				CellStyle cellStyle = styleTableModel.getCellStyleAt(actualRow, actualColumn);
				if (cellStyle != null && cellStyle.getBackground() != null && cellStyle.getBackground().equals(NFColorConstants.BLACKLIST.getColor())) {
					setForeground(cellStyle.getForeground());
					setBackground(cellStyle.getBackground());
					return;
				}
			}
		}
		if (isSelected) {
			setForeground(table.getSelectionForeground());
			super.setBackground(table.getSelectionBackground());
		} else {
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
	}

	private String getName(String origName) {
		IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
		MappingAddress address = getMappingAddressFromString(origName);

		// Any one of these three flags enables the lookup below. For example, with only
		// useDnsLookup on, the mapping table is still consulted.
		boolean useIpMapping = services.getClientPreferences().getGeneralBooleanPreference("useIpMapping");
		boolean useDnsLookup = services.getClientPreferences().getGeneralBooleanPreference("useDnsLookup");
		boolean useVsomMapping = services.getClientPreferences().getGeneralBooleanPreference("useVsomMapping");

		// With all three preferences off, the input is returned unchanged, even if a mapping
		// exists.
		if (!useIpMapping && !useDnsLookup && !useVsomMapping) {
			return origName;
		}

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

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value instanceof String) {
			String name = (String) value;
			name = getName(name);
			// The default renderer sets the text and its own colours first. setTableCellColors
			// runs afterwards, so its colours win. The JLabel returned here is this renderer
			// itself.
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, name, isSelected, hasFocus, row, column);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			setTableCellColors(table, isSelected, row, column);

			// The icon is cleared so that no icon left from an earlier cell appears beside the
			// name.
			label.setIcon(null);
			return label;
		}
		return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
	}
}

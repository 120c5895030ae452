/*
 * Table cell renderer that shows QosInterfaceData and QosNbarData cells by their interface name
 * and leaves other values to the default rendering. It also holds a lookup from QosNodeStatus to
 * an interface image.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.qos.QosInterfaceData;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This class extends {@link DefaultTableCellRenderer} to display the interface name
 * for a cell that contains a {@link QosInterfaceData} or {@link QosNbarData} object.
 * Other values are rendered as usual.
 *
 */
public class InterfaceCellRenderer extends DefaultTableCellRenderer {

	/**
	 * Checked by ValidationUtils.checkNull before it is stored.
	 */
	private final ClientServices services;

	public InterfaceCellRenderer(ClientServices services) {
		ValidationUtils.checkNull(services);
		this.services = services;
	}

	/**
	 * A null status and NORMAL both give the normal interface image, and LOADING gives an
	 * hourglass instead of an interface image; a status matching no case also falls through to the
	 * normal image.
	 */
	private ImageIcon getIcon(QosNodeStatus status) {

		if (status == null) {
			return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
		}

		switch (status) {
			case NORMAL:
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");

			case DOWN:
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_down.png");

			case CONGESTED:
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_congested.png");

			case INACTIVE:
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_inactive.png");

			case LOADING:
				return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
		}

		// Default case:
		return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
	}

	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column) {

		// The first super call styles the component for the raw value. For the two interface data
		// types it is styled again below with the name string, so selection and focus colours
		// still apply while the text becomes the interface name.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Any other value, including null, keeps the first rendering.
		if (value instanceof QosInterfaceData || value instanceof QosNbarData) {

			String interfaceName = "";

			if (value instanceof QosInterfaceData) {
				interfaceName = ((QosInterfaceData) value).getInterfaceName();

			} else {
				interfaceName = ((QosNbarData) value).getInterfaceName();
			}

			c = super.getTableCellRendererComponent(table, interfaceName, isSelected, hasFocus, row, column);
		}

		return c;
	}
}

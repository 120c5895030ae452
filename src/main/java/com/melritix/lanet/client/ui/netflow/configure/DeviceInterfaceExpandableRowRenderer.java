package com.melritix.lanet.client.ui.netflow.configure;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.Row;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Cell renderer that handles getting the correct icons and tooltips displayed for
 * device and interface rows.
 */
public class DeviceInterfaceExpandableRowRenderer extends DefaultTableCellRenderer {


	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex) {
		// The returned component is this renderer, a JLabel, which is what the casts below rely
		// on.
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, rowIndex, columnIndex);
		Component comp = c;

		// first, check that this renderer is being used on the expected tables
		if( table instanceof FlowDeviceTreeTable ){
			Row aRow = ((FlowDeviceTreeTable)table).getRowAt(rowIndex);
			// The column is found by its displayed name, so header text must match a
			// FlowTreeColumn.
			FlowTreeColumn aColumn = FlowTreeColumn.getColumn(table.getColumnName(columnIndex));

			// next, confirm that this table is using an ExpandableRow
			if( aRow instanceof DefaultExpandableRow ){

				/**
				 * device level row rendering
				 */
				if( aRow instanceof FlowDeviceRow ){

					FlowDeviceRow drow = (FlowDeviceRow) aRow;
					JLabel compLabel = (JLabel)c;
					compLabel.setToolTipText(drow.getTooltip(aColumn));

					switch( aColumn ){

					// tree column for Device names
					case DEVICEINTERFACE_COLUMN:
						// The device icon reflects whether the device's DTO is reported OK.
						ImageIcon imageIcon = drow.isDtoOk()
								? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png")
								: SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device_down.png");
								compLabel.setIcon(imageIcon);
								break;

								// other displayed columns
								default:
									// The renderer is reused for every cell, so an icon from a
									// previous cell must be cleared.
									compLabel.setIcon(null);
									break;
					}
				}

				/**
				 * (sub) interface level row rendering
				 */
				else if( aRow instanceof FlowInterfaceRow ){

					FlowInterfaceRow irow = (FlowInterfaceRow)aRow;
					JLabel compLabel = (JLabel)c;
					compLabel.setToolTipText(irow.getTooltip(aColumn));

					switch( aColumn ){

					case DEVICEINTERFACE_COLUMN:
						compLabel.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png"));
						break;

					default:
						compLabel.setIcon(null);
						break;
					}

				}

			}
		}

		// Rows of other tables or types keep the default rendering.
		return comp;
	}

}

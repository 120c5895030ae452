package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * TableRenderer for System Utilization table's Filter Color Matched column. Displays color from ResolvedColorMappingDefinition object as
 * colorized icon, with a text label for alternate label wrappers.
 */
public class FilterMatchColorCellRenderer implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * One label is reused for every cell. Each call clears it before its branch sets it.
	 */
	private JLabel label;

	public FilterMatchColorCellRenderer() {
		label = new JLabel();
		// Opaque so the label paints its own background.
		label.setOpaque(true);
		// Five pixels of padding on the left and right.
		label.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// An alternate label wrapper shows a colorized icon and its label as text.
		// A ResolvedColorMappingDefinition or a Color shows only a colorized icon.

		label.setIcon(null);
		label.setText(null);
		label.setToolTipText(null);

		if (value instanceof ResolvedColorMappingDefinitionAlternateLabelWrapper) {
			ResolvedColorMappingDefinitionAlternateLabelWrapper def = (ResolvedColorMappingDefinitionAlternateLabelWrapper) value;

			// The swatch image is loaded and tinted with the mapping color on every render call.
			final ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), def.getColor()));
			label.setIcon(colorIcon);

			label.setText(def.getLabel());
			label.setToolTipText(def.getLabel());
		}
		else if (value instanceof ResolvedColorMappingDefinition) {
			ResolvedColorMappingDefinition def = (ResolvedColorMappingDefinition) value;
			Color color = def.getColor();

			final ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), color));
			label.setIcon(colorIcon);
		}
		else if (value instanceof Color) {
			final ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), (Color) value));
			label.setIcon(colorIcon);
		}

		return label;
	}
}

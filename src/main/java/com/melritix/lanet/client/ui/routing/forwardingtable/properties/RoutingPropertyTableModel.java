/*
 * Table model over the panel's property list with cell styles turned on. For column 0 of any
 * per-protocol row it returns a style whose icon is a swatch image tinted with that protocol's
 * colour. Every other cell gets a new default CellStyle.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.properties;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.client.ui.util.IconUtils;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.util.List;

import javax.swing.ImageIcon;

/**
 * Custom model for displaying property name and their values
 */
public class RoutingPropertyTableModel extends PropertyTableModel<Property> implements StyleTableModel {

    public RoutingPropertyTableModel(List<Property> properties, String[] columns) {
        super(properties, columns);
    }

    /**
     * One instance shared by all protocol rows; each call replaces its icon, so a style returned
     * earlier then carries the latest row's icon.
     */
    private CellStyle cellStyle = new CellStyle();

		public Property getPropertyAt(int row) {
			return super.getPropertyAt(row);
		}

		@Override
    public CellStyle getCellStyleAt(int row, int column) {
        if (column == 0 && getPropertyAt(row) instanceof RoutesByProtocolProperty) {
            RoutesByProtocolProperty property = (RoutesByProtocolProperty)getPropertyAt(row);
            Color color = RoutingProtocol.getColorForEnum(property.getRoutingProtocol());
            // The swatch is loaded and tinted anew on every call, with nothing cached.
            ImageIcon colorIcon = new ImageIcon(IconUtils.colorize(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/swatch.png").getImage(), color));
            cellStyle.setIcon(colorIcon);
            return cellStyle;
        } else return new CellStyle();
    }

    @Override
    public boolean isCellStyleOn() {
        // Returning true makes the table ask getCellStyleAt for each cell.
        return true;
    }
}

/*
 * Sortable JideTable for the color-mapping summary that renders the wrapper cells with
 * FilterMatchColorCellRenderer and paints striped rows.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.jidesoft.grid.JideTable;
import com.melritix.lanet.netflow.filters.display.components.model.ResolvedColorMappingDefinitionAlternateLabelWrapper;

import java.awt.Color;
import java.awt.Component;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class NFSystemDashTable extends JideTable {

	private static final long serialVersionUID = 1L;

	public NFSystemDashTable(final TableModel tm) {
        super(tm);
        this.setShowHorizontalLines(false);
        this.setGridColor(Color.lightGray);
        this.setAutoCreateRowSorter(true);
        // The renderer is keyed by the class that the model reports for the color column.
        this.setDefaultRenderer(ResolvedColorMappingDefinitionAlternateLabelWrapper.class, new FilterMatchColorCellRenderer());

    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, colIndex);

        // Selected cells keep the selection color, unselected even view rows get a fixed color and
        // odd rows get the plain background.
        if (isCellSelected(rowIndex, colIndex)) {
            c.setBackground(getSelectionBackground());
        } else if (rowIndex % 2 == 0 && !isCellSelected(rowIndex, colIndex)) {
            c.setBackground(new Color(15658734));
        } else {
            c.setBackground(getBackground());
        }

        return c;
    }


}

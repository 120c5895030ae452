/*
 * Displays system flow rows from an NFSystemTableModel in a sortable JIDE table, installs
 * renderers by cell class, and re-fits column widths after each model change. prepareRenderer maps
 * the view row to a model row and asks the model for that row's flow and for the set of related
 * row indexes. It then picks a background in priority order: selection, exceeded threshold (with a
 * stronger color for the offending fields), related flow, then alternating stripes. IP address
 * cells take their own path: their renderer gets the threshold color before rendering, and
 * afterwards only the related-row color can be applied.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.TableUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.netflow.renderer.ByteCellRenderer2;
import com.melritix.lanet.client.ui.netflow.renderer.DscpCellRenderer2;
import com.melritix.lanet.client.ui.netflow.renderer.IpAddressCellRenderer4;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.ui.netflow.renderer.CountryCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.util.Set;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;

public class NFSystemTable extends JideTable {
    /**
     * Passes null for the services, so the IpAddressCellRenderer4 built in configureTable receives
     * null.
     */
    public NFSystemTable(final NFSystemTableModel systemNetflowTableModel,
            final NFSystemController systemController, final NetflowSystemTopologyController netflowSystemTopologyController) {
        super(systemNetflowTableModel);
        this.setShowHorizontalLines(false);
        this.setGridColor(Color.lightGray);
        this.setAutoCreateRowSorter(true);
        this.configureTable(systemNetflowTableModel, systemController, netflowSystemTopologyController, null);
    }

    public NFSystemTable(final NFSystemTableModel systemNetflowTableModel,
            final NFSystemController systemController, final NetflowSystemTopologyController netflowSystemTopologyController, ClientServices services) {
        super(systemNetflowTableModel);
        this.setShowHorizontalLines(false);
        this.setGridColor(Color.lightGray);
        this.setAutoCreateRowSorter(true);
        this.configureTable(systemNetflowTableModel, systemController, netflowSystemTopologyController, services);
    }

    private void configureTable(final NFSystemTableModel systemNetflowTableModel,
            final NFSystemController systemController, final NetflowSystemTopologyController netflowSystemTopologyController, ClientServices services) {
        // Override default renderers
        this.setDefaultRenderer(NFIpAddressBean.class, new IpAddressCellRenderer4(services));
        this.setDefaultRenderer(LiveActionCountry.class, new CountryCellRenderer());
        this.setDefaultRenderer(ResolvedColorMappingDefinition.class, new FilterMatchColorCellRenderer());
        this.setDefaultRenderer(Color.class, new FilterMatchColorCellRenderer());
        this.setDefaultRenderer(Long.class, new ByteCellRenderer2());
        // JTable.getColumn throws IllegalArgumentException when no column has this identifier, so
        // the model must expose a column named by the DSCP display name.
        this.getColumn(NFSystemField.DSCP.getDisplayName()).setCellRenderer(new DscpCellRenderer2());

        this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The new DefaultListSelectionModel replaces the one the mode was just set on; its default
        // mode is also multiple-interval, so the result is the same.
        this.setSelectionModel(new DefaultListSelectionModel());
        this.setColumnSelectionAllowed(false);
        this.setRowSelectionAllowed(true);
        TableUtils.autoResizeAllColumns(this, null, null, true, false, true);
    }

    @Override
    public void tableChanged(final TableModelEvent e) {
        super.tableChanged(e);
        // Runs after the superclass has applied the change, so widths are measured against the new
        // data.
        TableUtils.autoResizeAllColumns(this, null, null, true, false, true);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, final int rowIndex, final int colIndex) {
        // With the row sorter enabled, view row 0 may show model row 5. Model lookups use this
        // converted index, while selection and striping below use the view index.
        final int index = this.convertRowIndexToModel(rowIndex);

        final NFSystemTableModel model = (NFSystemTableModel) this.getModel();

        final boolean isSelectedRow = this.isCellSelected(rowIndex, colIndex);

        final Set<Integer> selectedFlowRelatedIndexes = model.getSelectedFlowRelatedIndexes();
        final boolean isRelatedFlowRow = selectedFlowRelatedIndexes.contains(index);

        boolean thresholdExceeded = false;

        final SystemFlow flow = model.getFlowAtRow(index);
        if (flow != null && flow.hasExceededThresholds()) {
            thresholdExceeded = flow.hasExceededThresholds();
        }

        // One renderer instance serves many cells, so the override is cleared to null on rows
        // without an exceeded threshold; otherwise the last threshold color would carry over to
        // unrelated rows.
        if (renderer instanceof IpAddressCellRenderer4) {
            IpAddressCellRenderer4 ipAddressRenderer = (IpAddressCellRenderer4) renderer;
            if (thresholdExceeded) {
                ipAddressRenderer.overrideDefaultBackgroundColor(NFColorConstants.THRESHOLD_EXCEEDED.getColor());
            } else {
                ipAddressRenderer.overrideDefaultBackgroundColor(null);
            }
        }

        final Component c = super.prepareRenderer(renderer, rowIndex, colIndex);
        // IP address cells return here, so the selection, per-field threshold and stripe branches
        // below never touch them.
        if (c instanceof IpAddressCellRenderer4) {
            if (isRelatedFlowRow && !isSelectedRow) {
                c.setBackground(NFColorConstants.SIMILAR_ROW.getColor());
            }
            return c;
        }

        // Selection wins over every other state, including exceeded thresholds.
        if (isSelectedRow) {
            c.setBackground(this.getSelectionBackground());
        } else if (thresholdExceeded) {
            final int convertedColIndex = this.convertColumnIndexToModel(colIndex);
            final InfoElementId fieldType = model.getInfoElementId(convertedColIndex);
            // flow cannot be null here, because thresholdExceeded is only set when flow is
            // non-null. Columns the model maps to no InfoElementId get the plain threshold color.
            if (fieldType != null && flow.getInfoElementsExceedingThresholds().contains(fieldType)) {
                // highlight the fields that exceeded their threshold
                c.setBackground(NFColorConstants.BLACKLIST.getColor());
                c.setForeground(this.getSelectionForeground());
            } else {
                c.setBackground(NFColorConstants.THRESHOLD_EXCEEDED.getColor());
                // The foreground is reset because renderer components are reused, and a previous
                // cell may have left the selection foreground set.
                c.setForeground(this.getForeground());
            }
        } else if (isRelatedFlowRow) {
            c.setBackground(NFColorConstants.SIMILAR_ROW.getColor());

        } else {
            // Stripes follow the view row, so they keep alternating after sorting. Even rows get a
            // fixed color and odd rows the table's own background.
            if (rowIndex % 2 == 0) {
                c.setBackground(new Color(0xEEEEEE));
            } else {
                c.setBackground(this.getBackground());
            }
        }
        return c;
    }
}

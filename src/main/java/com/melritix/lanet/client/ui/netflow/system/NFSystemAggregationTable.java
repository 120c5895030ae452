/*
 * Shows aggregated system flows from NFSystemTableModel in a sortable JideTable and sends every
 * row selection to the topology controller for highlighting. Renderers are registered by column
 * class for addresses, countries and filter-match colors. prepareRenderer paints stripes on rows
 * that are neither selected nor odd. Selected indices are view indices and are converted to model
 * rows before the flows are looked up, because the row sorter can reorder the rows.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.jidesoft.grid.JideTable;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.ui.netflow.renderer.CountryCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.UUID;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class NFSystemAggregationTable extends JideTable
{

    public NFSystemAggregationTable(final NFSystemTableModel systemNetflowTableModel,
                                    final NFSystemController systemController,
                                    final NetflowSystemTopologyController netflowSystemTopologyController )
    {
        // The model must be in place before configureTable runs, since the renderers and the
        // column model read from it.
        super(systemNetflowTableModel);
        this.setShowHorizontalLines(false);
        this.setGridColor(Color.lightGray);
        // With the auto-created sorter, view row order can differ from model order, which is why
        // the selection listener converts each index.
        this.setAutoCreateRowSorter(true);
        configureTable(systemNetflowTableModel,systemController,netflowSystemTopologyController);
    }

    private void configureTable(final NFSystemTableModel systemNetflowTableModel,
                                final NFSystemController systemController,
                                final NetflowSystemTopologyController netflowSystemTopologyController)
    {

        // These address properties feed the IPv4 address renderer.
        final IpAddressProperties ipAddressProperties = systemController.getIpAddressProperties();

        this.setDefaultRenderer(Ipv4Address.class, new Ipv4AddressCellRenderer(ipAddressProperties));
        this.setDefaultRenderer(LiveActionCountry.class,new CountryCellRenderer());
        this.setDefaultRenderer(ResolvedColorMappingDefinition.class, new FilterMatchColorCellRenderer());
        this.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // A new DefaultListSelectionModel starts in multiple-interval mode, so the mode set on the
        // previous line still applies after the swap; the listener below must be added after this
        // swap to be on the active model.
        this.setSelectionModel(new DefaultListSelectionModel());
        this.setColumnSelectionAllowed(false);
        this.setRowSelectionAllowed(true);
        this.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            // One list is reused across events and cleared at the start of each non-empty
            // selection.
            private  ArrayList<UUID> flowIds = new ArrayList<>();
            @Override
            public void valueChanged(ListSelectionEvent e) {
                if( e.getSource() instanceof ListSelectionModel ) {
                    ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                    // An empty selection returns early, so deselecting everything leaves the
                    // controller's selected flows and highlighting unchanged.
                    if (lsm.isSelectionEmpty()) { return; }

                    flowIds.clear();
                    int minIndex = lsm.getMinSelectionIndex();
                    int maxIndex = lsm.getMaxSelectionIndex();
                    // Every index between min and max is tested because multiple intervals can
                    // leave gaps, e.g. with view rows 2 and 5 selected it checks 2 through 5 and
                    // collects only 2 and 5.
                    for( int i=minIndex;i<=maxIndex;++i ) {
                        if( lsm.isSelectedIndex(i)) {
                            int modelRowIndex = convertRowIndexToModel(i);
                            SystemFlow systemFlow = systemNetflowTableModel.getFlowAtRow(modelRowIndex);
                            flowIds.add(systemFlow.getFlowId());
                        }
                    }
                    // The selection is stored first, then old highlighting is cleared before the
                    // new flows are highlighted, so only the current selection stays lit.
                    netflowSystemTopologyController.setSelectedFlows(flowIds);
                    netflowSystemTopologyController.getTopology().clearHighlighting();
                    netflowSystemTopologyController.highlightFlows(flowIds);

                }

            }
        });

        final TableColumnModel columnModel = getColumnModel();
        // Uses the enum ordinal as the column index, which relies on the model's columns following
        // NFSystemField declaration order, with the color column first.
        columnModel.getColumn(NFSystemField.FILTER_MATCH_COLOR.ordinal()).setPreferredWidth(20);
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int rowIndex, int colIndex) {
        Component c = super.prepareRenderer(renderer, rowIndex, colIndex);

        // Selected cells keep the selection color; unselected cells in even view rows (0, 2, 4…)
        // get a fixed color and the rest get the table background, which gives striped rows.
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

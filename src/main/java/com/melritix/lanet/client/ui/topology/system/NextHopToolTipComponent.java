/*
 * Builds a tooltip panel listing the next-hop route information carried by a topology link, one
 * expandable row per link info. The constructor flattens the link's results into a list, and a
 * one-column hierarchical table shows each entry's source description, in red when the data
 * handler reports the path's TTL exceeded. Expanding a row asks the component factory for a nested
 * two-column table of the path's hops, with the hovered entry's hop in bold. Every cell goes
 * through a renderer that wraps its value in HTML, which is what lets the font and bold tags in
 * the values render.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.HierarchicalTableModel;
import com.jidesoft.grid.JideTable;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.ui.topology.data.NextHopLinkData;
import com.melritix.lanet.commons.core.routing.forwardingtable.ForwardingTableEntry;
import com.melritix.lanet.commons.core.routing.nexthop.NextHopLinkInfo;
import com.melritix.lanet.commons.core.routing.nexthop.ResultsLink;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.ScrollPane;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class NextHopToolTipComponent extends JPanel {

    private final NextHopLinkData dataHandler;

    public NextHopToolTipComponent(NextHopLink link, NextHopLinkData dataHandler) {
        // Both arguments are checked before anything is built, so a null link or handler fails
        // here instead of inside the table code.
        ValidationUtils.checkNull(dataHandler, "dataHandler is null");
        ValidationUtils.checkNull(link, "link is null");

        // The handler must be assigned before constructToolTip runs, because the table built there
        // reads it through createRoutingInfo and the child component factory.
        this.dataHandler = dataHandler;

        constructToolTip(link);
    }

    private void constructToolTip(NextHopLink link) {
        // First gather all of the desired info entries and place them in a list
        List<NextHopLinkInfo> entries = new ArrayList<>();
        // Flattens every results link into one list of infos, preserving order, so each info
        // becomes one top-level table row.
        for (ResultsLink l : link.getResultsLinkList()) {
            List<NextHopLinkInfo> infoList = new ArrayList<>();

            // A device-merged link contributes the info of each of its unmerged links; any other
            // results link is cast to UnmergedResultsLink, so it must be one.
            if (l instanceof ResultsLink.DeviceMergedResultsLink) {
                for (ResultsLink.UnmergedResultsLink url : ((ResultsLink.DeviceMergedResultsLink) l).links) {
                    infoList.add(url.info);
                }
            } else {
                infoList.add(((ResultsLink.UnmergedResultsLink) l).info);
            }

            for (NextHopLinkInfo info : infoList) {
                entries.add(info);
            }
        }

        setLayout(new BorderLayout());
        // An AWT ScrollPane holds the table and is fixed at 425 by 150 pixels, so longer lists
        // scroll inside the tooltip.
        ScrollPane scroll = new ScrollPane();
        scroll.add(makeNextHopTable(entries));
        add(scroll, BorderLayout.CENTER);

        scroll.setPreferredSize(new Dimension(425, 150));
    }

    private JTable makeNextHopTable(List<NextHopLinkInfo> entries) {
        NextHopTableModel tableModel = new NextHopTableModel(entries);
        HierarchicalTable table = new HierarchicalTable(tableModel);

        // selections and editing are not allowed
        table.setRowSelectionAllowed(false);
        // Every kind of selection is turned off because the table is only for display.
        table.setColumnSelectionAllowed(false);
        table.setCellSelectionEnabled(false);

        // The factory supplies the nested hop table for an expanded row, and single expansion
        // keeps at most one row open at a time.
        table.setComponentFactory(new NextHopTableComponentFactory());
        table.setSingleExpansion(true);

        table.setRowAutoResizes(true);

        // The first row starts expanded so its hop detail shows without a click.
        table.expandRow(0);

        TableColumn col0 = table.getColumnModel().getColumn(0);
        col0.setCellRenderer(new NextHopTableCellRenderer());
        // The column's preferred width follows the table's own preferred width, and the renderer
        // later uses the actual column width for its HTML div.
        col0.setPreferredWidth(table.getPreferredSize().width);

        return table;
    }

    private String createRoutingInfo(NextHopLinkInfo info) {
        // The TTL state is looked up by the info's path index, so every entry on the same path
        // gets the same color.
        boolean exceededTtl = dataHandler.isExceededTtl(info.getPathIndex());
        StringBuilder string = new StringBuilder();
        // The font tag is only valid because the renderer puts the whole value inside an html
        // element.
        if (exceededTtl) {
            // TTL exceeded so make the text red
            string.append("<font color=#ff0000>");
        }
        string.append(info.getSourceDescription());
        if (exceededTtl) {
            // End red text
            string.append("</font>");
        }

        return string.toString();
    }

    private String generateRouteString(ForwardingTableEntry entry) {
        StringBuilder string = new StringBuilder();
        // Produces text such as "network via interface", using the next-hop interface when the
        // entry has one and the formatted next-hop address otherwise.
        string.append(entry.getNetwork().format()).append(" via ");
        if (entry.hasNextHopInterface()) {
            string.append(entry.getNextHopInterface());
        } else {
            string.append(entry.getNextHopAddress().format());
        }
        return string.toString();
    }

    // ----- Table Model ----- //

    private class NextHopTableModel extends AbstractTableModel implements HierarchicalTableModel {

        /**
         * The list passed in is held as is, so row indexes match the order built in
         * constructToolTip.
         */
        private final List<NextHopLinkInfo> entries;

        public NextHopTableModel(List<NextHopLinkInfo> entries) {
            this.entries = entries;
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getRowCount() {
            return entries.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // The visible cell text is the possibly red source description, while getChildValueAt
            // hands the raw info to the factory.
            return createRoutingInfo(entries.get(rowIndex));
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        @Override
        public Object getChildValueAt(int rowIndex) {
            return entries.get(rowIndex);
        }

        @Override
        public boolean hasChild(int rowIndex) {
            // Every row reports a child and can expand, so each entry can open its hop table.
            return true;
        }

        @Override
        public boolean isExpandable(int rowIndex) {
            return true;
        }

        @Override
        public boolean isHierarchical(int rowIndex) {
            return true;
        }
    }

    // ----- Hierarchal Table Component Factory ----- //

    private class NextHopTableComponentFactory implements HierarchicalTableComponentFactory {

        @Override
        public Component createChildComponent(HierarchicalTable hierarchicalTable, Object value, int row) {
            // The value is the raw info returned by getChildValueAt for the expanded row.
            final NextHopLinkInfo info = (NextHopLinkInfo) value;
            // Generate routing table alternative descriptions. i.e. Unmerged entries
            final List<Pair<NextHopLinkInfo, String>> pathDescrList = new ArrayList<>();
            // Lists every unmerged info on the same path, dropping hop count 0, and labels each
            // with a route string built from its first forwarding entry.
            for (final NextHopLinkInfo linkInfo : dataHandler.getUnmergedLinkInfoForPath(info.getPathIndex())) {
                if (linkInfo.getHopCount() == 0) {
                    continue;
                }
                pathDescrList.add(new ImmutablePair<>(linkInfo, generateRouteString(linkInfo.getRouteEntryList().get(0))));
            }

            TableModel tableModel = new AbstractTableModel() {

                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public int getRowCount() {
                    return pathDescrList.size();
                }

                @Override
                public Class<?> getColumnClass(int columnIndex) {
                    return String.class;
                }

                @Override
                public Object getValueAt(int rowIndex, int columnIndex) {
                    final Pair<NextHopLinkInfo, String> entry = pathDescrList.get(rowIndex);
                    // A row matches when it has the same path index and hop count as the expanded
                    // info. An expanded info with hop count 0 matches the hop-1 row instead, since
                    // hop-0 rows were dropped; for example, an info on path 2 with hop 0 bolds the
                    // path-2 hop-1 row.
                    boolean matchingEntry = info.getPathIndex() == entry.getFirst().getPathIndex() && (info.getHopCount() == entry.getFirst().getHopCount() || (info.getHopCount() == 0 && entry.getFirst().getHopCount() == 1));
                    switch(columnIndex) {
                        case 0: {
                            if (matchingEntry){
                                // The "Hop" number is the row position plus one, not the entry's
                                // stored hop count.
                                return "<b>" + "Hop " + (rowIndex + 1) + "</b>";
                            }

                            return "Hop " + (rowIndex + 1);
                        }
                        case 1: {
                            if (matchingEntry){
                                return "<b>" + entry.getSecond() + "</b>";
                            }

                            return entry.getSecond();
                        }

                    }
                    return null;
                }
            };

            JideTable table = new JideTable(tableModel);

            table.setRowSelectionAllowed(false);
            table.setColumnSelectionAllowed(false);

            table.setRowAutoResizes(true);

            TableColumn col0 = table.getColumnModel().getColumn(0);
            col0.setCellRenderer(new NextHopTableCellRenderer());
            col0.setMinWidth(70);
            col0.setPreferredWidth(70);
            col0.setMaxWidth(0);

            TableColumn col1 = table.getColumnModel().getColumn(1);
            col1.setCellRenderer(new NextHopTableCellRenderer());

            // The nested table is wrapped in a HierarchicalPanel before being returned as the
            // expanded row's child component.
            HierarchicalPanel panel = new HierarchicalPanel();
            panel.add(table);
            return panel;
        }

        @Override
        public void destroyChildComponent(HierarchicalTable hierarchicalTable, Component component, int row) {
        }

    }

    /**
     * Renders each cell as an opaque left-aligned label whose text is an HTML div sized to the
     * column width, so long descriptions wrap.
     */
    class NextHopTableCellRenderer extends JLabel implements TableCellRenderer {

        public NextHopTableCellRenderer() {
            super();
            setOpaque(true);
            setHorizontalAlignment(SwingConstants.LEFT);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setBackground(UIManager.getColor("Table.selectionBackground"));
            } else {
                setBackground(table.getBackground());
            }

            // Focus colors apply only to editable cells, and both models here report no cell as
            // editable.
            if (hasFocus && table.isCellEditable(row, column)) {
                setForeground(UIManager.getColor("Table.focusCellForeground"));
                setBackground(UIManager.getColor("Table.focusCellBackground"));
            }

            setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

            int width = table.getColumnModel().getColumn(column).getWidth();
            if (column == 0) {
                // Column 0 loses 16 pixels from its div width; for example, a 200-pixel column
                // gives a div WIDTH of 184.
                width -= 16;
            }
            setText(String.format("<html><div WIDTH=%d>%s</div><html>", width, value));

            return this;
        }
    }
}

/*
 * Shows a table of the nodes known to a NodeManager, with their name, location and state, and
 * keeps it current while the dialog is open. The dialog registers itself as a NodeManager
 * listener. Every node manager event re-reads all node infos, sorts them and hands them to
 * NodeTableModel, which updates, appends or deletes rows by NodeId rather than rebuilding the
 * table. ColoredCellRenderer asks that model for each row's background colour. NodeTableColumns
 * maps column indexes to headers and cell values.
 */
package com.melritix.lanet.client.ui.status;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class NodeStatusDialog extends JDialog implements NodeManagerListener {

    private final NodeManager nodeManager;

    private JTable nodeTable;
    private NodeTableModel nodeTableModel;

    public NodeStatusDialog(Window parent, NodeManager nodeManager) {
        super(parent);
        setTitle("Node Status");
        setName("NodeStatusDialog");
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_16x16.png").getImage());
        setSize(400, 213);        
        this.nodeManager = nodeManager;
        // The content panel must exist before the listener is added below. A node manager event
        // calls updateSortedNodes, which needs nodeTableModel to be set.
        setContentPane(createContentPanel());
        this.nodeManager.addNodeManagerListener(this);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // This is the only place the dialog deregisters, so updates stop once the user
                // closes the window.
                NodeStatusDialog.this.nodeManager.removeNodeManagerListener(NodeStatusDialog.this);
            }
        });
    }

    private JPanel createContentPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());

        nodeTableModel = new NodeTableModel();
        nodeTable = new JTable(nodeTableModel);
        nodeTable.setShowGrid(false);
        nodeTable.setFillsViewportHeight(true);
        // Registered for Object.class so that every column uses the state-colouring renderer. This
        // works because AbstractTableModel reports Object as each column's class by default.
        nodeTable.setDefaultRenderer(Object.class, new ColoredCellRenderer());

        nodeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        nodeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent event) {
                if (event.getSource() instanceof ListSelectionModel) {

                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(nodeTable);
        panel.add(BorderLayout.CENTER, scrollPane);

        // Fills the table once at build time; later refreshes come from nodeManagerEvent.
        updateSortedNodes();

        return panel;
    }

    private void updateSortedNodes() {
        // Copied into a new list so that the sort and the insert below do not touch the manager's
        // collection.
        List<NodeInfo> nodeInfos = new ArrayList<>(nodeManager.getNodeInfos());
        final NodeId localNodeId = nodeManager.getLocalNodeId();

        // Orders null before non-null, and non-local nodes before local ones. Nodes of equal
        // locality compare as 0, and because Collections.sort is stable they keep the order
        // getNodeInfos returned.
        Collections.sort(nodeInfos, new Comparator<NodeInfo>() {
            @Override
            public int compare(NodeInfo o1, NodeInfo o2) {
                if (Objects.equals(o1, o2)) {
                    return 0;
                }

                if (o1 != null && o2 == null) {
                    return 1;
                } else if (o1 == null && o2 != null) {
                    return -1;
                }

                if (o1.isLocal() == o2.isLocal()) {
                    return 0;
                } else if (o1.isLocal() && !o2.isLocal()) {
                    return 1;
                } else if (!o1.isLocal() && o2.isLocal()) {
                    return -1;
                } else {
                    return o1.getName().compareTo(o2.getName());
                }
            }
        });

        // Finds the first position whose NodeId matches the local node id.
        int localNodeIndex = -1;
        for (int i = 0; i < nodeInfos.size(); i++) {
            NodeInfo nodeInfo = nodeInfos.get(i);
            if (nodeInfo.getNodeId().equals(localNodeId)) {
                localNodeIndex = i;
                break;
            }
        }
        // Puts the local node at the front, so the list holds it twice. On the first fill of an
        // empty table this makes it row 0. The later duplicate only replaces that same row,
        // because updateNodes matches rows by NodeId.
        nodeInfos.add(0, nodeInfos.get(localNodeIndex));

        nodeTableModel.updateNodes(nodeInfos);
    }

    /**
     * Table model holding one row per NodeId, in the order rows were first added. updateNodes
     * fires the table events; clear empties the list without firing any.
     */
    private static class NodeTableModel extends AbstractTableModel {

        private final List<NodeInfo> nodes = new ArrayList<>();

        /**
         * Linear scan by NodeId. It returns -1 when the id is absent, which updateNodes uses to
         * choose between replacing a row and appending one.
         */
        private int getIndex(NodeId nodeId) {
            if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }

            for (int i = 0; i < nodes.size(); i++) {
                if (nodes.get(i).getNodeId().equals(nodeId)) {
                    return i;
                }
            }

            return -1;
        }

        public void clear() {
            nodes.clear();
        }

        public void updateNodes(List<NodeInfo> currentNodes) {
            if (currentNodes == null) {
                throw new IllegalArgumentException("currentNodes is null");
            }

            // Collects every id in the new list so that the second pass can drop rows no longer
            // reported.
            Set<NodeId> currentNodeIds = new HashSet<>();

            for (NodeInfo node : currentNodes) {
                currentNodeIds.add(node.getNodeId());
                int index = getIndex(node.getNodeId());
                // Existing rows are replaced in place so their index stays stable; unknown ids are
                // appended at the end.
                if (index >= 0) {
                    nodes.set(index, node);
                    this.fireTableRowsUpdated(index, index);
                } else {
                    index = nodes.size();
                    nodes.add(index, node);
                    this.fireTableRowsInserted(index, index);
                }
            }

            // Walks backwards so that removing row i does not shift rows not yet checked. Example:
            // rows [A, B, C] updated with [C, D] become [A, B, C, D] after the first loop. B and A
            // are then removed at i = 1 and i = 0, leaving [C, D].
            for (int i = nodes.size() - 1; i >= 0; i--) {
                NodeInfo node = nodes.get(i);
                if (!currentNodeIds.contains(node.getNodeId())) {
                    nodes.remove(i);
                    this.fireTableRowsDeleted(i, i);
                }
            }
        }

        public NodeId getNodeId(int row) {
            return nodes.get(row).getNodeId();
        }

        public NodeInfo getNodeInfo(int row) {
            return nodes.get(row);
        }

        public NodeState getNodeState(int row) {
            return nodes.get(row).getState();
        }

        /**
         * Each state group gets a light tint, or a darker tint of the same hue when the row is
         * selected; any other state is white.
         */
        private Color getRowColour(int row, boolean isSelected) {
            NodeState state = getNodeState(row);

            switch (state) {
                case STARTING:
                case STOPPING:
                    return !isSelected ? new Color(255, 255, 200) : new Color(150, 150, 100);
                case FAILED:
                case STOPPED:
                    return !isSelected ? new Color(255, 200, 200) : new Color(150, 100, 100);
                case STARTED:
                    return !isSelected ? new Color(200, 255, 200) : new Color(100, 150, 100);
                default:
                    return Color.WHITE;
            }
        }

        @Override
        public int getRowCount() {
            return nodes.size();
        }

        @Override
        public int getColumnCount() {
            // The column count follows the enum, so adding a constant adds a column; getValueAt
            // then needs a matching case or that column shows null.
            return NodeTableColumns.values().length;
        }

        @Override
        public String getColumnName(int columnIndex) {
            NodeTableColumns column = NodeTableColumns.getNodeTableColumn(columnIndex);

            return column.getColumnName();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            NodeInfo nodeInfo = nodes.get(rowIndex);
            NodeTableColumns column = NodeTableColumns.getNodeTableColumn(columnIndex);

            switch (column) {
                case NODE_NAME:
                    return nodeInfo.getName();
                case LOCATION:
                    return getNodeLocation(nodeInfo);
                case STATUS:
                    return nodeInfo.getStateDisplayName();
                default:
                    return null;
            }
        }

        private String getNodeLocation(NodeInfo nodeInfo) {
            // Local nodes show "Local". Remote nodes show their formatted address, or an empty
            // string when no address is known.
            return nodeInfo.isLocal() ? "Local" : (nodeInfo.getNodeAddress() != null) ? nodeInfo.getNodeAddress().format() : "";
        }
    }

    private static class ColoredCellRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The cast requires this renderer to be used only on tables backed by NodeTableModel.
            NodeTableModel model = (NodeTableModel) table.getModel();
            Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Set after the call to super so that the state colour replaces the default
            // background, including the selection highlight.
            c.setBackground(model.getRowColour(row, isSelected));

            return c;
        }
    }

    private static enum NodeTableColumns {
        NODE_NAME("Node Name"),
        LOCATION("Location"),
        STATUS("Status");

        private final String columnName;

        private NodeTableColumns(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return this.columnName;
        }

        /**
         * Matches by ordinal, so column indexes follow declaration order: 0 is NODE_NAME, 1 is
         * LOCATION and 2 is STATUS. Any other index throws IllegalArgumentException.
         */
        public static NodeTableColumns getNodeTableColumn(int columnIndex) {
            for (NodeTableColumns nodeTableColumn : NodeTableColumns.values()) {
                if (nodeTableColumn.ordinal() == columnIndex) {
                    return nodeTableColumn;
                }
            }

            throw new IllegalArgumentException("Invalid column index: " + columnIndex);
        }
    }

    @Override
    public void nodeManagerEvent(NodeManagerEvent event) {
        // Every event triggers a full re-read and re-sort rather than applying the event's own
        // change.
        updateSortedNodes();
    }

}

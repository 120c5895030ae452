/*
 * Shows the server's nodes in a table that is refreshed from the NodeManager once a second while
 * the panel is activated. It also offers buttons and right-click actions to export connection
 * data, add, remove and re-address nodes, and to fetch logs from them. setActivated starts or
 * stops a task on the shared scheduler; the task reads node infos off the event thread and hands
 * them to the event thread. There NodeTableModel merges them into its rows and the button states
 * are recomputed. The popup and button handlers find their node by table row index. All three
 * buttons start disabled until setActivated(true).
 */
package com.melritix.lanet.server.management.ui.nodes;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.license.LicensePropertiesSet;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;
import com.melritix.lanet.server.management.nodeini.ExportNodeConnDialog;
import com.melritix.lanet.server.management.service.ManagementServices;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodePanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The gap between the end of one refresh and the start of the next, because the task is
     * scheduled with a fixed delay rather than a fixed rate.
     */
    private static final long REFRESH_INTERVAL_MILLIS = 1000;

    /**
     * Two minutes, 2 * 60 * 1000 = 120000 ms; here it is used only to word the confirm dialog
     * before a remote log export.
     */
    private static final long REMOTE_LOG_RETRIEVAL_TIMEOUT = 2 * 60 * 1000;

    /**
     * Shared executor from ThreadManagement; this panel only adds and cancels its own refresh task
     * on it.
     */
    private final ScheduledExecutorService scheduler;

    // External dependencies
    private final ManagementServices services;
    private final NodeManager nodeManager;
    private final RemotingCertServerManager certManager;

    // UI instance dependencies
    private final Window parent;
    private final LicensePropertiesSet licensePropertiesSet;

    // UI components
    private JTable nodeTable;
    private NodeTableModel nodeTableModel;

    private JButton addRemoteButton;
    private JButton exportButton;
    private JButton removeButton;

    /**
     * Non-null exactly while a refresh is scheduled, so repeated setActivated(true) calls do not
     * schedule a second task.
     */
    private ScheduledFuture<?> refreshTask;

    /**
     * Read on the event thread by every refresh callback, so node lists arriving after
     * deactivation are dropped instead of refilling the cleared table.
     */
    private boolean activated;

    /**
     * The table panel is built before the buttons even though its selection listener calls
     * updateEnabledState, which needs the buttons; no selection can happen before the constructor
     * returns.
     */
    public NodePanel(ManagementServices services, Window parent, LicensePropertiesSet licensePropertiesSet) {
        super(new BorderLayout());
        this.scheduler = ThreadManagement.getSharedScheduledExecutorService();

        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        this.services = services;
        this.nodeManager = services.getNodeManager();
        this.certManager = services.getRemotingCertServerManager();
        this.parent = parent;
        this.licensePropertiesSet = licensePropertiesSet;
        add(BorderLayout.CENTER, createTablePanel());
        add(BorderLayout.SOUTH, createButtonPanel());
    }

    public void setActivated(boolean activated) {
        this.activated = activated;

        // Only add and export follow the activation flag here; remove and export are otherwise
        // driven by the table selection in updateEnabledState.
        addRemoteButton.setEnabled(activated);
        exportButton.setEnabled(activated);

        if (activated) {
            // add refresh task
            if (refreshTask == null) {
                // the refresh task gets the node info in the thread and then updates the UI in the AWT thread
                refreshTask = scheduler.scheduleWithFixedDelay(new Runnable() {

                    @Override
                    public void run() {
                        // Errors are logged and swallowed, because an exception escaping a
                        // scheduleWithFixedDelay task would suppress all its later runs.
                        try {
                            // getting node info is in the thread.  then the code will run in the AWT thread.
                            final List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();
                            // The table model and buttons are touched only on the event dispatch
                            // thread, while the possibly slow getNodeInfos call stays on the
                            // scheduler thread.
                            SwingUtilities.invokeLater(new Runnable() {

                                @Override
                                public void run() {
                                    if (NodePanel.this.activated) {
                                        nodeTableModel.updateNodes(nodeInfos);
                                        updateEnabledState();
                                    }
                                }

                            });
                        } catch (Exception e) {
                            LOGGER.error("failed to get node info", e);
                        }
                    }

                }, 0, REFRESH_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            }
        } else {
            nodeTableModel.clear();

            if (refreshTask != null) {
                // cancel(false) lets a run already in progress finish; its queued UI update then
                // does nothing because activated is already false.
                refreshTask.cancel(false);
                refreshTask = null;
            }
        }
    }

    private JComponent createTablePanel() {
        nodeTableModel = new NodeTableModel();
        nodeTable = new JTable(nodeTableModel);
        nodeTable.setShowGrid(false);
        nodeTable.setFillsViewportHeight(true);
        // Single selection, so getSelectedRow alone tells the buttons which node to act on.
        nodeTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The column is looked up by its enum ordinal, which is also its model index.
        nodeTable.getColumnModel().getColumn(NodeTableColumns.NODE_ID.ordinal()).setCellRenderer(Renderers.getLabeledTableCellRenderer());
        nodeTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            @Override
            public void valueChanged(ListSelectionEvent event) {
                if (event.getSource() instanceof ListSelectionModel) {
                    updateEnabledState();
                }
            }

        });

        nodeTable.addMouseListener(new MouseAdapter() {

            // Both press and release are checked because platforms differ in which of the two
            // reports isPopupTrigger as true.
            @Override
            public void mouseReleased(MouseEvent e) {
                handlePopup(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                handlePopup(e);
            }

            private void handlePopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    final int rowAtPoint = nodeTable.rowAtPoint(e.getPoint());
                    // rowAtPoint returns -1 below the last row, so clicks on empty table space
                    // open no menu.
                    if (rowAtPoint >= 0 && rowAtPoint < nodeTableModel.getRowCount()) {
                        final int colAtPoint = nodeTable.columnAtPoint(e.getPoint());
                        final NodeTableColumns column = NodeTableColumns.getNodeTableColumn(colAtPoint);
                        final JPopupMenu popup = new JPopupMenu();
                        // Address editing is offered only in the Location column and only for
                        // remote nodes.
                        if (NodeTableColumns.LOCATION == column && !nodeTableModel.getNodeInfo(rowAtPoint).isLocal()) {
                            // right-click and edit address for node
                            final JMenuItem menu = new JMenuItem("Edit Address");
                            menu.addActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Verify the ip is valid and the node is remote
                                    String result = null;
                                    // Re-prompts until the text passes
                                    // Ipv4Address.checkIsFormatted; each new prompt is pre-filled
                                    // from the cell value again, not from the rejected input.
                                    do {
                                        // Launch an input dialog and prompt the user with an IPv4-formatted value
                                        // They need to fix that value if it is not IPv4 formatted
                                        result = JOptionPane.showInputDialog(NodePanel.this, "Edit Address", "" + nodeTable.getValueAt(rowAtPoint, colAtPoint));
                                        // Cancel returns null, and blank input is treated the same
                                        // way, leaving the address unchanged.
                                        if (result == null || result.trim().isEmpty()) {
                                            return;
                                        }
                                    } while (!Ipv4Address.checkIsFormatted(result));

                                    Ipv4Address newAddress = new Ipv4Address(result);

                                    //Now get the nodeId from the nodeTableModel using the rowAtPoint
                                    NodeId nodeId = nodeTableModel.getNodeId(rowAtPoint);

                                    // The table itself is not edited; it shows whatever the next
                                    // refresh returns.
                                    nodeManager.setNodeAddress(nodeId, newAddress);
                                }
                            });
                            popup.add(menu);
                        } else if (NodeTableColumns.STATUS == column
                                && !nodeTableModel.getNodeInfo(rowAtPoint).isLocal()) {
                            NodeState nodeState = nodeTableModel.getNodeState(rowAtPoint);
                            // Log export is offered only for remote nodes whose state is STARTED;
                            // other status cells add no item.
                            if (NodeState.STARTED == nodeState) {
                                // fetch logs from   remote node
                                NodeInfo nodeInfo = nodeTableModel.getNodeInfo(rowAtPoint);
                                // Name and id are copied into finals when the popup opens, so the
                                // action targets this node even if the rows change before the item
                                // is clicked.
                                final String nodeName = nodeInfo.getName();
                                final NodeId nodeId = nodeInfo.getNodeId();
                                final JMenuItem menu = new JMenuItem(String.format("Export Logs [%s]", nodeName));
                                menu.addActionListener(new ActionListener() {

                                    @Override
                                    public void actionPerformed(ActionEvent e) {
                                        String defaultFileName = LogZipupExporterTask.getDefaultName
                                                (nodeName, services.getAppVersionManager(),
                                                 LogZipupExporterTask.LogsSelector.NODE);
                                        final File file = LogZipupExporterTask.promptSaveFileChooser(parent,
                                                                                                     defaultFileName);
                                        // A null file means the save chooser was dismissed, and
                                        // nothing further happens.
                                        if (file != null) {
                                            TimeIntervalFormat formatter = new TimeIntervalFormat();
                                            String message = "Save node's log files to:\n" + file.getAbsolutePath()
                                                    + "\n\n" + "Retrieving the logs from '" + nodeName + "' may take some time."
                                                    + "\n" + "If not completed, the process will cancel after "
                                                    + formatter.format(new Long(REMOTE_LOG_RETRIEVAL_TIMEOUT)) + ".  Would you like to continue?";

                                            int option = JOptionPane.showConfirmDialog(NodePanel.this, message,
                                                                                       "Warning: Long-Running Process", JOptionPane.YES_NO_CANCEL_OPTION);

                                            // Only Yes continues; No, Cancel and closing the
                                            // dialog all stop here.
                                            if (JOptionPane.YES_OPTION == option) {
                                                Runnable runnable = new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Start time for the elapsed-milliseconds figure in
                                                        // the success log line.
                                                        final long perfStart = System.currentTimeMillis();
                                                        try {
                                                            // For Troubleshooting
                                                            LOGGER.info(
                                                                    "[REMOTE_CONSOLIDATE_LOGS] [START] Attempting to get logs from node: " + nodeName);
                                                            // The target node, the destination file and this
                                                            // application's version string are passed to the
                                                            // management-to-server data service.
                                                            services.getManagementToServerDataService().retrieveLogFileFrom(
                                                                    nodeId, file,
                                                                    services.getAppVersionManager().getVersionString());
                                                            final long perfEnd = System.currentTimeMillis();
                                                            // For Troubleshooting
                                                            LOGGER.info("[REMOTE_CONSOLIDATE_LOGS] [DONE] Received logs from node after " + (perfEnd - perfStart) + " (ms): " + nodeName);

                                                            final String message = "Successfully saved the logs from " + nodeName + " to\n" + file.getAbsolutePath();
                                                            JOptionPane.showMessageDialog(
                                                                    NodePanel.this, message, "Success",
                                                                    JOptionPane.INFORMATION_MESSAGE);
                                                        }
                                                        catch (Exception exc) {
                                                            // Any failure ends in an error dialog that shows the
                                                            // exception message; this path writes nothing to the
                                                            // log.
                                                            final String err = "Unable to remotely retrieve the logs from " + nodeName + ".\nError Message:\n" + exc.getMessage();
                                                            JOptionPane.showMessageDialog(
                                                                    NodePanel.this, err, "Unable to Retrieve Logs",
                                                                    JOptionPane.ERROR_MESSAGE);
                                                        }
                                                    }
                                                };

                                                // The retrieval runnable is handed to
                                                // UiUtils.runWithProgressWindow with a message
                                                // naming the node.
                                                UiUtils.runWithProgressWindow(
                                                        runnable, parent,
                                                        "Retrieving logs from '" + nodeName + "'...");
                                            }
                                        }
                                    }

                                });

                                popup.add(menu);
                            }
                        }
                        popup.show(nodeTable, e.getX(), e.getY());
                    }
                }
            }

        });

        JScrollPane scrollPane = new JScrollPane(nodeTable);
        return scrollPane;
    }

    private void updateEnabledState() {
        int selectedRow = nodeTable.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected; only an index within the current
        // rows enables remove and export. This also runs after every refresh.
        boolean selected = (0 <= selectedRow && selectedRow < nodeTableModel.getRowCount());
        removeButton.setEnabled(selected);
        exportButton.setEnabled(selected);
    }

    private JComponent createButtonPanel() {
        exportButton = new JButton(new ActionBean().setName("Export...").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedRow = nodeTable.getSelectedRow();
                if (selectedRow >= 0 && selectedRow < nodeTableModel.getRowCount()) {
                    final NodeId nodeId = nodeTableModel.getNodeId(selectedRow);
                    // The node info is fetched from the manager by id rather than taken from the
                    // table row.
                    final NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
                    // The local node's connection data is never exported; an error dialog is shown
                    // instead.
                    if (nodeManager.getLocalNodeId().equals(nodeId)) {
                        JOptionPane.showMessageDialog(NodePanel.this, "You are not allowed to export the Local node connection information.", "Cannot Export Local Node Connection File", JOptionPane.ERROR_MESSAGE);
                    }
                    else {
                        // The export dialog is opened through ThreadManagement.performInThread
                        // rather than inline in this listener.
                        ThreadManagement.performInThread(new Runnable() {

                        @Override
                        public void run() {
                                    ExportNodeConnDialog.showExportNodeConnDialog(services, nodeInfo);

                                }

                        });
                    }
                }
            }
        }));
        addRemoteButton = new JButton(new ActionBean().setName("Add Node").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                ExportNodeConnDialog.showCreateNodeDialog(services);
            }

        }));
        removeButton = new JButton(new ActionBean().setName("Remove Node").setActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                int selectedRow = nodeTable.getSelectedRow();
                if (selectedRow >= 0 && selectedRow < nodeTableModel.getRowCount()) {
                    final NodeId nodeIdToRemove = nodeTableModel.getNodeId(selectedRow);
                    final NodeInfo nodeInfoToRemove = nodeManager.getNodeInfo(nodeIdToRemove);
                    // The local-node check, both confirmations and the removal itself all happen
                    // in RemoveNodeHandler.
                    RemoveNodeHandler.handleRemoveNodeWarnings(nodeIdToRemove, nodeInfoToRemove, parent, nodeManager, certManager);
                }
            }

        }));

        // By default the add, remove, export buttons are disabled because it is not activated.
        addRemoteButton.setEnabled(false);
        removeButton.setEnabled(false);
        exportButton.setEnabled(false);

        // Right-aligned, in the order Export, Add Node, Remove Node.
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(exportButton);
        panel.add(addRemoteButton);
        panel.add(removeButton);
        return panel;
    }

    /**
     * Keeps rows in the order nodes first appeared; later refreshes replace rows in place rather
     * than re-sorting them.
     */
    private static class NodeTableModel extends AbstractTableModel {

        private final List<NodeInfo> nodes = new ArrayList<NodeInfo>();

        /**
         * Linear search by node id that returns -1 when the id is absent; a null id is rejected
         * with IllegalArgumentException.
         */
        private int getIndex(NodeId nodeId) {
            if (nodeId == null) {
                throw new IllegalArgumentException("nodeId is null");
            }

            for (int i = 0; i < nodes.size(); ++i) {
                if (nodes.get(i).getNodeId().equals(nodeId)) {
                    return i;
                }
            }
            return -1;
        }

        public void clear() {
            nodes.clear();
        }

        /**
         * Merges a full snapshot into the rows, firing one event per changed row. Example: rows
         * [A,B,C] and snapshot [C,D] give C replaced at index 2, D appended at 3, then the reverse
         * pass removes B at 1 and A at 0, leaving [C,D].
         */
        public void updateNodes(List<NodeInfo> currentNodes) {
            if (currentNodes == null) {
                throw new IllegalArgumentException("currentNodes is null");
            }

            Set<NodeId> currentNodeIds = new HashSet<NodeId>();

            // If an id appears twice in the snapshot, both entries land on the same row and the
            // later one wins.
            for (NodeInfo node : currentNodes) {
                currentNodeIds.add(node.getNodeId());

                int index = getIndex(node.getNodeId());
                if (index >= 0) {
                    // the node already exists.  update it.
                    nodes.set(index, node);
                    fireTableRowsUpdated(index, index);
                } else {
                    // it's a new node.  insert it.
                    index = nodes.size();
                    nodes.add(index, node);
                    fireTableRowsInserted(index, index);
                }
            }

            // remove what should be deleted
            for (int i = nodes.size() - 1; i >= 0; --i) {
                // Walking backwards means each removal shifts only rows already checked, so every
                // fired index matches the row's position at the moment it is removed.
                NodeInfo node = nodes.get(i);
                if (!currentNodeIds.contains(node.getNodeId())) {
                    nodes.remove(i);
                    fireTableRowsDeleted(i, i);
                }
            }
        }

        /**
         * The row accessors pass the index straight to the list, so an index outside the current
         * rows throws IndexOutOfBoundsException.
         */
        public NodeId getNodeId(int row) {
            return nodes.get(row).getNodeId();
        }

        public NodeInfo getNodeInfo(int row) {
            return nodes.get(row);
        }

        public NodeState getNodeState(int row) {
            return nodes.get(row).getState();
        }

        @Override
        public int getRowCount() {
            return nodes.size();
        }

        @Override
        public int getColumnCount() {
            // The column count follows the enum, so a new constant adds a column, and getValueAt
            // must handle it or its cells fall to the default of null.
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
                case NODE_ID:
                    // The id column shows the UUID, drawn with the labeled renderer set in
                    // createTablePanel.
                    return nodeInfo.getNodeId().getUuid();
                case LOCATION:
                    return getNodeLocation(nodeInfo);
                case STATUS:
                    return nodeInfo.getStateDisplayName();
                default:
                    return null;
            }
        }

        private String getNodeLocation(NodeInfo nodeInfo) {
            // Local nodes read Local; remote nodes show their formatted address, or an empty
            // string when the address is null.
            return nodeInfo.isLocal() ? "Local" : (nodeInfo.getNodeAddress() != null) ? nodeInfo.getNodeAddress().format() : "";
        }
    }

    /**
     * Declaration order is the model column order, because columns are matched to indexes by
     * ordinal.
     */
    private static enum NodeTableColumns {
        NODE_NAME("Node Name"),
        NODE_ID("Node ID"),
        LOCATION("Location"),
        STATUS("Status");

        private final String columnName;

        private NodeTableColumns(String columnName) {
            this.columnName = columnName;
        }

        public String getColumnName() {
            return columnName;
        }

        /**
         * Maps a model column index to its constant by scanning ordinals; any index outside 0 to 3
         * throws IllegalArgumentException.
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
}

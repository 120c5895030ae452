/*
 * Builds and maintains a JIDE tree table of QoS legend rows for one device interface and chart
 * type, with a name column and four numeric statistic columns. The constructor and updateLegends
 * turn a flat list of legends into a tree by path. createLegendRows picks top-level legends by
 * path length, and findChildLegends recursively attaches every legend whose path, minus its last
 * three elements, equals a parent's path. A listener registered on the hierarchy monitor model
 * refreshes drop flags on the rows held in legendRows when interface or service policy events
 * arrive, then re-installs the rows, expands them and repaints. dispose unregisters that listener.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.remote.dto.qos.QosChartType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QosLegendTreeTableModel extends TreeTableModel<QosLegendRow> {

    /**
     * Supplies the initial selection state of each leaf row as rows are built; it is assigned only
     * in the constructor.
     */
    private QosLegendSelectionModel<QosLegend> selectionModel;
    /**
     * Top-level rows that the monitor listener refreshes; it stays empty until updateLegends
     * stores a copy of its rows, so listener events before that are ignored.
     */
    private List<QosLegendRow> legendRows = new ArrayList<>();

    private final HierarchyMonitorModel hierarchyMonitorModel;
    private final DeviceSerial deviceSerial;
    private final String interfaceName;
    private final CustomMonitorModelAdapter monitorModelListener;
    private final QosChartType chartType;
    /**
     * Name prefix of rows whose drop flag comes from the interface's own input or output drop
     * state.
     */
    private static final String INTERFACE_DROPS = "Interface Drops";
    /**
     * When true, top-level rows and the children of each row are sorted into reverse natural order
     * of QosLegendRow.
     */
    private boolean reportSorting = false;

    /**
     * Path size of a top-level row whose path contains the Tunnel Destination IP marker.
     */
    public static final int PATH_LENGTH_WITH_TUNNEL_DST = 9;
    /**
     * Path size of any other top-level row; legends of other sizes appear only as descendants
     * found by findChildLegends.
     */
    public static final int PATH_LENGTH_WITHOUT_TUNNEL_DST = 7;

    public QosLegendTreeTableModel(ClientServices services, DeviceSerial deviceSerial, String interfaceName,
                                   List<QosLegend> legends, QosLegendSelectionModel<QosLegend> selectionModel, QosChartType chartType, boolean reportSorting) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(interfaceName);
        ValidationUtils.checkNull(legends);
        ValidationUtils.checkNull(selectionModel);
        ValidationUtils.checkNull(chartType);

        this.hierarchyMonitorModel = services.getHierarchyMonitorModel();

        this.deviceSerial = deviceSerial;
        this.interfaceName = interfaceName;
        this.selectionModel = selectionModel;
        this.monitorModelListener = new CustomMonitorModelAdapter();
        // The listener stays registered until dispose and reads the legendRows field, which is
        // still empty at this point.
        hierarchyMonitorModel.addMonitorModelListener(monitorModelListener);

        this.chartType = chartType;
        this.reportSorting = reportSorting;

        // The caller's list is passed directly, so in tree mode it loses the legends placed in the
        // tree, and the result is kept only in a local that shadows the legendRows field.
        List<QosLegendRow> legendRows = createLegendRows(legends);
        setOriginalRows(legendRows);
        // all nodes are expanded
        expandAll();
        fireTableDataChanged();
    }

    /**
     * Builds the tree of legend rows from the given legends. Legends that are
     * placed in the tree are removed from the given list.
     *
     * @param legends list of legends to build a tree from
     * @return the top level rows
     */
    private List<QosLegendRow> createLegendRows(List<QosLegend> legends) {
        List<QosLegendRow> legendRows = new ArrayList<>();
        // An empty input gives an empty tree before any path is read from the first legend.
        if (legends.isEmpty()) {
            return legendRows;
        }
        // The first legend's path size decides the mode for the whole list: size 1 gives a flat
        // list of leaves, and any other size gives a tree keyed by path.
        int leafLength = legends.get(0).getPath().size();
        if (leafLength == 1) {
            // a leaf only mode with no parents
            for (QosLegend legend : legends) {
                QosLegendRow row = new QosLegendRow(legend);
                row.setSelectionState(selectionModel.getSelectionState(row.getLegend()));
                legendRows.add(row);
            }
            if (reportSorting) {
                Collections.sort(legendRows, Collections.reverseOrder());
            }
            return legendRows;
        }
        // The loop runs over a copy because matching legends are removed from legends inside it,
        // which would make the for-each iterator throw ConcurrentModificationException.
        List<QosLegend> availableLegends = new ArrayList<>(legends);

        // create a map that holds the first parent of the tunnel destination node
        // a bit of an exception because the first parent of the tunnel destination node
        // needs to be killed/non-selectable
        Map<List<String>, QosLegendRow> tunnelPolicyRowsMap = new HashMap();

        for (QosLegend legend : availableLegends) {
            List<String> legendPath = new ArrayList<>(legend.getPath());
            if (legendPath != null) {

                int pathLength = PATH_LENGTH_WITHOUT_TUNNEL_DST;
                // Example: a 9-element path containing Tunnel Destination IP is top level, while a
                // 9-element path without it is not, because the expected size is then 7.
                if (legendPath.contains("Tunnel Destination IP")) {
                    pathLength = PATH_LENGTH_WITH_TUNNEL_DST;
                }

                if (legendPath.size() == pathLength) {
                    legends.remove(legend);
                    QosLegendRow row = new QosLegendRow(legend);
                    // Only leaf legends take a selection state from the selection model; grouping
                    // rows keep their default.
                    if (legend.getIsLeaf()) {
                        row.setSelectionState(selectionModel.getSelectionState(legend));
                    }

                    // Recursively attaches every legend three path elements deeper whose leading
                    // elements equal this row's path, removing each one from legends.
                    ImmutablePair<QosLegendRow, List<QosLegend>> result = findChildLegends(row, legends);

                    row = result.getFirst();
                    legends = result.getSecond();
                    // Tunnel rows are not added at top level directly: they hang under a synthetic
                    // policy row, which in turn hangs under a synthetic tunnel destination row.
                    if (pathLength == PATH_LENGTH_WITH_TUNNEL_DST) {
                        List<String> classPath = new ArrayList<>(row.getLegend().getPath());
                        // Example: for a path [a, Tunnel Destination IP, D1, Policy, P1, ...] this
                        // yields [a, Tunnel Destination IP, D1, Policy, P1].
                        List<String> policyClassPath = extractParentClassPathForType(classPath, "Policy");
                        if (policyClassPath != null && policyClassPath.isEmpty() == false) {
                            QosLegendRow policyRow = tunnelPolicyRowsMap.get(policyClassPath);
                            // A policy row already built for this path just takes the new row; its
                            // tunnel destination row was added at top level when the policy row
                            // was first created.
                            if (policyRow != null) {
                                policyRow.addChild(row);
                                continue;
                            }
                            // This is the first tunnel row for this policy, so a non-leaf policy
                            // row is built and remembered for later rows under the same policy.
                            policyRow = createNonLeafRowFromClassPath(policyClassPath);
                            tunnelPolicyRowsMap.put(policyClassPath, policyRow);
                            policyRow.addChild(row);

                            List<String> tunnelDstPath = extractParentClassPathForType(classPath, "Tunnel Destination IP");
                            // Without a tunnel destination value, the new policy row is not
                            // attached to legendRows.
                            if (tunnelDstPath != null && tunnelDstPath.isEmpty() == false) {
                                // A destination row is built for each new policy row, so two
                                // policies under one destination give two top-level destination
                                // rows with the same path.
                                QosLegendRow tunnelDstRow = createNonLeafRowFromClassPath(tunnelDstPath);
                                tunnelDstRow.addChild(policyRow);
                                legendRows.add(tunnelDstRow);
                            }
                        }

                    } else {
                        // Rows of PATH_LENGTH_WITHOUT_TUNNEL_DST go straight to the top level.
                        legendRows.add(row);
                    }
                }
            }
        }
        if (reportSorting) {
            Collections.sort(legendRows, Collections.reverseOrder());
        }
        return legendRows;
    }

    /**
     * Builds a grouping row named after the last path element, with no max value and marked
     * non-leaf so it gets no selection state.
     */
    private QosLegendRow createNonLeafRowFromClassPath(List<String> classPath) {
        ValidationUtils.checkEmptyCollection(classPath);
        String name = classPath.get(classPath.size() - 1);
        QosLegend legend = new QosLegend(name, classPath);
        legend.setMax(null);
        legend.setIsLeaf(false);
        return new QosLegendRow(legend);
    }

    /**
     * Returns a copy of classPath cut just after the value that follows the type marker, or null
     * when the marker is absent or its value is null or empty. Example: [a, Policy, P1, Class, C1]
     * with Policy gives [a, Policy, P1].
     */
    private List<String> extractParentClassPathForType(List<String> classPath, String type) {
        ValidationUtils.checkNull(classPath);
        ValidationUtils.checkNull(type);
        List<String> parentPath = new ArrayList<String>(classPath);
        int parentMarkerIndex = parentPath.indexOf(type);
        if (parentMarkerIndex != -1) {
            int parentValueIndex = parentMarkerIndex + 1;
            String parentValue = parentPath.get(parentValueIndex);
            if (parentValue == null || parentValue.isEmpty()) {
                return null;
            }
            // Clearing the sublist view truncates parentPath in place, keeping indexes 0 through
            // parentValueIndex.
            parentPath.subList(parentValueIndex + 1, parentPath.size()).clear();
            return parentPath;
        } else {
            return null;
        }
    }


    /**
     * Both elements of the returned pair are the objects passed in: parentRow now holds its
     * children, and legends has lost every legend attached below it.
     */
    private ImmutablePair<QosLegendRow, List<QosLegend>> findChildLegends(QosLegendRow parentRow, List<QosLegend> legends) {
        // Iterates over a copy since legends shrinks during the loop and in the recursive calls.
        List<QosLegend> availableLegends = new ArrayList<QosLegend>();
        availableLegends.addAll(legends);
        for (QosLegend legend : availableLegends) {
            List<String> p = new ArrayList<String>();
            p.addAll(legend.getPath());
            // Each tree level adds three path elements. Example: a 10-element path matches a
            // parent whose path is its first 7 elements; paths of three or fewer elements are
            // compared whole.
            if (p.size() > 3) {
                p = p.subList(0, p.size() - 3);
            }
            if (p.equals(parentRow.getLegend().getPath())) {
                legends.remove(legend);
                QosLegendRow childRow = new QosLegendRow(legend);
                // Only leaf children get a selection state and an explicit parent link.
                if (legend.getIsLeaf()) {
                    childRow.setSelectionState(selectionModel.getSelectionState(legend));
                    childRow.setParent(parentRow);
                }

                // Depth-first: the child's own descendants are attached before the child is added
                // to the parent.
                ImmutablePair<QosLegendRow, List<QosLegend>> result = findChildLegends(childRow, legends);
                childRow = result.getFirst();
                availableLegends = legends;
                parentRow.addChild(childRow);
            }
        }
        // Children are sorted once all of them are attached, at every level of the recursion.
        if (reportSorting) {
            List<QosLegendRow> childRows = parentRow.getChildren();
            if (childRows != null) {
                Collections.sort(childRows, Collections.reverseOrder());
            }
        }
        ImmutablePair<QosLegendRow, List<QosLegend>> result =
                new ImmutablePair<QosLegendRow, List<QosLegend>>(parentRow, legends);
        return result;
    }

    /**
     * Rebuilds the tree and refreshes its drop flags; if no interface model is found for this
     * device and interface, the call changes nothing.
     */
    public void updateLegends(List<QosLegend> legends) {
        InterfaceMonitorModel interfaceModel = hierarchyMonitorModel.getInterface(deviceSerial, interfaceName);
        if (interfaceModel != null) {
            // The copy keeps the caller's list intact, since createLegendRows removes the legends
            // it places.
            List<QosLegend> newLegends = new ArrayList<QosLegend>();
            newLegends.addAll(legends);
            List<QosLegendRow> legendRows = createLegendRows(newLegends);
            // Drop flags are set on the new rows before they are shown.
            updateRows(interfaceModel, legendRows);
            // Create a new arrayList so they are different objects
            this.legendRows = new ArrayList<QosLegendRow>(legendRows);
            // The field and the installed list hold the same row objects, so later listener
            // updates reach the shown rows.
            setOriginalRows(legendRows);
            // all nodes are expanded
            expandAll();
            // Update the gui
            fireTableDataChanged();
        }
    }

    /**
     * Toggles the selection state of the given legend row.
     *
     * @param legendRow the legend row to toggle
     */
    public void toggleSelectionState(QosLegendRow legendRow) {
        legendRow.toggleSelectionState();
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return 5;
    }

    public int getColumnType(int columnIndex) {
        return columnIndex < 1 ? 1 : 0;
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the name column, which holds the row object itself, can be edited.
        return col == 0;
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
            case 0:
                return "Name";
            case 1:
                return "Current";
            case 2:
                return "Peak";
            case 3:
                return "5-minute Avg";
            case 4:
                return "1-hour Avg";
            default:
                return "";
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return QosLegendRow.class;
            case 1:
                return Number.class;
            case 2:
                return Number.class;
            case 3:
                return Number.class;
            case 4:
                return Number.class;
            default:
                return super.getColumnClass(columnIndex);
        }
    }

    /**
     * Service policy events are filtered by device and interface here. Interface events refresh
     * the rows from this table's own interface model.
     */
    private class CustomMonitorModelAdapter extends MonitorModelAdapter {


        @Override
        public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfce) {
            // The event's serial and interface are ignored; the model for this table's device and
            // interface is looked up again, so any interface event refreshes the rows.
            InterfaceMonitorModel interfaceModel = hierarchyMonitorModel.getInterface(deviceSerial, interfaceName);
            // Nothing happens until updateLegends has filled legendRows.
            if (!legendRows.isEmpty() && interfaceModel != null) {
                updateRows(interfaceModel, legendRows);
                setOriginalRows(legendRows);
                expandAll();
                // Update the gui
                fireTableDataChanged();
            }
        }

        @Override
        public void servicePolicyChanged(DeviceSerial serial, String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection dir) {
            // Filters on device and interface but not on direction; the interfaceName parameter
            // shadows the field, hence the qualified outer reference.
            if (!legendRows.isEmpty() && deviceSerial.equals(serial)
                    && QosLegendTreeTableModel.this.interfaceName.equals(interfaceName)) {
                updateRows(policy, legendRows);
                setOriginalRows(legendRows);
                expandAll();
                // Update the gui
                fireTableDataChanged();
            }
        }
    }

    /**
     * Sets the drop flag on each row, at any depth, whose last two path elements joined as
     * policy/class end one of the policy's classes with drops. Example: path [..., P1, C1] matches
     * the class string x/P1/C1. Flags are only set to true here, never cleared.
     */
    private void updateRows(ServicePolicyMonitorModel servicePolicyModel, List<QosLegendRow> legendRows) {
        if (legendRows == null) {
            return;
        }

        for (QosLegendRow row : legendRows) {
            QosBaseLegend baseLegend = row.getLegend();

            if (!baseLegend.getIsLeaf()) {
                // Children are handled first, then the grouping row itself is checked like any
                // other row.
                updateRows(servicePolicyModel, row.getChildren());
            }
            for (String clazz : servicePolicyModel.getClassesWithDrops()) {
                List<String> path = new ArrayList<String>(baseLegend.getPath());
                // Single-element paths have no policy part and are skipped.
                if (path.size() > 1) {
                    String policyName = path.get(path.size() - 2);
                    String className = path.get(path.size() - 1);
                    if (clazz.endsWith(policyName + "/" + className)) {
                        row.getLegend().setHasDrop(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only rows whose name starts with Interface Drops change: their flag follows the interface's
     * input or output drops, by chart direction, and can be cleared as well as set.
     */
    private void updateRows(InterfaceMonitorModel interfaceModel, List<QosLegendRow> legendRows) {
        if (legendRows == null) {
            return;
        }

        for (QosLegendRow row : legendRows) {
            QosBaseLegend baseLegend = row.getLegend();

            if (!baseLegend.getIsLeaf()) {
                updateRows(interfaceModel, row.getChildren());
            }

            boolean isInterfaceDropsRow = row.getLegend().getName().startsWith(INTERFACE_DROPS);
            // Rows are left unchanged when the model belongs to another device or the chart
            // direction is neither input nor output.
            boolean isThisDevice = deviceSerial.equals(interfaceModel.getDeviceSerial());
            if (chartType.getDirection().equals(InterfaceDirection.INPUT) && isInterfaceDropsRow && isThisDevice) {
                row.getLegend().setHasDrop(interfaceModel.hasIfDropsIn());
            } else if (chartType.getDirection().equals(InterfaceDirection.OUTPUT) && isInterfaceDropsRow && isThisDevice) {
                row.getLegend().setHasDrop(interfaceModel.hasIfDropsOut());
            }
        }
    }

    /**
     * Call this when the table is discarded; otherwise the hierarchy model keeps this listener and
     * keeps updating this model.
     */
    public void dispose() {
        hierarchyMonitorModel.removeMonitorModelListener(monitorModelListener);
    }
}

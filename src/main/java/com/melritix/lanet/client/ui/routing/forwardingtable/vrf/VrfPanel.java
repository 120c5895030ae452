/*
 * Shows a label above a scrollable, sortable table of one device's VRFs. The constructor reads the
 * cached config model for the device serial, registers a cache listener, and builds the table from
 * a VrfAssociationTableModel inside a sortable wrapper sorted on the name column. On a
 * LOADED_CHANGED event for this device with a non-null model, the listener builds a new table
 * model. On the Swing event thread it swaps in a new sortable wrapper and carries the current
 * column widths over. close() unregisters the listener; call it when the panel is discarded so
 * cache events stop reaching it.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.vrf;

import com.jidesoft.grid.SortEvent;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheEvent;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheListener;

import java.awt.BorderLayout;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class VrfPanel extends JPanel {

    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    /**
     * Not final because close() clears it after unregistering.
     */
    private ConfigModelCacheListener configModelListener = new ConfigModelListener();

    private final DeviceSerial deviceSerial;

    private ConfigModel currentConfigModel;
    private VrfAssociationTable vrfAssociationTable;
    private VrfAssociationTableModel vrfAssociationTableModel;

    private final ConfigModelCache configModelCache;

    public VrfPanel(DeviceSerial deviceSerial, ClientServices services) {
        super();

        this.deviceSerial = deviceSerial;

        this.configModelCache = services.getConfigModelCache();
        // May be null when nothing is cached for this device; the table then shows its
        // "Information not available" row until a LOADED_CHANGED event supplies a model.
        this.currentConfigModel = configModelCache.getCachedValue(deviceSerial);

        // Registered before the content is built, so an event can arrive while createContentPanel
        // is still running.
        configModelCache.addConfigModelCacheListener(configModelListener);

        setLayout(new BorderLayout());
        add(createContentPanel());

    }

    /**
     * Must be called once when the panel is discarded; after it the listener field is null.
     */
    public void close() {

        configModelCache.removeConfigModelCacheListener(configModelListener);

        configModelListener = null;

    }

    private JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        vrfAssociationTableModel = new VrfAssociationTableModel(currentConfigModel);
        SortableTableModel sortableTableModel = new VrfAssociationSortableTableModel(vrfAssociationTableModel);
        // The initial sort is on the name column, whose ordering comes from
        // VrfAssociationSortableTableModel.compare.
        sortableTableModel.sortColumn(VrfAssociationTableModel.NAME_COLUMN_INDEX, false, true);

        vrfAssociationTable = new VrfAssociationTable();
        vrfAssociationTable.setModel(sortableTableModel);

        TableColumnModel columnModel = vrfAssociationTable.getColumnModel();
        TableColumn nameColumn = columnModel.getColumn(VrfAssociationTableModel.NAME_COLUMN_INDEX);
        // The table uses AUTO_RESIZE_OFF, so these preferred widths (250, 140, 375) are kept
        // rather than stretched to the viewport; wider content scrolls horizontally.
        nameColumn.setPreferredWidth(250);
        TableColumn rdColumn = columnModel.getColumn(VrfAssociationTableModel.RD_COLUMN_INDEX);
        rdColumn.setPreferredWidth(140);
        TableColumn associationColumn = columnModel.getColumn(VrfAssociationTableModel.ASSOCIATION_COLUMN_INDEX);
        associationColumn.setPreferredWidth(375);

        JScrollPane tableScrollPane = new JScrollPane(vrfAssociationTable);

        JLabel label = new JLabel("VRF Configurations");

        // Layout components

        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        // Label and table share a leading edge; vertically the label sits above the table with a
        // related-components gap between them.
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(label)
                .addComponent(tableScrollPane));

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(label)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tableScrollPane));

        return panel;

    }

    private class ConfigModelListener implements ConfigModelCacheListener {
        @Override
        public void configModelCacheEvents(List<ConfigModelCacheEvent> events) {

            // The cache reports events for every device, so events whose serial differs from this
            // panel's are skipped.
            for (ConfigModelCacheEvent event : events) {

                if (!deviceSerial.equals(event.getDeviceSerial())) {
                    continue;
                }

                // Only LOADED_CHANGED is acted on; every other event type falls through and leaves
                // the table as it is.
                switch (event.getType()) {
                case LOADED_CHANGED:

                    ConfigModel newConfigModel = event.getConfigModel();

                    // A null model in the event is ignored, so the table keeps showing the last
                    // configuration it had.
                    if (newConfigModel != null) {

                        // Both fields are assigned on the thread that delivers the event, outside
                        // invokeLater. The runnable reads vrfAssociationTableModel when it runs,
                        // so if two events arrive close together, both runnables use the newest
                        // model.
                        currentConfigModel = newConfigModel;

                        vrfAssociationTableModel = new VrfAssociationTableModel(currentConfigModel);
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {

                                // Widths are read before setModel because JTable recreates its
                                // columns from the new model by default, which would drop any
                                // widths the user dragged.
                                TableColumnModel columnModel = vrfAssociationTable.getColumnModel();
                                TableColumn nameColumn = columnModel.getColumn(VrfAssociationTableModel.NAME_COLUMN_INDEX);
                                int nameColumnWidth = nameColumn.getWidth();
                                TableColumn rdColumn = columnModel.getColumn(VrfAssociationTableModel.RD_COLUMN_INDEX);
                                int rdColumnWidth = rdColumn.getWidth();
                                TableColumn associationColumn = columnModel.getColumn(VrfAssociationTableModel.ASSOCIATION_COLUMN_INDEX);
                                int associationColumnWidth = associationColumn.getWidth();

                                SortableTableModel sortableTableModel = new VrfAssociationSortableTableModel(vrfAssociationTableModel);
                                sortableTableModel.sortColumn(VrfAssociationTableModel.NAME_COLUMN_INDEX, false, true);
                                vrfAssociationTable.setModel(sortableTableModel);

                                // The column model is fetched again because the columns captured
                                // above belong to the replaced model.
                                columnModel = vrfAssociationTable.getColumnModel();
                                nameColumn = columnModel.getColumn(VrfAssociationTableModel.NAME_COLUMN_INDEX);
                                nameColumn.setPreferredWidth(nameColumnWidth);
                                rdColumn = columnModel.getColumn(VrfAssociationTableModel.RD_COLUMN_INDEX);
                                rdColumn.setPreferredWidth(rdColumnWidth);
                                associationColumn = columnModel.getColumn(VrfAssociationTableModel.ASSOCIATION_COLUMN_INDEX);
                                associationColumn.setPreferredWidth(associationColumnWidth);

                            }

                        });

                    }

                    break;
                }

            }

        }
    }

    /**
     * Column reordering is disabled, so view column positions stay equal to the model index
     * constants used when widths are read and restored.
     */
    private static class VrfAssociationTable extends SortableTable {

        private VrfAssociationTable() {
            super();

            setShowSortOrderNumber(false);
            setColumnAutoResizable(true);

            JTableHeader header = getTableHeader();
            header.setReorderingAllowed(false);

            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Turns off auto-resizing so the preferred widths set by VrfPanel and restored after
            // each reload are kept.
            setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        }

        /**
         * @see com.jidesoft.grid.SortableTable#sortChanged(com.jidesoft.grid.SortEvent)
         */
        @Override
        public void sortChanged(SortEvent event) {
        }

    }

    /**
     * Compares cells as strings using the same primary collator that sorts the table model. Every
     * cell value is cast to String, so a non-String value in any column throws ClassCastException
     * while sorting.
     */
    private static class VrfAssociationSortableTableModel extends SortableTableModel {

        public VrfAssociationSortableTableModel(TableModel arg0) {
            super(arg0);
        }

        protected int compare(Object o1, Object o2, int column) {
            String string1 = (String) o1;
            String string2 = (String) o2;

            // Nulls sort before any string: (null, "blue") returns -1, ("blue", null) returns 1
            // and (null, null) returns 0.
            if ((string1 == null) && (string2 == null)) {
                return 0;
            }
            if ((string1 != null) && (string2 == null)) {
                return 1;
            }
            if ((string1 == null) && (string2 != null)) {
                return -1;
            }

            return PRIMARY_COLLATOR.compare(string1, string2);
        }

    }

}

/*
 * A Swing panel for choosing, device by device, whether a user may view, configure and store
 * credentials on each device. loadUserInformation builds one TableEntry per device from the config
 * manager and the user's UserDeviceAccess, then hands them to DeviceAccessTableModel. The model
 * sorts the rows and serves them through a QuickTableFilterField to a SortableTable. Checkbox
 * edits, popup bulk actions and the two lock methods all change state through the model's
 * setValueAt, which keeps the View, Config and Store Credentials flags consistent. getDeviceSets
 * reads the selected flags back. Call loadUserInformation first, because the lock methods and
 * getDeviceSets only act on rows that are already loaded.
 */
package com.melritix.lanet.client.ui.user.manager.access;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.devicemanager.IpAddressWrapper;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.topology.groups.Group2;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

/**
 * The rows live in the model's TableEntry list. The table and the filter field only wrap that
 * model, so every write goes through tableModel using actual (unfiltered, unsorted) row indices.
 */
public class ConfigureDevicesPanel extends JPanel {

    /**
     * Shows the filter field's display model, not tableModel directly, so its row indices are view
     * indices that must be mapped back before use.
     */
    private BooleanSortableTable table;
    /**
     * The single source of truth for all rows and checkbox state; every bulk action and read-back
     * goes through it.
     */
    private DeviceAccessTableModel tableModel;
    /**
     * Wraps tableModel and filters it by the typed text; its display model is what the table sorts
     * and shows.
     */
    private QuickTableFilterField filterField;

    public ConfigureDevicesPanel() {
        setBorder(new TitledBorder(null, "Configure", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        setLayout(new MigLayout("", "[grow]", "[][grow]"));

        tableModel = new DeviceAccessTableModel();
        filterField = new QuickTableFilterField();
        // The filter must be bound to the model before getDisplayTableModel is read, because the
        // table is built on that display model.
        filterField.setTableModel(tableModel);
        filterField.setHintText("Type to search devices");
        add(filterField, "cell 0 0,grow");

        table = new BooleanSortableTable(filterField.getDisplayTableModel());
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setMultiColumnSortable(true);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Column reordering stays off, so a column index from the table always equals the model's
        // column index. The popup and getEditorContextAt rely on this when they pass view column
        // indices straight to DeviceAccessTableModel.
        table.getTableHeader().setReorderingAllowed(false);
        table.getTableHeader().setResizingAllowed(true);

        table.addMouseListener(new MouseListener() {

            @Override
            public void mouseReleased(MouseEvent e) {
                // IGNORE
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // IGNORE
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // IGNORE
            }

            @Override
            public void mouseEntered(MouseEvent e) {
                // IGNORE
            }

            @Override
            public void mouseClicked(MouseEvent event) {
                // Only a right click builds the popup; all other clicks fall through to the
                // table's normal checkbox editing.
                if (SwingUtilities.isRightMouseButton(event)) {
                    // Gather Row and Column of table JMenu is to be attached to.
                    final int rowIndex = table.rowAtPoint(event.getPoint());
                    // Maps the clicked view row through the sort and filter wrappers to the row in
                    // tableModel, because all model calls below take actual indices.
                    final int actualRowIndex = TableModelWrapperUtils.getActualRowAt(table.getModel(), rowIndex);
                    final int columnIndex = table.columnAtPoint(event.getPoint());

                    // A right click on table header or empty row should not bring up context menu
                    if (rowIndex == -1) {
                        // rowAtPoint returns -1 for a click below the last row, so no popup is
                        // shown there.
                        return;
                    }

                    // Table filtering with QuickTableFilterField doesn't affect table row indexing.
                    // Get all row indices in the current filtered table model (what the user sees)
                    final List<Integer> actualRowsToModify = new ArrayList<>();
                    // Captures, when the popup opens, every row the user can currently see, mapped
                    // to actual indices. The column actions then touch only the filtered rows. For
                    // example, if the filter leaves 3 of 10 devices, "Select all filtered View"
                    // changes just those 3.
                    final TableModel visibleModel = table.getModel();
                    final int rowCount = visibleModel.getRowCount();
                    for (int visibleRowIndex = 0; visibleRowIndex < rowCount; visibleRowIndex++) {
                        actualRowsToModify.add(TableModelWrapperUtils.getActualRowAt(visibleModel, visibleRowIndex));
                    }

                    // Determine applicable context menu items
                    final JPopupMenu popup = new JPopupMenu();

                    // Row Header
                    final String header = tableModel.getValueAt(actualRowIndex, DeviceAccessTableModel.Column.DEVICE.getIndex()).toString();
                    // Shows the clicked row's device name as a non-clickable header at the top of
                    // the popup.
                    MenuUtils.addMenuHeaderLabel(header, popup);

                    // Column menu items only apply if cell is editable or cell is boolean class
                    if (tableModel.isCellEditable(actualRowIndex, columnIndex) || tableModel.getColumnClass(columnIndex) == Boolean.class) {
                        // Only the View, Config and Store Credentials columns reach this point.
                        // The text and Group columns are never editable and are not Boolean.
                        final String columnName = tableModel.getColumnName(columnIndex);

                        final JMenuItem selectAllColumnItem = new JMenuItem("Select all filtered " + columnName);
                        selectAllColumnItem.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Rows whose cell is not editable are skipped inside the model.
                                // Store Credentials is editable only where Config is already
                                // selected, so selecting that column leaves unconfigured rows
                                // unchanged.
                                tableModel.selectColumnValues(columnIndex, actualRowsToModify);
                            }
                        });

                        final JMenuItem deselectAllColumnItem = new JMenuItem("Deselect all filtered " + columnName);
                        deselectAllColumnItem.addActionListener(new ActionListener() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // Deselecting View here cascades in the model and also clears
                                // Config and Store Credentials on each affected row.
                                tableModel.deselectColumnValues(columnIndex, actualRowsToModify);
                            }
                        });

                        popup.add(selectAllColumnItem);
                        popup.add(deselectAllColumnItem);
                        popup.addSeparator();
                    }

                    // Row menu items
                    final JMenuItem selectAllRowItem = new JMenuItem("Select all access for device");
                    selectAllRowItem.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Sets View, Config and Store Credentials for the clicked row only, in
                            // that order, so that Store Credentials becomes editable before it is
                            // reached.
                            tableModel.selectRowValues(actualRowIndex);
                        }
                    });

                    final JMenuItem deselectAllRowItem = new JMenuItem("Deselect all access for device");
                    deselectAllRowItem.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            tableModel.deselectRowValues(actualRowIndex);
                        }
                    });

                    popup.add(selectAllRowItem);
                    popup.add(deselectAllRowItem);

                    // Opens the popup at the click point, in the table's own coordinates.
                    popup.show(table, event.getPoint().x, event.getPoint().y);
                }
            }
        });

        final JScrollPane tableScrollPane = new JScrollPane(table);
        tableScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        add(tableScrollPane, "cell 0 1,grow");
    }

    /**
     * Replaces all rows with one entry per device known to configManager, then sizes the columns
     * to fit the new content.
     */
    public void loadUserInformation(UserDeviceAccess userDeviceAccess, SdfConfigManager configManager, GroupService groupService) {
        final Role role = userDeviceAccess.getRole();
        final List<DeviceSerial> deviceSerials = configManager.getDeviceSerials();
        final List<TableEntry> tableEntries = new ArrayList<>();
        for (DeviceSerial serial : deviceSerials) {
            final DeviceInfo deviceInfo = configManager.getDeviceInfo(serial);
            // Config and Store Credentials can be ticked only when the device is not monitor-only
            // and the user's role is not in the no-configure list. View can always be ticked.
            final boolean configEnabled =
                    !configManager.isMonitorOnlyDevice(serial) && !UserDeviceAccess.NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role);
            // May be null for a device in no group; the Group column then shows an empty value.
            final Group2 group = groupService.getGroupWithMember(serial);
            // Argument order matters: each enabled flag comes just before its selected flag. The
            // stored credentials enabled flag reuses configEnabled as its starting value, and the
            // model later changes it as Config is toggled.
            final TableEntry entry = new TableEntry(
                    serial,
                    deviceInfo.getSystemName(),
                    new IpAddressWrapper(deviceInfo.getAddress()),
                    group,
                    deviceInfo.getSystemDescription(),
                    true,
                    userDeviceAccess.getViewDevices().contains(serial),
                    configEnabled,
                    userDeviceAccess.getEffectiveConfigureDevices().contains(serial),
                    configEnabled,
                    userDeviceAccess.getEffectiveStoreCredentialsDevices().contains(serial));
            tableEntries.add(entry);
        }

        // Notify table to reload data
        tableModel.loadData(tableEntries);

        // For all columns, adjust column width to fill all content of each column
        final int columnCount = table.getColumnCount();
        // Each column's width becomes the largest of its minimum width, its header width and its
        // widest rendered cell, capped at its maximum width.
        for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
            TableColumn tableColumn = table.getColumnModel().getColumn(columnIndex);
            // Starts at the minimum width so that a narrow header or narrow cells never shrink a
            // column below it.
            int preferredWidth = tableColumn.getMinWidth();
            final int maxWidth = tableColumn.getMaxWidth();
            final Object value = tableColumn.getHeaderValue();
            TableCellRenderer renderer = tableColumn.getHeaderRenderer();

            if (renderer == null) {
                renderer = table.getTableHeader().getDefaultRenderer();
            }

            // Renders the header as the table would, to measure the width of its title text.
            Component headerComponent = renderer.getTableCellRendererComponent(table, value, false, false, -1, columnIndex);
            preferredWidth = Math.max(preferredWidth, headerComponent.getPreferredSize().width);

            // The description column is sized by its header only
            if (columnIndex != DeviceAccessTableModel.Column.DESCRIPTION.getIndex()) {
                final int rowCount = table.getRowCount();
                for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                    final TableCellRenderer cellRenderer = table.getCellRenderer(rowIndex, columnIndex);
                    final Component c = table.prepareRenderer(cellRenderer, rowIndex, columnIndex);
                    // Adds the intercell spacing plus 10 pixels of padding. For example, a cell 60
                    // wide with spacing 1 gives 71, which beats a header 40 wide and a minimum of
                    // 15.
                    final int width = c.getPreferredSize().width + table.getIntercellSpacing().width + 10;
                    preferredWidth = Math.max(preferredWidth, width);

                    // Once the maximum width is reached no wider cell can matter, so the scan over
                    // the remaining rows stops early.
                    if (preferredWidth >= maxWidth) {
                        preferredWidth = maxWidth;
                        break;
                    }
                }
            }

            // Only the preferred width is set. Auto resize is off, so the scroll pane shows a
            // horizontal bar when the columns together exceed the panel.
            tableColumn.setPreferredWidth(preferredWidth);
        }
    }

    /**
     * When true, ticks View on every row and locks the column; when false, only unlocks it and
     * leaves the current ticks as they are.
     */
    public void setViewAccessEnabled(boolean enableViewAccess) {
        // Select and lock the whole "View" column when view access is required
        if (enableViewAccess) {
            // Must run before the column is locked, because the model skips cells that are not
            // editable.
            tableModel.selectAllColumnValues(DeviceAccessTableModel.Column.VIEW.getIndex());
            tableModel.disableColumnEditing(DeviceAccessTableModel.Column.VIEW.getIndex());
        } else {
            // Turning the lock off does not clear any View values that the lock selected.
            tableModel.enableColumnEditing(DeviceAccessTableModel.Column.VIEW.getIndex());
        }
    }

    /**
     * When true, ticks everything each row allows and then blocks all editing; when false, only
     * lifts the block and leaves every value as it is.
     */
    public void setAllAccessEnabled(boolean enableAllAccess) {
        // Select and lock all View/Configure/Store Credentials values when all access is granted
        if (enableAllAccess) {
            // Select All needs to be called to so getDeviceSets() will be accurate, where it's using the boolean selected
            // values instead of `effectiveXYZ`. But disable all editing so view of row/checkboxes will be greyed out
            // and user cannot manually change any selections.
            final int rowCount = tableModel.getRowCount();
            for (int rowIndex = 0;  rowIndex < rowCount; rowIndex++) {
                tableModel.selectRowValues(rowIndex);
            }
            // Runs after the selection loop, because once this flag is set isCellEditable returns
            // false and the loop would change nothing. On rows where Config is not allowed, only
            // View ends up selected.
            tableModel.disableAllEditing(true);
        } else {
            // Re-enables editing for every column except those still locked through
            // disableColumnEditing.
            tableModel.disableAllEditing(false);
        }
    }

    /**
     * Reads the current checkbox state, not the user's original access, so the result reflects
     * every edit and bulk action made since loadUserInformation.
     */
    public Triple<Set<DeviceSerial>, Set<DeviceSerial>, Set<DeviceSerial>> getDeviceSets() {
        final Set<DeviceSerial> viewDevices = new HashSet<>();
        final Set<DeviceSerial> configureDevices = new HashSet<>();
        final Set<DeviceSerial> storeCredentialDevices = new HashSet<>();

        final List<TableEntry> tableData = tableModel.getData();
        for (TableEntry tableEntry : tableData) {
            final DeviceSerial serial = tableEntry.getSerial();

            if (tableEntry.isViewSelected()) {
                viewDevices.add(serial);
            }

            if (tableEntry.isConfigSelected()) {
                configureDevices.add(serial);
            }

            if (tableEntry.isCacheSelected()) {
                storeCredentialDevices.add(serial);
            }
        }
        // The sets are, in order, View, Config and Store Credentials serials; with no rows loaded
        // all three are empty.
        return new ImmutableTriple(viewDevices, configureDevices, storeCredentialDevices);
    }

    /**
     * A SortableTable that uses checkbox editing for the three access columns.
     */
    private class BooleanSortableTable extends SortableTable {

        public BooleanSortableTable(TableModel displayTableModel) {
            super(displayTableModel);
        }

        @Override
        public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
            // Throws IllegalArgumentException for an index outside the column range; view indices
            // match model indices because reordering is disabled.
            final DeviceAccessTableModel.Column column = DeviceAccessTableModel.getColumn(columnIndex);

            switch (column) {
                case DEVICE:
                case IP:
                case DESCRIPTION:
                    // Default expected types
                    return super.getEditorContextAt(rowIndex, columnIndex);
                case VIEW:
                case CONFIG:
                case STORE_CREDENTIALS:
                    // A checkbox editor context, so a click toggles the Boolean cell instead of
                    // opening a text editor.
                    return BooleanCheckBoxCellEditor.CONTEXT;
                default:
                    return super.getEditorContextAt(rowIndex, columnIndex);
            }
        }
    }

    /**
     * Holds one TableEntry per row, sorted by device name. All checkbox writes go through
     * setValueAt, which keeps these rules: Config implies View, and Store Credentials needs
     * Config.
     */
    private static class DeviceAccessTableModel extends AbstractTableModel {

        /**
         * The order of the constants is the column order: each column's index is its ordinal, so
         * reordering them changes every index-based lookup.
         */
        public static enum Column {
            DEVICE("Device"),
            IP("IP"),
            GROUP("Group"),
            DESCRIPTION("Description"),
            VIEW("View"),
            CONFIG("Config"),
            STORE_CREDENTIALS("Store Credentials");

            private final String columnTitle;

            private Column(String columnTitle) {
                this.columnTitle = columnTitle;
            }

            public String getTitle() {
                return columnTitle;
            }

            public int getIndex() {
                return this.ordinal();
            }
        }

        /**
         * Cached because values() returns a new array on each call, and getColumn runs for every
         * cell access.
         */
        private static final Column[] COLUMNS = Column.values();

        /**
         * Filled and sorted only through loadData; row indices passed to the model are positions
         * in this list.
         */
        private List<TableEntry> data;
        /**
         * Columns locked by disableColumnEditing; their cells report not editable whatever the
         * row's own flags say.
         */
        private Set<Column> disabledColumns;
        /**
         * When true, every cell reports not editable, overriding both disabledColumns and the
         * per-row flags.
         */
        private boolean disableAllEditing = false;

        public DeviceAccessTableModel() {
            data = new ArrayList<>();
            disabledColumns = new HashSet<>();
        }

        /**
         * Converts a model column index to its Column, throwing IllegalArgumentException for an
         * index below 0 or at least 7.
         */
        public static Column getColumn(int columnIndex) {
            if (columnIndex < 0 || columnIndex >= COLUMNS.length) {
                throw new IllegalArgumentException("Column index is out of bounds");
            }

            return COLUMNS[columnIndex];
        }

        /**
         * Reuses the same list instance, so views already returned by getData see the new rows.
         */
        public void loadData(Collection<TableEntry> newData) {
            ValidationUtils.checkNull(newData);
            data.clear();
            data.addAll(newData);
            Collections.sort(data, new Comparator<TableEntry>() {

                @Override
                public int compare(TableEntry o1, TableEntry o2) {
                    // Sorts by device name with the collator from Utils.getPrimaryCollator, so row
                    // 0 is the first name in that collator's order, not the first serial from the
                    // config manager.
                    return Utils.getPrimaryCollator().compare(o1.getDeviceName(), o2.getDeviceName());
                }
            });
            fireTableDataChanged();
        }

        public List<TableEntry> getData() {
            // A read-only view of the rows: callers can read the TableEntry objects but cannot
            // add, remove or reorder them.
            return Collections.unmodifiableList(data);
        }

        /**
         * Builds the index list 0 to rowCount minus 1, so filtering is ignored and every loaded
         * row is a candidate; cells that are not editable are still skipped.
         */
        public void selectAllColumnValues(int columnIndex) {
            // Select all values for column `columnIndex`
            final int rowCount = getRowCount();
            final List<Integer> allRows = new ArrayList<>();
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                allRows.add(rowIndex);
            }

            selectColumnValues(columnIndex, allRows);
        }

        /**
         * Fires a full data change so the table repaints every cell with its new editable state.
         */
        public void disableAllEditing(boolean flag) {
            disableAllEditing = flag;
            fireTableDataChanged();
        }

        /**
         * Locks a single column; the full data change makes the table pick up the new editable
         * state.
         */
        public void disableColumnEditing(int columnIndex) {
            final Column column = getColumn(columnIndex);
            disabledColumns.add(column);
            fireTableDataChanged();
        }

        public void enableColumnEditing(int columnIndex) {
            final Column column = getColumn(columnIndex);
            disabledColumns.remove(column);
            fireTableDataChanged();
        }

        public void selectColumnValues(int columnIndex, List<Integer> rowIndices) {
            adjustColumnValues(columnIndex, rowIndices, true);
        }

        public void deselectColumnValues(int columnIndex, List<Integer> rowIndices) {
            adjustColumnValues(columnIndex, rowIndices, false);
        }

        /**
         * Each write goes through setValueAt, so the dependency rules cascade to other columns of
         * the same row.
         */
        private void adjustColumnValues(int columnIndex, List<Integer> rowIndices, boolean setting) {
            for (Integer rowIndex : rowIndices) {
                // Check if value is allowed to be changed
                if (!isCellEditable(rowIndex, columnIndex)) {
                    // A cell that is not editable here may still change through a cascade from
                    // another column.
                    continue;
                }

                // Trigger event of value change, which also notifies listeners of changes
                setValueAt(setting, rowIndex, columnIndex);
            }
        }

        public void selectRowValues(int rowIndex) {
            adjustRowValues(rowIndex, true);
        }

        public void deselectRowValues(int rowIndex) {
            adjustRowValues(rowIndex, false);
        }

        /**
         * Visits the columns in a fixed order: selecting Config first is what sets the stored
         * credentials enabled flag, making Store Credentials editable when the loop reaches it.
         */
        private void adjustRowValues(int rowIndex, boolean setting) {
            // Column order matters: First select View, then Config, then Cache
            final Column[] orderedColumns = new Column[]{Column.VIEW, Column.CONFIG, Column.STORE_CREDENTIALS};

            // Deselecting View already clears Config and Store Credentials through the cascade;
            // the later passes then find Store Credentials not editable and skip it.
            for (Column column : orderedColumns) {
                final int columnIndex = column.getIndex();

                // Check if value is allowed to be changed
                if (!isCellEditable(rowIndex, columnIndex)) {
                    continue;
                }

                // Trigger event of value change, which also notifies listeners of changes
                setValueAt(setting, rowIndex, columnIndex);
            }
        }

        /**
         * AbstractTableModel's default reports Object for the text and Group columns, so the table
         * renders their values as text. Boolean makes the table draw checkboxes.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {
            final Column column = getColumn(columnIndex);
            switch (column) {
                case DEVICE:
                case IP:
                case DESCRIPTION:
                case GROUP:
                    // Default expected types
                    return super.getColumnClass(columnIndex);
                case VIEW:
                case CONFIG:
                case STORE_CREDENTIALS:
                    return Boolean.class;
                default:
                    return super.getColumnClass(columnIndex);
            }
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int col) {
            return getColumn(col).getTitle();
        }

        /**
         * Writes one checkbox flag and then cascades: View off clears Config, Config on sets View,
         * and Config off clears Store Credentials. For example, unticking View on a row with all
         * three ticked sets View false, then Config false, which sets the stored credentials
         * enabled flag to false and Store Credentials false.
         */
        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            // AbstractTableModel's own setValueAt does nothing, so this call changes no state.
            super.setValueAt(value, rowIndex, columnIndex);

            final Column column = getColumn(columnIndex);
            switch (column) {
                case DEVICE:
                case IP:
                case DESCRIPTION:
                case GROUP:
                    break;
                default:
                    // Column is a checkbox
                    if (!(value instanceof Boolean)) {
                        // Checkbox columns accept only Boolean values; anything else throws here
                        // before any row is touched.
                        throw new InvalidParameterException("Provided value isn't boolean");
                    }

                    boolean booleanValue = (Boolean) value;

                    switch (column) {
                        case VIEW:
                            data.get(rowIndex).setViewSelected(booleanValue);
                            fireTableCellUpdated(rowIndex, Column.VIEW.getIndex());

                            // If VIEW unchecked - CONFIG must be unchecked as well
                            if (!booleanValue) {
                                // Cascading writes call setValueAt directly and do not check
                                // isCellEditable, so the dependent flag changes even in a locked
                                // column.
                                setValueAt(value, rowIndex, Column.CONFIG.getIndex());
                            }
                            break;
                        case CONFIG:
                            data.get(rowIndex).setConfigSelected(booleanValue);
                            fireTableCellUpdated(rowIndex, Column.CONFIG.getIndex());

                            /*
                             * If CONFIG is checked, then the VIEW must be checked as well
                             * and the cache becomes enabled.
                             */
                            if (booleanValue) {
                                // Trigger change on VIEW first
                                setValueAt(value, rowIndex, Column.VIEW.getIndex());

                                // Enable STORE_CREDENTIALS second
                                data.get(rowIndex).setCacheEnabled(true);
                                // Only fires a change so the Store Credentials checkbox repaints
                                // as editable; its selected value stays as it was.
                                fireTableCellUpdated(rowIndex, Column.STORE_CREDENTIALS.getIndex());

                            } else {
                                /*
                                 * If CONFIG is unchecked then disable and uncheck the cache
                                 */
                                if (!booleanValue) {
                                    // Store Credentials must become read-only before its value is
                                    // cleared, keeping the rule that it is editable only while
                                    // Config is selected.
                                    data.get(rowIndex).setCacheEnabled(false);
                                    setValueAt(value, rowIndex, Column.STORE_CREDENTIALS.getIndex());
                                }
                            }
                            break;
                        case STORE_CREDENTIALS:
                            // Changes no other column, so the recursion always ends here.
                            data.get(rowIndex).setCacheSelected(booleanValue);
                            fireTableCellUpdated(rowIndex, Column.STORE_CREDENTIALS.getIndex());
                            break;
                    }
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            final Column column = getColumn(columnIndex);
            switch (column) {
                case DEVICE:
                    return data.get(rowIndex).getDeviceName();
                case IP:
                    return data.get(rowIndex).getIpAddress();
                case DESCRIPTION:
                    return data.get(rowIndex).getDescription();
                case VIEW:
                    return data.get(rowIndex).isViewSelected();
                case CONFIG:
                    return data.get(rowIndex).isConfigSelected();
                case STORE_CREDENTIALS:
                    return data.get(rowIndex).isCacheSelected();
                case GROUP:
                    final Group2 group = data.get(rowIndex).getGroup();
                    // Rows with no group show a null value rather than a group name.
                    return group == null ? null : group.getName();
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            final Column column = getColumn(columnIndex);

            // A disabled column is not editable
            if (disableAllEditing) {
                // The global lock is checked first, so it applies even to columns whose own flags
                // would allow editing.
                return false;
            }

            // A column locked by disableColumnEditing is read-only on every row.
            if (disabledColumns.contains(column)) {
                return false;
            }

            switch (column) {
                case DEVICE:
                case IP:
                case DESCRIPTION:
                    // Default columns are disabled
                    return false;
                case VIEW:
                    return data.get(rowIndex).isViewEnabled();
                case CONFIG:
                    return data.get(rowIndex).isConfigEnabled();
                case STORE_CREDENTIALS:
                    // Editable only when the row allows Config, Config is currently ticked, and
                    // the stored credentials enabled flag is set.
                    return data.get(rowIndex).isConfigEnabled() && data.get(rowIndex).isConfigSelected() && data.get(rowIndex).isCacheEnabled();
            }
            // Reached for the Group column, so group names can never be edited in the table.
            return false;
        }
    }

    /**
     * One row's device details plus its access flags. The identity and enabled flags are fixed at
     * load; the selected flags and the stored credentials enabled flag change as the user edits.
     */
    private class TableEntry {

        private final DeviceSerial serial;
        private final String deviceName;
        private final IpAddressWrapper ipAddress;
        private final Group2 group;
        private final String description;
        private final boolean viewEnabled;
        private final boolean configEnabled;
        /**
         * Not final, unlike the other enabled flags: the model sets it as Config is ticked or
         * unticked.
         */
        private boolean cacheEnabled;
        private boolean viewSelected;
        private boolean configSelected;
        private boolean cacheSelected;

        /**
         * Each enabled flag is immediately followed by its matching selected flag, so swapping
         * adjacent booleans silently shifts the meaning of the row.
         */
        public TableEntry(DeviceSerial serial, String deviceName, IpAddressWrapper ipAddress, Group2 group, String description,
                          boolean viewEnabled, boolean viewSelected, boolean configEnabled, boolean configSelected,
                          boolean cacheEnabled, boolean cacheSelected) {
            this.serial = serial;
            this.deviceName = deviceName;
            this.ipAddress = ipAddress;
            this.group = group;
            this.description = description;
            this.viewEnabled = viewEnabled;
            this.viewSelected = viewSelected;
            this.configEnabled = configEnabled;
            this.configSelected = configSelected;
            this.cacheEnabled = cacheEnabled;
            this.cacheSelected = cacheSelected;
        }

        public DeviceSerial getSerial() {
            return serial;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public IpAddressWrapper getIpAddress() {
            return ipAddress;
        }

        public Group2 getGroup() {
            return group;
        }

        public String getDescription() {
            return description;
        }

        public boolean isViewEnabled() {
            return viewEnabled;
        }

        public boolean isViewSelected() {
            return viewSelected;
        }

        public void setViewSelected(boolean viewSelected) {
            this.viewSelected = viewSelected;
        }

        public boolean isConfigEnabled() {
            return configEnabled;
        }

        public boolean isConfigSelected() {
            return configSelected;
        }

        public void setConfigSelected(boolean configSelected) {
            this.configSelected = configSelected;
        }

        public boolean isCacheEnabled() {
            return cacheEnabled;
        }

        /**
         * Changing this flag alone fires no table event; the model fires the cell update itself
         * after calling it.
         */
        public void setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
        }

        public boolean isCacheSelected() {
            return cacheSelected;
        }

        public void setCacheSelected(boolean cacheSelected) {
            this.cacheSelected = cacheSelected;
        }
    }
}

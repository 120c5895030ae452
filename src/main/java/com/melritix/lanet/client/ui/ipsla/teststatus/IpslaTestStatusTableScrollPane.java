/*
 * Shows IP SLA test rows in a JIDE table pair, a row-header table holding status and id columns
 * beside a main table, and lets the user start, stop, manage and export the tests. The tables
 * display the filterable wrapper, while lookups convert view rows to model rows and read the
 * unwrapped status model. customizePane sets widths, renderers and nested header groups from the
 * stat type and test type, and runs again when updateStatType changes the columns.
 * currentSelectionSet links a listener that reports user selection to the parent with
 * setSelectedTests, which applies selections from outside. Start and stop actions group tests by
 * device serial, ask for confirmation, then call the client actions.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.JideTable;
import com.jidesoft.grid.NestedTableHeader;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.TableColumnGroup;
import com.jidesoft.grid.TableCustomizer;
import com.jidesoft.grid.TableModelWrapperUtils;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TableUtils;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.IdCellRenderer;
import com.melritix.lanet.client.ui.ipsla.TypeCellRenderer;
import com.melritix.lanet.client.ui.ipsla.dashboard.IpslaReportPopupAction;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportSortOrder;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaTSReportSelection;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ipsla.IpslaErrorCode;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReportType;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.ip.MappingAddress;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The scroll pane that contains the IP SLA table
 * 
 */
@SuppressWarnings({
        "serial", "rawtypes", "unchecked"
})
public class IpslaTestStatusTableScrollPane<K extends IpslaTestDto> extends TableScrollPane {
    private static final Logger LOGGER = LogManager.getLogger();

    // Supplies the client actions, config model cache, report service and IP address properties
    // used by every device operation and lookup in this pane.
    private final ClientServices services;
    // Read from services once in the constructor; it decides whether the start and stop
    // confirmation prompts appear at all.
    private final ClientPreferences preferences;
    // Parent panel that is told about button state and selection changes, and whose window owns
    // the capability check in showPopup.
    private IpslaTestStatusPanel parent;

    // Renderer instances are created once in initCellRenderers and shared by every column they are
    // assigned to, across every customizePane run.
    private TableCellRenderer STATUS_RENDERER;
    private TableCellRenderer ID_RENDERER;
    private TableCellRenderer TYPE_RENDERER;
    private TableCellRenderer DEST_RENDERER;
    private TableCellRenderer MOS_RENDERER;
    private TableCellRenderer INTEGER_RENDERER;
    private TableCellRenderer VALUE_SENSITIVE_INTEGER_RENDERER;
    private TableCellRenderer ERROR_RENDERER;
    private TableCellRenderer FLOAT_RENDERER;

    // Unwrapped status model holding the test dtos; the tables show filterableTableModel instead,
    // so a row number taken from a table must go through getIpslaTestDtoAtRowIndex before it
    // indexes this model.
    private IpslaTestStatusTableModel<K> model;

    // Registered on the row-header table's selection model only by activateListSelectionListener;
    // the constructor leaves it unregistered until a caller activates it.
    private final IpSlaListSelectionListener ipSlaListSelectionListener;
    private TableMouseListener mouseListener;

    // Last known selection as (device serial, test id) pairs, written by both the listener and
    // setSelectedTests; comparing against it lets each of them return early when the selection has
    // not changed.
    private Set<Pair<DeviceSerial, String>> currentSelectionSet = new HashSet<Pair<DeviceSerial, String>>();

    // Preference key used by both confirmation prompts, so one stored choice governs the plain
    // prompt and the group-rescheduling prompt alike.
    private static final String DialogKey = "ShowStartStopIpSlaPrompt";

    private static final int CUSTOMIZED_MAIN_TABLE_OFFSET = 3;
    private FilterableTableModel filterableTableModel;

    // Turns true after the first customizePane run; later runs use it to remove the mouse listener
    // before adding it again, so each table keeps one registration.
    private volatile boolean mouseListenerAdded = false;

    public IpslaTestStatusTableScrollPane(ClientServices services, IpslaTestStatusPanel parent, FilterableTableModel filterableTableModel,
            IpslaTestStatusTableModel<K> actualModel) {

        // The tables are built on the filterable wrapper, while actualModel is kept separately for
        // dto lookups by model row.
        super(filterableTableModel, true);
        this.services = services;
        this.parent = parent;
        model = actualModel;
        ipSlaListSelectionListener = new IpSlaListSelectionListener();
        // One mouse listener instance serves both the row-header table and the main table.
        mouseListener = new TableMouseListener();
        preferences = services.getClientPreferences();

        this.filterableTableModel = filterableTableModel;

        // Renderers must exist before customizePane assigns them; in the reverse order every
        // setCellRenderer call would receive null and the columns would fall back to their default
        // renderers.
        initCellRenderers();
        customizePane();
    }

    // Validates services and preferences before DestCellRenderer reads the IP address properties
    // from services.
    private void initCellRenderers() {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(preferences);
        STATUS_RENDERER = new StatusCellRenderer();
        ID_RENDERER = new IdCellRenderer();
        TYPE_RENDERER = new TypeCellRenderer();
        DEST_RENDERER = new DestCellRenderer(services.getIpAddressProperties());
        MOS_RENDERER = new MOSStatCellRenderer();
        // The same class backs both integer renderers; only the value-sensitive copy turns
        // positive values orange.
        INTEGER_RENDERER = new IntegerStatCellRenderer(false);
        VALUE_SENSITIVE_INTEGER_RENDERER = new IntegerStatCellRenderer(true);
        ERROR_RENDERER = new ErrorRenderer();
        FLOAT_RENDERER = new FloatStatCellRenderer();
    }

    /**
     * Return a customizer that enables nested table headers.
     */
    public TableCustomizer getTableCustomizer() {
        // Column groups in customizePane and the per-type customize methods are added only when a
        // table header is a NestedTableHeader, which a JideTable uses once nested headers are
        // switched on here.
        return new TableCustomizer() {
            @Override
            public void customize(JTable table) {
                if (table instanceof JideTable) {
                    ((JideTable) table).setNestedTableHeader(true);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    public void updateStatType(IpslaStatType statType) {
        // The listener is removed while the columns are rebuilt so that selection changes caused
        // by the stat-type switch are not reported to the parent; it is added back as the last
        // step.
        deactivateListSelectionListener();
        JTable headerTable = getRowHeaderTable();
        // save table selection and sort column
        int[] selection = TableUtils.saveSelection(headerTable);
        // The selection saved just above and this sort preference string are reapplied after
        // customizePane, so the user keeps the sort and selection across the layout change. The
        // row-header table must be a SortableTable or this cast fails.
        String pref = TableUtils.getSortableTablePreference((SortableTable) headerTable);
        // update the model
        model.setStatType(statType);
        // customize tables and renderers
        customizePane();
        // restore sort column
        if (pref != null) {
            // A null preference means nothing was saved, and the sort is left as the rebuilt table
            // has it.
            TableUtils.setSortableTablePreference((SortableTable) headerTable, pref);
        }
        if (selection != null) {
            // Restores the selection captured before the model changed; skipped when none was
            // saved.
            TableUtils.loadSelection(headerTable, selection);
        }
        // Re-registers the listener only after sort and selection are restored, so those
        // restorations are not reported to the parent either.
        activateListSelectionListener();

    }

    // Builds a header group from view column indices of the table's column model; each index must
    // exist, since getColumn throws for an index out of range. Example: {3, 4} with "Latency(ms)"
    // puts the main table's fourth and fifth columns under one label.
    private TableColumnGroup createTableColumnGroupForColumns(JTable table, String groupName, int[] cols) {
        TableColumnGroup columnGroup = new TableColumnGroup(groupName);
        for (int col : cols) {
            columnGroup.add(table.getColumnModel().getColumn(col));
        }

        return columnGroup;
    }

    // Public and rerun by updateStatType, so every step here has to tolerate running again on the
    // same tables.
    public void customizePane() {
        JTable headerTable = getRowHeaderTable();

        // Drops the registration made by an earlier run so the listener is not attached twice to
        // the row-header table.
        if (mouseListenerAdded) {
            headerTable.removeMouseListener(mouseListener);
        }

        // Both the main viewport and the row-header viewport take the row-header table's
        // background, so the area below the last row matches the table.
        this.getViewport().setBackground(headerTable.getBackground());
        this.getRowHeader().setBackground(headerTable.getBackground());

        // Column reordering stays off in both tables because renderers and groups are assigned by
        // fixed column index.
        headerTable.getTableHeader().setReorderingAllowed(false);

        // customize row header table
        TableColumn scheduledColumn = headerTable.getColumnModel().getColumn(0);
        // Row-header layout is fixed by index: column 0 shows status icons, and columns 1 and 2
        // show ids through the same id renderer.
        scheduledColumn.setPreferredWidth(50);
        scheduledColumn.setWidth(50);
        scheduledColumn.setCellRenderer(STATUS_RENDERER);
        TableColumn idColumn = headerTable.getColumnModel().getColumn(1);
        idColumn.setPreferredWidth(40);
        idColumn.setWidth(40);
        idColumn.setCellRenderer(ID_RENDERER);

        TableColumn groupIdColumn = headerTable.getColumnModel().getColumn(2);
        groupIdColumn.setPreferredWidth(65);
        groupIdColumn.setWidth(65);
        groupIdColumn.setCellRenderer(ID_RENDERER);

        // the type column is only present when no single test type is shown
        if (model.getTestType() == null) {
            // When the model has no single test type, column 3 of the row-header table can be the
            // type column; its renderer is set only when the header text is exactly "Type", so
            // another column at that index keeps its renderer.
            TableColumn typeColumn = headerTable.getColumnModel().getColumn(3);
            if (typeColumn.getHeaderValue().equals("Type")) {
                typeColumn.setCellRenderer(TYPE_RENDERER);
            }
        }

        // customize main table
        JTable mainTable = getMainTable();

        if (mouseListenerAdded) {
            mainTable.removeMouseListener(mouseListener);
        }

        mainTable.getTableHeader().setReorderingAllowed(false);

        // Set table sizes
        TableColumn tagColumn = mainTable.getColumnModel().getColumn(0);
        // The first three main-table columns are the property columns, 150 pixels each; the third
        // also gets the destination renderer that shows mapped addresses by name.
        tagColumn.setPreferredWidth(150);
        tagColumn.setWidth(150);
        TableColumn nameColumn = mainTable.getColumnModel().getColumn(1);
        nameColumn.setPreferredWidth(150);
        nameColumn.setWidth(150);
        TableColumn destColumn = mainTable.getColumnModel().getColumn(2);
        destColumn.setPreferredWidth(150);
        destColumn.setWidth(150);
        destColumn.setCellRenderer(DEST_RENDERER);

        // Customize headers
        if (mainTable.getTableHeader() instanceof NestedTableHeader) {
            NestedTableHeader header = (NestedTableHeader) mainTable.getTableHeader();
            int[] columns = {
                    0, 1, 2
            };
            // These three property columns form the "Properties" group for every stat type and
            // test type.
            header.addColumnGroup(createTableColumnGroupForColumns(mainTable, "Properties", columns));
        }

        // Insert specifics for each type of stat

        int columnCount = mainTable.getColumnModel().getColumnCount();

        // The stat type decides the trailing columns, counted back from the end of the column
        // model; the per-type customize method runs afterwards, so its fixed-index renderers win
        // wherever they overlap the columns set here.
        switch (model.getIpslaStatType()) {

        case Current: {

            // Current layout: the second-to-last column shows whole numbers and the last shows
            // error codes. Example: with 12 columns, column 10 gets INTEGER_RENDERER and column 11
            // ERROR_RENDERER.
            TableColumn attemptsColumn = mainTable.getColumnModel().getColumn(columnCount - 2);
            attemptsColumn.setWidth(200);

            // All Current types contain errors
            attemptsColumn.setCellRenderer(INTEGER_RENDERER);

            // The last column holds IpslaErrorCode values, shown as coloured descriptions by
            // ERROR_RENDERER.
            TableColumn errorColumn = mainTable.getColumnModel().getColumn(columnCount - 1);
            errorColumn.setWidth(200);

            errorColumn.setCellRenderer(ERROR_RENDERER);

            break;
        }

        case Averages: {

            // Averages layout: the last eight columns get INTEGER_RENDERER but only the last seven
            // are grouped as "Errors", so the eighth-from-last column is whole-number yet outside
            // the group. Example: with 20 columns, columns 12 to 19 get the renderer and 13 to 19
            // form the group.
            int numIntCol = 8;
            for (int i = columnCount - 1; i >= columnCount - numIntCol; i--) {
                mainTable.getColumnModel().getColumn(i).setCellRenderer(INTEGER_RENDERER);
            }

            // Without a nested header the renderers above still apply, but no "Errors" group is
            // created.
            if (mainTable.getTableHeader() instanceof NestedTableHeader) {
                NestedTableHeader header = (NestedTableHeader) mainTable.getTableHeader();
                int[] columns = {
                        columnCount - 7, columnCount - 6, columnCount - 5, columnCount - 4, columnCount - 3, columnCount - 2, columnCount - 1
                };
                header.addColumnGroup(createTableColumnGroupForColumns(mainTable, "Errors", columns));

            }

            break;

        }

        }
        // When the Current or Averages layout contains extra columns for
        // specific stat types
        // (Jitter, Video, HTTP) localize them.
        if (IpSla.Type.JITTER == model.getTestType()) {
            // Jitter, video, HTTP and ICMP jitter each have their own layout, any other non-null
            // test type gets the generic one, and a null test type keeps only the common layout
            // above.
            customizeJitterStatsPane();
        } else if (IpSla.Type.VIDEO == model.getTestType()) {
            customizeVideoStatsPane();
        } else if (IpSla.Type.HTTP == model.getTestType()) {
            customizeHttpStatsPane();
        } else if (IpSla.Type.ICMP_JITTER == model.getTestType()) {
            customizeIcmpJitterStatsPane();
        } else if (model.getTestType() != null) {
            customizeGenericStatsPane();
        }

        // add listeners
        headerTable.addMouseListener(mouseListener);
        // Listeners are added on every run; the removals earlier in this method keep the count at
        // one per table.
        mainTable.addMouseListener(mouseListener);

        // From here on, later runs know a registration exists and remove it first.
        mouseListenerAdded = true;

    }

    // Builds a context menu only for right-button events, with contents chosen by how many rows
    // the clicked table has selected. Items that change device configuration are always listed
    // when they apply, but disabled when the user lacks the advanced remote-configuration
    // capability.
    private void showPopup(MouseEvent me) {
        if (SwingUtilities.isRightMouseButton(me)) {
            JPopupMenu popup = new JPopupMenu();
            JTable table = (JTable) me.getSource();
            int[] selected = table.getSelectedRows();
            JMenuItem configureMenuItem;
            Capability requiredCapability = Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED;
            // Asks the client actions for the user's capabilities, with the parent's window as
            // owner; only whether the advanced capability is in the returned set is used.
            Set<Capability> access = this.services.getClientActions().requireCapabilityAccess(SwingUtilities.getWindowAncestor(this.parent), false,
                    requiredCapability);

            boolean haveCapabilityAccess = access.contains(requiredCapability);
            // Several rows: run and stop items are offered without checking each row's state,
            // because the start and stop methods later keep only the rows in the matching state.
            if (selected.length > 1) {
                configureMenuItem = popup.add(new AbstractAction("Run Selected Tests") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        startSelectedTests();
                    }
                });
                configureMenuItem.setEnabled(haveCapabilityAccess);
                configureMenuItem = popup.add(new AbstractAction("Run Selected Groups") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        startSelectedGroups();
                    }
                });
                configureMenuItem.setEnabled(haveCapabilityAccess);
                popup.addSeparator();
                configureMenuItem = popup.add(new AbstractAction("Stop Selected Tests") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        stopSelectedTests();
                    }
                });
                configureMenuItem.setEnabled(haveCapabilityAccess);
            } else if (selected.length == 1) {
                // single selection: offer the report and the run/stop actions
                JTable mainTable = getMainTable();
                // Lowest selected main-table row, which is the one selected row here; it is
                // converted to a model row before the dto lookup.
                int rowIndex = mainTable.getSelectionModel().getMinSelectionIndex();
                IpslaTestDto ipslaTestDto = getIpslaTestDtoAtRowIndex(mainTable.getModel(), rowIndex);

                // The report action opens this test's time-series report over the last hour,
                // sorted by passing results, with the threshold settings currently held by the
                // report service.
                IpslaTSReportSelection selection = new IpslaTSReportSelection(IpslaReportType.SINGLE_TEST_TIME_SERIES, ReportRange.LAST_HOUR,
                        IpslaReportSortOrder.PASSING, ipslaTestDto.getDeviceSerial(), ipslaTestDto.getId(), ipslaTestDto.getTestType());
                IpslaThresholdSettings settings = services.getCSPIpslaReportService().getIpslaThresholdSettings();
                selection.setIpslaThresholdSettings(settings);

                Action reportAction = new IpslaReportPopupAction(services, ReportViewConstants.SHOW_TS_REPORT, selection);
                popup.add(reportAction);

                // Run and stop items appear only when the device's config model is cached; without
                // it the menu holds just the report action.
                ConfigModel configModel = this.services.getConfigModelCache().getCachedValue(ipslaTestDto.getDeviceSerial());
                if (configModel != null) {
                    popup.addSeparator();
                    boolean isGroupScheduled = configModel.hasIpSlaGroupScheduleWithIpsla(ipslaTestDto.getId());
                    // Whether run or stop items appear follows isActive alone.
                    if (ipslaTestDto.isActive()) {
                        configureMenuItem = popup.add(new AbstractAction("Stop Selected Test") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                stopSelectedTests();
                            }
                        });
                        configureMenuItem.setEnabled(haveCapabilityAccess);
                        // The group item is added only when the config model has a group schedule
                        // containing this test id.
                        if (isGroupScheduled) {
                            configureMenuItem = popup.add(new AbstractAction("Stop Selected Group") {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    stopSelectedGroups();
                                }
                            });
                            configureMenuItem.setEnabled(haveCapabilityAccess);

                        }
                    } else {
                        configureMenuItem = popup.add(new AbstractAction("Run Selected Test") {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                startSelectedTests();
                            }
                        });
                        configureMenuItem.setEnabled(haveCapabilityAccess);
                        if (isGroupScheduled) {
                            configureMenuItem = popup.add(new AbstractAction("Run Selected Group") {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    startSelectedGroups();
                                }
                            });
                            configureMenuItem.setEnabled(haveCapabilityAccess);

                        }
                    }

                }

            }

            // With nothing selected no item was added, and no menu is shown.
            if (popup.getComponentCount() > 0) {
                popup.show(me.getComponent(), me.getX(), me.getY());
            }
        }
    }

    // Jitter layout on main-table columns from index 3, right after the three property columns.
    // Current shows float latency and jitter pairs, two loss counts that turn orange above zero
    // and MOS in column 9; Averages shows two latency triples nested by direction, then jitter,
    // loss and two MOS columns.
    private void customizeJitterStatsPane() {
        JTable table = getMainTable();

        if (table.getTableHeader() instanceof NestedTableHeader) {
            NestedTableHeader header = (NestedTableHeader) table.getTableHeader();

            switch (model.getIpslaStatType()) {

            case Current: {

                // Customize Column Renderers
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(6).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(7).setCellRenderer(VALUE_SENSITIVE_INTEGER_RENDERER);
                table.getColumnModel().getColumn(8).setCellRenderer(VALUE_SENSITIVE_INTEGER_RENDERER);
                table.getColumnModel().getColumn(9).setCellRenderer(MOS_RENDERER);
                // Columns 3 to 8 are grouped in pairs; column 9 (MOS) is left outside any group in
                // the Current layout.
                int[] columns1 = {
                        3, 4
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Latency(ms)", columns1));
                int[] columns2 = {
                        5, 6
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Jitter(ms)", columns2));
                int[] columns3 = {
                        7, 8
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Loss(packets)", columns3));
                break;
            }

            case Averages: {
                // customize column cell renderers
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(6).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(7).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(8).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(9).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(10).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(11).setCellRenderer(INTEGER_RENDERER);
                table.getColumnModel().getColumn(12).setCellRenderer(INTEGER_RENDERER);
                table.getColumnModel().getColumn(13).setCellRenderer(MOS_RENDERER);
                table.getColumnModel().getColumn(14).setCellRenderer(MOS_RENDERER);

                // Two-level group: the outer "Latency(ms)" group holds the "Src->Dst" and
                // "Dst->Src" subgroups rather than columns directly.
                TableColumnGroup lat = new TableColumnGroup("Latency(ms)");
                int[] columns4 = {
                        3, 4, 5
                };
                lat.add(createTableColumnGroupForColumns(table, "Src->Dst", columns4));
                int[] columns5 = {
                        6, 7, 8
                };
                lat.add(createTableColumnGroupForColumns(table, "Dst->Src", columns5));

                header.addColumnGroup(lat);

                int[] columns6 = {
                        9, 10
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Jitter(ms)", columns6));
                int[] columns7 = {
                        11, 12
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Loss(packets)", columns7));
                int[] columns8 = {
                        13, 14
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "MOS", columns8));
                break;
            }

            }
        }

    }

    // ICMP jitter follows the jitter layout with fewer columns: Current ends with a single loss
    // column 7 and Averages with one whole-number column 11, and neither has MOS.
    private void customizeIcmpJitterStatsPane() {
        JTable table = getMainTable();

        if (table.getTableHeader() instanceof NestedTableHeader) {
            NestedTableHeader header = (NestedTableHeader) table.getTableHeader();

            switch (model.getIpslaStatType()) {

            case Current: {
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(6).setCellRenderer(FLOAT_RENDERER);
                // Column 7 turns orange for any positive count but, unlike the jitter layout, is
                // not placed in a group.
                table.getColumnModel().getColumn(7).setCellRenderer(VALUE_SENSITIVE_INTEGER_RENDERER);

                int[] columns1 = {
                        3, 4
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Latency(ms)", columns1));
                int[] columns2 = {
                        5, 6
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Jitter(ms)", columns2));
                break;
            }

            case Averages: {
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(6).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(7).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(8).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(9).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(10).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(11).setCellRenderer(INTEGER_RENDERER);

                TableColumnGroup lat = new TableColumnGroup("Latency(ms)");
                int[] columns4 = {
                        3, 4, 5
                };
                lat.add(createTableColumnGroupForColumns(table, "Src->Dst", columns4));
                int[] columns5 = {
                        6, 7, 8
                };
                lat.add(createTableColumnGroupForColumns(table, "Dst->Src", columns5));

                header.addColumnGroup(lat);

                int[] columns6 = {
                        9, 10
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Jitter(ms)", columns6));
                break;
            }

            }
        }

    }

    // Video adjusts renderers only in the Current layout and adds no groups, so in Averages the
    // trailing whole-number renderers from customizePane are left as set.
    private void customizeVideoStatsPane() {

        JTable table = getMainTable();

        if (table.getTableHeader() instanceof NestedTableHeader) {

            switch (model.getIpslaStatType()) {

            case Current: {

                // Customize cell renderers

                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(6).setCellRenderer(VALUE_SENSITIVE_INTEGER_RENDERER);
                table.getColumnModel().getColumn(7).setCellRenderer(INTEGER_RENDERER);
                table.getColumnModel().getColumn(8).setCellRenderer(INTEGER_RENDERER);
                break;
            }

            }
        }
    }

    // HTTP layout: Current groups three float latency columns; Averages shows nine float columns
    // in three groups of three, then two whole-number error columns grouped together.
    private void customizeHttpStatsPane() {
        JTable table = getMainTable();
        table.getTableHeader().setReorderingAllowed(false);

        if (table.getTableHeader() instanceof NestedTableHeader) {
            NestedTableHeader header = (NestedTableHeader) table.getTableHeader();

            switch (model.getIpslaStatType()) {

            case Current: {
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                int[] columns1 = {
                        3, 4, 5
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Round Trip Latency  by Protocol(ms)", columns1));
                break;
            }

            case Averages: {
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(6).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(7).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(8).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(9).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(10).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(11).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(12).setCellRenderer(INTEGER_RENDERER);
                table.getColumnModel().getColumn(13).setCellRenderer(INTEGER_RENDERER);
                int[] columns4 = {
                        3, 4, 5
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Round Trip Latency(ms)", columns4));
                int[] columns5 = {
                        6, 7, 8
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Round Trip Latency by Protocol(ms)", columns5));
                int[] columns6 = {
                        9, 10, 11
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Timeout(ms)", columns6));

                int[] columns7 = {
                        12, 13
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Errors(packets)", columns7));
                break;
            }

            }
        }

    }

    // Used for any single test type without its own layout: one float column 3 for Current, and
    // three float columns grouped as round-trip latency for Averages.
    private void customizeGenericStatsPane() {
        JTable table = getMainTable();
        table.getTableHeader().setReorderingAllowed(false);

        if (table.getTableHeader() instanceof NestedTableHeader) {
            NestedTableHeader header = (NestedTableHeader) table.getTableHeader();

            switch (model.getIpslaStatType()) {
            case Current: {
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                break;
            }

            case Averages: {
                // Customize cell renderers
                table.getColumnModel().getColumn(3).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(4).setCellRenderer(FLOAT_RENDERER);
                table.getColumnModel().getColumn(5).setCellRenderer(FLOAT_RENDERER);
                int[] columns2 = {
                        3, 4, 5
                };
                header.addColumnGroup(createTableColumnGroupForColumns(table, "Round Trip Latency(ms)", columns2));
                break;
            }

            }
        }
    }

    /**
     * Update the model with the new Ip Sla test dtos for the given device.
     * 
     * @param ipslaTestDtos
     *            The list of IP SLA test dtos for the device. If null, then do nothing. An empty list is passed on to the model.
     */
    public void updateTestDtos(DeviceSerial deviceSerial, List<K> ipslaTestDtos) {
        // Only this device's dtos are handed over; the model decides how they merge with rows of
        // other devices.
        if (ipslaTestDtos != null) {
            model.updateTestDtos(deviceSerial, ipslaTestDtos);
        }
    }

    public IpSla.Type getTestType() {
        return model.getTestType();
    }

    /**
     * Shows the IP SLA Manage dialog for the currently selected test.
     */
    public void manageTests() {
        // The row-header table decides whether anything is selected, but the test comes from the
        // lowest selected row of the main table, so with several rows selected only that one test
        // is opened.
        JTable headerTable = getRowHeaderTable();
        int[] selection = headerTable.getSelectedRows();
        if (selection.length > 0) {
            JTable mainTable = getMainTable();
            int rowIndex = mainTable.getSelectionModel().getMinSelectionIndex();
            manageTest(getIpslaTestDtoAtRowIndex(mainTable.getModel(), rowIndex));
        }
    }

    /**
     * Get the IpslaTestDto related to the row in the model passed in.
     */
    private IpslaTestDto getIpslaTestDtoAtRowIndex(TableModel tableModel, int rowIndex) {
        // The tables show a sorted and filtered view, so a view row is first mapped through the
        // wrapper models to the underlying model row. Example: after sorting, view row 0 may map
        // to model row 5, and reading model row 0 would return a different test.
        int actualRowIndex = TableModelWrapperUtils.getActualRowAt(tableModel, rowIndex);
        return model.getTestAtRow(actualRowIndex);
    }

    // Scans every model row rather than only rows the view shows, so callers get all of a device's
    // tests even when filtering hides some.
    private List<IpslaTestDto> getIpslaTestDtosWithSerial(DeviceSerial serial) {
        List<IpslaTestDto> dtos = new ArrayList<IpslaTestDto>();
        for (int i = 0; i < model.getRowCount(); i++) {
            IpslaTestDto testDto = model.getTestAtRow(i);
            if (testDto.getDeviceSerial().equals(serial)) {
                dtos.add(testDto);
            }
        }
        return dtos;
    }

    // A test counts as inactive only when it is neither active nor scheduled; the active filter
    // below is the exact complement, so each test falls into exactly one of the two lists.
    private List<IpslaTestDto> getInactiveIpslaTestDtosWithSerial(DeviceSerial serial) {
        List<IpslaTestDto> dtos = new ArrayList<IpslaTestDto>();
        for (IpslaTestDto dto : getIpslaTestDtosWithSerial(serial)) {
            if (!dto.isActive() && !dto.isScheduled()) {
                dtos.add(dto);
            }
        }
        return dtos;
    }

    private List<IpslaTestDto> getActiveIpslaTestDtosWithSerial(DeviceSerial serial) {
        List<IpslaTestDto> dtos = new ArrayList<IpslaTestDto>();
        for (IpslaTestDto dto : getIpslaTestDtosWithSerial(serial)) {
            if (dto.isActive() || dto.isScheduled()) {
                dtos.add(dto);
            }
        }
        return dtos;
    }

    // Opens the manage dialog for this test's device and id, with the parent frame of this pane as
    // owner and an empty string as the third argument.
    private void manageTest(IpslaTestDto test) {
        DeviceSerial serial = test.getDeviceSerial();
        String id = test.getId();
        this.services.getIpslaClientActions().showManageIpSlaDlg(SdfUiUtils.getParentFrame(this), serial, "", id);
    }

    /**
     * Starts the currently selected IP SLA tests. WARNING: If you run from a status table row that represents a test schedule, the test will be removed from the group and scheduled individually.
     */
    public void startSelectedTests() {
        // Only selected rows that are neither active nor scheduled take part, and when none
        // qualify no prompt appears. The prompt used warns that grouped tests get scheduled
        // individually; after consent one start request goes out per device.
        Map<DeviceSerial, List<String>> tests = getSelectedInactiveTests();
        if (tests.size() > 0) {
            // Zero means proceed, and the prompt method also returns zero without asking when the
            // user has switched the prompt off.
            if (0 == this.showStartStopRemoveGroupTestIpSlaPromptDialog()) {
                for (Map.Entry<DeviceSerial, List<String>> entry : tests.entrySet()) {
                    this.services.getIpslaClientActions().startIpSlaTests(JideSwingUtilities.getFrame(this), entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Starts the group schedules linked to the selected inactive tests, one request per device,
    // after the plain prompt without the group-rescheduling warning.
    public void startSelectedGroups() {
        Map<DeviceSerial, List<String>> tests = getSelectedInactiveTests();
        if (tests.size() > 0) {
            int showStartStopIpSlaPromptDialog = this.showStartStopIpSlaPromptDialog();
            if (0 == showStartStopIpSlaPromptDialog) {
                for (Map.Entry<DeviceSerial, List<String>> entry : tests.entrySet()) {
                    this.services.getIpslaClientActions().startIpSlaGroupSchedules(JideSwingUtilities.getFrame(this), entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Stops the group schedules linked to the selected active or scheduled tests, one request per
    // device, after the plain prompt.
    public void stopSelectedGroups() {
        Map<DeviceSerial, List<String>> tests = getSelectedActiveTests();
        if (tests.size() > 0) {
            int showStartStopIpSlaPromptDialog = this.showStartStopIpSlaPromptDialog();
            if (0 == showStartStopIpSlaPromptDialog) {
                for (Map.Entry<DeviceSerial, List<String>> entry : tests.entrySet()) {
                    this.services.getIpslaClientActions().stopIpSlaGroupSchedules(JideSwingUtilities.getFrame(this), entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Stops the currently selected IP SLA tests.
     */
    public void stopSelectedTests() {
        // Only selected rows that are active or scheduled take part; they are stopped per device
        // after the group-rescheduling prompt.
        Map<DeviceSerial, List<String>> tests = getSelectedActiveTests();
        if (tests.size() > 0) {
            if (0 == this.showStartStopRemoveGroupTestIpSlaPromptDialog()) {
                for (Map.Entry<DeviceSerial, List<String>> entry : tests.entrySet()) {
                    this.services.getIpslaClientActions().stopIpSlaTests(JideSwingUtilities.getFrame(this), entry.getKey(), entry.getValue());
                }
            }
        }
    }

    // Groups selected inactive rows by device in selection order. Example: selected rows for
    // device X test 1, device Y test 4 and device X test 2 give {X: [1, 2], Y: [4]}, so each
    // device receives one request.
    private Map<DeviceSerial, List<String>> getSelectedInactiveTests() {
        JTable headerTable = getRowHeaderTable();
        int[] selection = headerTable.getSelectedRows();
        Map<DeviceSerial, List<String>> tests = new HashMap<DeviceSerial, List<String>>();
        for (int rowIndex : selection) {
            IpslaTestDto test = getIpslaTestDtoAtRowIndex(headerTable.getModel(), rowIndex);
            if (!test.isActive() && !test.isScheduled()) {
                DeviceSerial serial = test.getDeviceSerial();
                // The first id for a device creates its list; later ids append to the same list.
                List<String> ids = tests.get(serial);
                if (ids == null) {
                    ids = new ArrayList<String>();
                }
                ids.add(test.getId());
                tests.put(serial, ids);
            }
        }
        return tests;
    }

    // Same grouping as getSelectedInactiveTests, applied to rows that are active or scheduled.
    private Map<DeviceSerial, List<String>> getSelectedActiveTests() {
        JTable headerTable = getRowHeaderTable();
        int[] selection = headerTable.getSelectedRows();
        Map<DeviceSerial, List<String>> tests = new HashMap<DeviceSerial, List<String>>();
        for (int rowIndex : selection) {
            IpslaTestDto test = getIpslaTestDtoAtRowIndex(headerTable.getModel(), rowIndex);
            if (test.isActive() || test.isScheduled()) {
                DeviceSerial serial = test.getDeviceSerial();
                List<String> ids = tests.get(serial);
                if (ids == null) {
                    ids = new ArrayList<String>();
                }
                ids.add(test.getId());
                tests.put(serial, ids);
            }
        }
        return tests;
    }

    // Devices come from the selected rows, but the tests come from every model row of those
    // devices, so inactive tests of a selected device are started even when they are not
    // themselves selected or are filtered out.
    public void startAllTestsOnSelectedDevices() {
        List<DeviceSerial> serials = getSelectedDeviceSerials();
        Map<DeviceSerial, List<String>> testMap = new HashMap<DeviceSerial, List<String>>();
        for (DeviceSerial serial : serials) {
            List<String> inactiveIds = new ArrayList<String>();
            for (IpslaTestDto dto : getInactiveIpslaTestDtosWithSerial(serial)) {
                inactiveIds.add(dto.getId());
            }
            // Devices with no inactive test are left out, so an empty map means there is nothing
            // to start.
            if (inactiveIds.size() > 0) {
                testMap.put(serial, inactiveIds);
            }
        }
        // All devices go to the client actions in one call, after one prompt.
        if (testMap.size() > 0) {
            int showStartStopDialog = showStartStopIpSlaPromptDialog();
            if (0 == showStartStopDialog) {
                this.services.getIpslaClientActions().startAllIpSlaTestsForDevices(JideSwingUtilities.getFrame(this), testMap);
            }
        }
    }

    // Mirror of startAllTestsOnSelectedDevices for tests that are active or scheduled.
    public void stopAllTestsOnSelectedDevices() {
        Map<DeviceSerial, List<String>> testMap = new HashMap<DeviceSerial, List<String>>();
        for (DeviceSerial serial : getSelectedDeviceSerials()) {
            List<String> activeIds = new ArrayList<String>();
            for (IpslaTestDto dto : getActiveIpslaTestDtosWithSerial(serial)) {
                activeIds.add(dto.getId());
            }
            if (activeIds.size() > 0) {
                testMap.put(serial, activeIds);
            }
        }
        if (testMap.size() > 0) {
            int showStartStopDialog = showStartStopIpSlaPromptDialog();
            if (0 == showStartStopDialog) {
                this.services.getIpslaClientActions().stopAllIpSlaTestsForDevices(JideSwingUtilities.getFrame(this), testMap);
            }
        }

    }

    // Devices come from the rows the row-header table shows, then each device's inactive tests
    // from the full model; a device whose rows are all filtered out is not included.
    public void startAllTests() {
        Map<DeviceSerial, List<String>> testMap = new HashMap<DeviceSerial, List<String>>();
        for (DeviceSerial serial : getAllDeviceSerials()) {
            List<String> inactiveIds = new ArrayList<String>();
            for (IpslaTestDto dto : getInactiveIpslaTestDtosWithSerial(serial)) {
                inactiveIds.add(dto.getId());
            }
            if (inactiveIds.size() > 0) {
                testMap.put(serial, inactiveIds);
            }
        }
        if (testMap.size() > 0) {
            int showStartStopDialog = showStartStopIpSlaPromptDialog();
            if (0 == showStartStopDialog) {
                this.services.getIpslaClientActions().startAllIpSlaTestsForDevices(JideSwingUtilities.getFrame(this), testMap);
            }
        }
    }

    // Mirror of startAllTests for tests that are active or scheduled.
    public void stopAllTests() {
        Map<DeviceSerial, List<String>> testMap = new HashMap<DeviceSerial, List<String>>();
        for (DeviceSerial serial : getAllDeviceSerials()) {
            List<String> activeIds = new ArrayList<String>();
            for (IpslaTestDto dto : getActiveIpslaTestDtosWithSerial(serial)) {
                activeIds.add(dto.getId());
            }
            if (activeIds.size() > 0) {
                testMap.put(serial, activeIds);
            }
        }
        if (testMap.size() > 0) {
            int showStartStopDialog = showStartStopIpSlaPromptDialog();
            if (0 == showStartStopDialog) {
                this.services.getIpslaClientActions().stopAllIpSlaTestsForDevices(JideSwingUtilities.getFrame(this), testMap);
            }
        }
    }

    // Returns zero without showing anything when the preference for DialogKey is off; otherwise
    // returns the dialog's answer, which every caller compares with zero before acting.
    private int showStartStopIpSlaPromptDialog() {
        int response = 0;
        if (preferences.getConfirmDlgPreference(DialogKey)) {
            String message = "This action will be saved and change the device configuration. Do you want to continue?";
            response = SDFConfirmDialog.showSDFConfirmationDialog(preferences, JideSwingUtilities.getFrame(this), DialogKey, message, "Confirm IP SLA Action");
        }
        return response;
    }

    // Same flow as showStartStopIpSlaPromptDialog, but the message warns that grouped tests will
    // be scheduled individually; the single-test start and stop paths use it.
    private int showStartStopRemoveGroupTestIpSlaPromptDialog() {
        int response = 0;
        if (preferences.getConfirmDlgPreference(DialogKey)) {
            String message = "This action will be saved and change the device configuration. IP SLA tests scheduled in groups will be scheduled individually.  Do you want to continue?";
            response = SDFConfirmDialog.showSDFConfirmationDialog(preferences, JideSwingUtilities.getFrame(this), DialogKey, message, "Confirm IP SLA Action");
        }
        return response;
    }

    // Unique serials of the selected rows in first-selected order, deduplicated by a linear
    // contains check on the list.
    private List<DeviceSerial> getSelectedDeviceSerials() {
        List<DeviceSerial> list = new ArrayList<DeviceSerial>();
        JTable headerTable = getRowHeaderTable();
        int[] selection = headerTable.getSelectedRows();
        for (int rowIndex : selection) {
            IpslaTestDto test = getIpslaTestDtoAtRowIndex(headerTable.getModel(), rowIndex);
            DeviceSerial deviceSerial = test.getDeviceSerial();
            if (!list.contains(deviceSerial)) {
                list.add(deviceSerial);
            }
        }
        return list;
    }

    // Serials of every row the row-header table shows; the HashSet drops duplicates and gives no
    // particular order.
    private Collection<DeviceSerial> getAllDeviceSerials() {
        Set<DeviceSerial> serials = new HashSet<DeviceSerial>();
        JTable headerTable = getRowHeaderTable();
        for (int i = 0; i < headerTable.getRowCount(); i++) {
            IpslaTestDto test = getIpslaTestDtoAtRowIndex(headerTable.getModel(), i);
            DeviceSerial serial = test.getDeviceSerial();
            serials.add(serial);
        }
        return serials;
    }

    /**
     * Write all header, row header and main table data to report
     * 
     * @param out
     *            the writer receiving the CSV data
     * @throws IOException
     */
    public void writeOutIpSlaTableData(FileWriter out) throws IOException {

        // Write column names
        for (int i = 0; i < model.getColumnCount(); i++) {
            // Header line: each name is qualified by its group labels and followed by a comma,
            // except the last, which is followed by the platform line separator.
            String separator = ",";
            if (i == model.getColumnCount() - 1) {
                separator = System.getProperty("line.separator");
            }
            out.write(getNestedHeaderColumnName(i) + separator);
        }

        // Write data

        for (int r = 0; r < model.getRowCount(); r++) {
            // Cells are read from the status model directly rather than through the table view, so
            // the file does not follow the table's sorting or filtering. Each cell, the last
            // included, is followed by a comma.
            for (int c = 0; c < model.getColumnCount(); c++) {
                String s = "";
                Object obj = model.getValueAt(r, c);
                // Null cells become empty fields.
                if (obj != null) {
                    s = obj.toString();
                    if (obj instanceof Boolean) {
                        // Only a Boolean in column 0 becomes Running or Stopped; Booleans in other
                        // columns keep their true or false text.
                        if (c == 0) {
                            s = (Boolean) obj ? "Running" : "Stopped";
                        }
                    } else if (obj instanceof IpslaTestStatus) {
                        s = ((IpslaTestStatus) obj).getToolTipText();
                    } else if (obj instanceof IpslaErrorCode) {
                        s = ((IpslaErrorCode) obj).getDescription();
                    }
                    // Remove all commas and line breaks from data as this is a csv file.
                    s = s.replace(',', ' ');
                    // Only the platform's own line separator sequence is removed; on a system
                    // using \r\n, a lone \n inside a value would remain.
                    s = s.replace(System.getProperty("line.separator"), " ");
                }
                out.write(s + ",");
            }
            // Ends the row; after all rows an extra line separator leaves a blank line before
            // whatever the writer receives next.
            out.write(System.getProperty("line.separator"));
        }

        // Write a blank line for separation between tables
        out.write(System.getProperty("line.separator"));

    }

    /**
     * Qualify table column names to their header group names.
     */
    private String getNestedHeaderColumnName(int col) {

        // Indices here are model columns; they match the main-table indices used in the customize
        // methods plus three, so jitter Current latency columns 3 and 4 appear here as 6 and 7.
        String name = model.getColumnName(col);

        // The test type and the stat type determine which sub-columns exist.

        IpSla.Type testType = model.getTestType();
        IpslaStatType statType = model.getIpslaStatType();

        // A null test type leaves every name unchanged. Example: with a jitter Averages layout, a
        // column at index 12 named N is written as "Jitter(ms) N".
        if (testType != null) {
            switch (testType) {
            case JITTER:
                if (statType == IpslaStatType.Current) {
                    switch (col) {
                    case 6:
                    case 7:
                        name = "Latency(ms) " + name;
                        break;
                    case 8:
                    case 9:
                        name = "Jitter(ms) " + name;
                        break;
                    case 10:
                    case 11:
                        name = "Loss(packets) " + name;
                        break;
                    }
                } else if (statType == IpslaStatType.Averages) {
                    switch (col) {
                    case 6:
                    case 7:
                    case 8:
                        name = "Latency(ms) Src->Dst " + name;
                        break;
                    case 9:
                    case 10:
                    case 11:
                        name = "Latency(ms) Dst->Src " + name;
                        break;
                    case 12:
                    case 13:
                        name = "Jitter(ms) " + name;
                        break;
                    case 14:
                    case 15:
                        name = "Loss(packets) " + name;
                        break;
                    case 16:
                    case 17:
                        name = "MOS " + name;
                        break;
                    }
                }
                break;
            // ICMP jitter uses the jitter ranges but a single loss column, 10 for Current and 14
            // for Averages, and no MOS columns.
            case ICMP_JITTER:
                if (statType == IpslaStatType.Current) {
                    switch (col) {
                    case 6:
                    case 7:
                        name = "Latency(ms) " + name;
                        break;
                    case 8:
                    case 9:
                        name = "Jitter(ms) " + name;
                        break;
                    case 10:
                        name = "Loss(packets) " + name;
                        break;
                    }
                } else if (statType == IpslaStatType.Averages) {
                    switch (col) {
                    case 6:
                    case 7:
                    case 8:
                        name = "Latency(ms) Src->Dst " + name;
                        break;
                    case 9:
                    case 10:
                    case 11:
                        name = "Latency(ms) Dst->Src " + name;
                        break;
                    case 12:
                    case 13:
                        name = "Jitter(ms) " + name;
                        break;
                    case 14:
                        name = "Loss(packets) " + name;
                        break;
                    }
                }
                break;
            case VIDEO:
                break;
            case HTTP:
                if (statType == IpslaStatType.Current) {
                    switch (col) {
                    case 6:
                    case 7:
                    case 8:
                        name = "Round Trip Latency by Protocol(ms) " + name;
                        break;
                    }
                } else if (statType == IpslaStatType.Averages) {
                    switch (col) {
                    case 6:
                    case 7:
                    case 8:
                        name = "Round Trip Latency(ms) " + name;
                        break;
                    case 9:
                    case 10:
                    case 11:
                        name = "Round Trip Latency by Protocol(ms) " + name;
                        break;
                    case 12:
                    case 13:
                    case 14:
                        name = "Timeout(ms) " + name;
                        break;
                    case 15:
                    case 16:
                        name = "Errors(packets) " + name;
                        break;
                    }
                }
                break;
            // Video names are never prefixed, and other types are prefixed only for Averages
            // columns 6 to 8.
            default:
                switch (col) {
                case 6:
                case 7:
                case 8:
                    if (statType == IpslaStatType.Averages) {
                        name = "Round Trip Latency(ms) " + name;
                    }
                    break;
                }
                break;
            }
        }

        return name;
    }

    // Converts each selected main-table view row to its test and returns (device serial, test id)
    // pairs; two rows for the same pair collapse into one entry.
    private Set<Pair<DeviceSerial, String>> getSelectedTestIds() {
        JTable mainTable = getMainTable();
        int[] selection = mainTable.getSelectedRows();
        Set<Pair<DeviceSerial, String>> set = new HashSet<Pair<DeviceSerial, String>>();
        for (int rowIndex : selection) {
            IpslaTestDto test = getIpslaTestDtoAtRowIndex(mainTable.getModel(), rowIndex);
            DeviceSerial deviceSerial = test.getDeviceSerial();
            String id = test.getId();
            Pair<DeviceSerial, String> pair = new ImmutablePair<DeviceSerial, String>(deviceSerial, id);
            set.add(pair);
        }
        return set;
    }

    // Each call adds another registration on the Swing selection model, so calls have to alternate
    // with deactivateListSelectionListener or one change would be reported several times.
    public void activateListSelectionListener() {
        JTable headerTable = getRowHeaderTable();
        headerTable.getSelectionModel().addListSelectionListener(ipSlaListSelectionListener);
    }

    // Removing an unregistered listener has no effect, so deactivating twice is harmless.
    public void deactivateListSelectionListener() {
        JTable headerTable = getRowHeaderTable();
        headerTable.getSelectionModel().removeListSelectionListener(ipSlaListSelectionListener);
    }

    // Refreshes the tables from the model while the listener is off, so selection events caused by
    // the data change are not reported to the parent.
    public void refresh() {
        deactivateListSelectionListener();
        model.fireTableDataChanged();
        activateListSelectionListener();
    }

    /**
     * Select one or more tests in the table.
     * 
     * @param selectedTests
     *            The reference to the set of test currently selected.
     */
    protected void setSelectedTests(Set<Pair<DeviceSerial, String>> selectedTests) {
        // Skipped while the pane is not on screen, and when the requested set equals the last
        // known selection.
        if (!isShowing()) {
            return;
        }
        // return if no change
        if (currentSelectionSet.equals(selectedTests)) {
            return;
        }
        // Pairs requested now that were not in the last known selection; only these decide the
        // scroll target.
        Set addSet = CollectionUtils.setDifference(selectedTests, currentSelectionSet);

        JTable mainTable = getMainTable();
        mainTable.clearSelection();

        // Walks the rows the main table shows, selects those whose pair is requested and keeps the
        // highest row holding a newly added pair. Example: last {a}, requested {a, b} with b at
        // row 7 scrolls to row 7; a request that only removes pairs scrolls nowhere.
        int last = -1;
        for (int i = 0; i < mainTable.getRowCount(); i++) {
            IpslaTestDto test = getIpslaTestDtoAtRowIndex(mainTable.getModel(), i);
            DeviceSerial deviceSerial = test.getDeviceSerial();
            String id = test.getId();
            ImmutablePair<DeviceSerial, String> pair = new ImmutablePair<DeviceSerial, String>(deviceSerial, id);
            boolean selected = selectedTests.contains(pair);
            if (selected) {
                mainTable.getSelectionModel().addSelectionInterval(i, i);
                if (addSet.contains(pair)) {
                    last = i;
                }
            }
        }
        // The stored set takes every requested pair, including pairs whose rows are hidden by
        // filtering and were therefore not selected.
        currentSelectionSet.clear();
        currentSelectionSet.addAll(selectedTests);
        // Scrolling needs a SortableTable main table because of this cast.
        if (last >= 0) {
            ((SortableTable) mainTable).scrollRowToVisible(last);
        }
        // Lays the pane out again after the selection and scroll changes.
        this.revalidate();

    }

    /**
     * Listener that updates the buttons and passes changed selections on to the parent.
     */
    class IpSlaListSelectionListener implements ListSelectionListener {

        @Override
        public void valueChanged(ListSelectionEvent e) {
            // Ignores intermediate events while a selection is still being adjusted, so only the
            // final state of a drag is handled.
            if (e.getValueIsAdjusting()) {
                return;
            }
            parent.updateButtons();
            // Buttons are refreshed on every final change, but the controller hears only of
            // changes to the set of selected pairs.
            if (currentSelectionSet.equals(getSelectedTestIds())) {
                return;
            }
            currentSelectionSet = getSelectedTestIds();

            // The parent receives the set after CollectionUtils.toImmutableSet, while this pane
            // keeps its own set.
            parent.updateControllerSelection(CollectionUtils.toImmutableSet(currentSelectionSet));
        }

    }

    // A single click refreshes the buttons and a double click opens the manage dialog; a right
    // click that is not a double click runs the popup path, so a single right click does both the
    // refresh and the popup.
    class TableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent me) {
            // if clicked once in any table makes sure the button state is
            // enabled
            if (me.getClickCount() == 1) {
                parent.updateButtons();
            }
            // if double click, show the manage dlg
            if (me.getClickCount() == 2) {
                manageTests();
            }
            else if (SwingUtilities.isRightMouseButton(me)) {
                // Only SortableTable components get the popup; the clicked row is looked up in the
                // table that sent the event.
                if (me.getComponent() instanceof SortableTable) {
                    SortableTable table = (SortableTable) me.getSource();
                    int row = table.rowAtPoint(me.getPoint());
                    int[] selectedRows = table.getSelectedRows();
                    LOGGER.debug("Right-clicked row: {}, selectedRows: {}", row, selectedRows);
                    boolean containsRow = false;
                    for (int selectedRow : selectedRows) {
                        if (row == selectedRow) {
                            containsRow = true;
                            break;
                        }
                    }
                    // A right click outside the current selection selects just that row, while one
                    // inside a multi-row selection keeps it, so the popup can act on several rows.
                    if (!containsRow) {
                        table.setRowSelectionInterval(row, row);
                    }
                    showPopup(me);
                }
            }
        }

    }

    /**
     * Status Cell Renderer. Shows the icon of the status.
     * 
     */
    class StatusCellRenderer extends DefaultTableCellRenderer {

        /**
         * Clears the text from the default rendering so only an icon shows: an IpslaTestStatus
         * supplies its own icon and tooltip, and a Boolean picks the scheduled or not-scheduled
         * image and tooltip.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setText("");
            label.setHorizontalAlignment(SwingConstants.CENTER);
            if (value instanceof IpslaTestStatus) {
                Icon icon = ((IpslaTestStatus) value).getIcon();
                label.setIcon(icon);
                label.setToolTipText(((IpslaTestStatus) value).getToolTipText());
            } else if (value instanceof Boolean) {
                boolean scheduled = (Boolean) value;
                label.setIcon(scheduled ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/scheduled.png")
                        : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/not_scheduled.png"));
                label.setToolTipText(scheduled ? "Test is scheduled to run" : "Test is not scheduled to run");
            }
            return label;
        }
    }

    /**
     * Destination Cell Renderer. Shows the common name of the IP Address if it is mapped.
     * 
     */
    class DestCellRenderer extends DefaultTableCellRenderer {

        private IpAddressProperties properties = null;

        public DestCellRenderer(IpAddressProperties properties) {
            this.properties = properties;
        }

        /**
         * Mapped IPv4 addresses show their common name from the IP address properties and unmapped
         * ones their formatted address; any other value renders as usual.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // if value is an IPv4 address, try to convert it
            // to a string with mapping service
            if (value instanceof Ipv4Address) {
                MappingAddress mappingAddress = new MappingAddress((Ipv4Address) value);
                String destAddr = properties.hasMapping(mappingAddress) ? properties.getCommonName(mappingAddress) : ((Ipv4Address) value).format();

                return super.getTableCellRendererComponent(table, destAddr, isSelected, hasFocus, row, column);
            } else {
                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            }
        }
    }

    /**
     * MOS Cell Renderer. Modifies IPSLA measurement.
     * 
     */
    class MOSStatCellRenderer extends DefaultTableCellRenderer {
        private DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();

        /**
         * Float values are divided by 100 and shown right-aligned with exactly two decimals in the
         * default locale's format.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(SwingConstants.RIGHT);

            if (value instanceof Float) {
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                value = (Float) value / 100;
                // Results above 5 show as zero. Example: 412 gives 4.12 and shows as 4.12, while
                // 650 gives 6.5 and shows as 0.00.
                if ((Float) value > 5) {
                    value = 0f;
                }
                label.setText("" + df.format((Float) value));
            }
            return label;
        }
    }

    class IntegerStatCellRenderer extends DefaultTableCellRenderer {
        private DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        private boolean valueSensitive = false;

        public IntegerStatCellRenderer(boolean valueSensitive) {
            this.valueSensitive = valueSensitive;
        }

        /**
         * Float values are rounded to whole numbers using the default locale's grouping; in an
         * English locale 1234.6 shows as 1,235.
         */
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(SwingConstants.RIGHT);

            if (value instanceof Float) {
                Float f = (Float) value;
                df.setMaximumFractionDigits(0);
                df.setMinimumFractionDigits(0);
                label.setText("" + df.format(f));
                // Only the value-sensitive instance highlights, and only strictly positive values;
                // zero keeps the normal colours.
                if (valueSensitive && f > 0.0f) {
                    label.setForeground(new Color(255, 131, 0));
                } else {
                    // The foreground is set on every Float cell because the renderer's label is
                    // reused across cells, so an orange colour would otherwise carry over to the
                    // next cell painted.
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                }
            }
            return label;
        }
    }

    // Centres the default text; a value-sensitive instance paints true in red, and otherwise the
    // selection-aware default colours are restored on the reused label.
    class BooleanStatCellRenderer extends DefaultTableCellRenderer {
        private boolean valueSensitive = false;

        public BooleanStatCellRenderer(boolean valueSensitive) {
            this.valueSensitive = valueSensitive;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(SwingConstants.CENTER);

            if (value instanceof Boolean) {
                Boolean bool = (Boolean) value;
                if (valueSensitive && bool) {
                    label.setForeground(Color.RED);
                } else {
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                }
            }
            return label;
        }
    }

    // Shows the error code's description in green for Ok, in the table's normal or selection
    // colour for Other and None, and in red for every other code.
    class ErrorRenderer extends DefaultTableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value instanceof IpslaErrorCode) {
                IpslaErrorCode error = (IpslaErrorCode) value;
                if (error != null) {
                    String s = error.getDescription();
                    label.setText(s);
                }
                if (error == IpslaErrorCode.Ok) {
                    label.setForeground(Color.GREEN);
                } else if (error == IpslaErrorCode.Other || error == IpslaErrorCode.None) {
                    label.setForeground(isSelected ? table.getSelectionForeground() : table.getForeground());
                } else {
                    label.setForeground(Color.RED);
                }
            }
            return label;
        }
    }

    // Two-decimal formatting applies only when the row's model column 0 holds a value; otherwise
    // the Float keeps its default text. The table must be a SortableTable for the row conversion
    // below.
    class FloatStatCellRenderer extends DefaultTableCellRenderer {
        private DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            label.setHorizontalAlignment(SwingConstants.RIGHT);
            // Converts the view row so model.getValueAt reads the test the cell belongs to, not
            // whichever test sits at that index in the model.
            int actualRow = ((SortableTable) table).getActualRowAt(row);
            if ((model.getValueAt(actualRow, 0) != null) && value instanceof Float) {
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                label.setText("" + df.format((Float) value));
            }
            return label;
        }
    }

    /**
     * Check if a row within the table's row range is selected.
     */
    public boolean isRowSelected() {
        // Uses the pane's selected row and row count; -1 for no selection, and any index at or
        // beyond the row count, both give false.
        int selection = getSelectedRow();
        int rowCount = getRowCount();
        if (selection > -1 && selection < rowCount) {
            return true;
        }
        return false;
    }

    /**
     * Check if the selection has any groups
     */
    public boolean isGroupSelected() {
        // True as soon as any selected test belongs to a group schedule in its device's cached
        // config model; a device with no cached model counts as not grouped.
        for (Pair<DeviceSerial, String> selectedPair : getSelectedTestIds()) {
            ConfigModel configModel = this.services.getConfigModelCache().getCachedValue(selectedPair.getFirst());
            if (configModel != null && configModel.hasIpSlaGroupScheduleWithIpsla(selectedPair.getSecond())) {
                return true;
            }
        }
        return false;
    }
}

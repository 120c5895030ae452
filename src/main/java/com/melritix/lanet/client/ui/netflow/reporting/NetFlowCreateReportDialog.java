/*
 * Swing dialog that lets a user with the report-management capability choose a flow technology
 * type, a direction, key fields and metric fields, then create a new dynamic flow report or save
 * changes to an existing one through the controller. The two static entry points build the dialog,
 * which fills a keys table and a metrics table from the controller's field lists for the selected
 * type. Ticking rows fires table model listeners that rebuild a preview table and recheck whether
 * the Create/Save button may be enabled. previewInfoElements holds the shared column order: ticks
 * append or drop ids, and dragging preview headers reorders it. On Create/Save, buildReport reads
 * the ticked ids, applies key swaps, derives aggregation algorithms and sort options, and hands
 * one params object to the controller.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.DefaultStyleTableModel;
import com.jidesoft.grid.FilterableTreeTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.jidesoft.grid.RowStripeCellStyleProvider;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.ui.netflow.util.JTextFieldLimit;
import com.melritix.lanet.common.core.netflow.report.DynamicReportDefinition;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.report.DynamicReportingUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.NetflowInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.DerivedKeyFieldFlexDataRecordExtractors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFlowCreateReportDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Template configuration named "ALL", loaded once when the class initializes; every template
     * field the dialog shows is looked up in it by info element id.
     */
    private static final FlexFlowTemplateConfiguration FFTC_ALL;
    /**
     * Fixed display names for five metric ids; the same map goes to the preview table model and
     * into the saved report params, so preview headers and the report agree.
     */
    private static final Map<InfoElementId, String> FIELD_NAME_MAPPING;
    static {
        FlexFlowTemplateConfigurationManager manager = new FlexFlowTemplateConfigurationManager();
        FFTC_ALL = manager.getFlexFlowTemplateConfiguration("ALL");

        ImmutableMapBuilder<InfoElementId, String> builder = new ImmutableMapBuilder<>();
        builder.put(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes");
        builder.put(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets");
        builder.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows");
        builder.put(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate");
        builder.put(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate");
        FIELD_NAME_MAPPING = builder.freeze();
    }

    /**
     * Column layout of the keys table. Each column's index is found with indexOf, so reading a row
     * depends on this order, and SELECTED must stay first because editability, renderer and editor
     * all test for column 0.
     */
    private static final ImmutableList<ColumnName> KEYS_TABLE_COLUMNS = CollectionUtils.toImmutableList(
            ColumnName.SELECTED, ColumnName.NAME, ColumnName.IANA_NAME, ColumnName.FLEX_NAMING_TREE, ColumnName.FIELD_ID, ColumnName.PEN);

    /**
     * Keys layout without the search string column; SELECTED must likewise stay at index 0.
     */
    private static final ImmutableList<ColumnName> METRICS_TABLE_COLUMNS = CollectionUtils.toImmutableList(
            ColumnName.SELECTED, ColumnName.NAME, ColumnName.IANA_NAME, ColumnName.FIELD_ID, ColumnName.PEN);

    private final NetFlowCreateReportController createReportController;
    /**
     * True only through the edit constructor, where existingReport is non-null; in create mode
     * existingReport is null and every read of it is guarded by isEditing.
     */
    private final boolean isEditing;
    private final DynamicReportDefinition existingReport;

    private JTextField reportTitleField;
    private JComboBox<FlowTechnologyType> flowTechTypeComboBox;
    private JComboBox<DataDirection> directionCombo;
    private JPanel tablesPanel;
    private JPanel keysPanel, metricsPanel;
    private JPanel previewTablePanel;
    private DefaultStyleTableModel keysTableModel;
    private DefaultStyleTableModel metricsTableModel;
    private JButton buildButton;

    /**
     * Ids shown in the preview, in the order its columns appear; seeded from the saved report when
     * editing and kept in step by updatePreviewTable and the header drag listener.
     */
    private List<InfoElementId> previewInfoElements;
    private JScrollPane previewPane;
    /**
     * Both are replaced on each preview rebuild; buildReport reads the current pair to get the
     * on-screen column order.
     */
    private ReportingFlexFlowTableModel previewTableModel;
    private FlexFlowTable previewTable;

    //Template configurations holding only the fields that show up
    //in the keys table and the metrics table
    private FlexFlowTemplateConfiguration keyInfoElementsConfiguration;
    private FlexFlowTemplateConfiguration metricsInfoElementsConfiguration;

    /**
     * Shows an information message and returns for a missing report, a non-dynamic report, or one
     * whose flex key maker count is not exactly one. A user without the capability gets no dialog
     * and no message. After construction the title and saved column order are filled in and the
     * preview is rebuilt before showing; the dialog is modal, so setVisible blocks until it is
     * disposed.
     */
    public static void showFlowEditReportDialog(Window parent, CurrentUserManager currentUserManager,
            NetFlowCreateReportController createReportController, DynamicReportDefinition existingReportDefinition) {

        if (existingReportDefinition == null || existingReportDefinition.getReportType() != ReportTypeDto.DYNAMIC
                || existingReportDefinition.getFlexKeyMakers().length != 1) {

            JOptionPane.showMessageDialog(parent, "Cannot edit a canned report", "Cannot Edit Canned Report", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        if (currentUserManager.hasCapabilities(Capability.MANAGE_REPORTS)) {
            NetFlowCreateReportDialog dialog = new NetFlowCreateReportDialog(parent, createReportController, existingReportDefinition);
            dialog.setModal(true);
            dialog.setName("NetFlowCreateReportDialog");
            dialog.setLocationRelativeTo(parent);

            //fill in the report title
            dialog.reportTitleField.setText(existingReportDefinition.getReportName());

            //pre-fill the preview column order
            dialog.previewInfoElements.addAll(existingReportDefinition.getDisplayInfoElementIds());

            // The constructor filled both tables with the saved fields ticked but built no
            // preview; this call reconciles the seeded order with the ticked rows, keeping the
            // saved order for every id still ticked.
            dialog.updatePreviewTable();
            dialog.updateBuildButtonEnabledState();

            dialog.setVisible(true);
        }
    }

    /**
     * Create mode; as with editing, nothing happens without the capability.
     */
    public static void showFlowCreateReportDialog(Window parent, CurrentUserManager currentUserManager,
            NetFlowCreateReportController createReportController) {
        if (currentUserManager.hasCapabilities(Capability.MANAGE_REPORTS)) {
            NetFlowCreateReportDialog dialog = new NetFlowCreateReportDialog(parent, createReportController);
            dialog.setModal(true);
            dialog.setName("NetFlowCreateReportDialog");
            dialog.setLocationRelativeTo(parent);
            dialog.setVisible(true);
        }
    }

    /**
     * Fields are assigned before initDialog because filling the tables reads isEditing and
     * existingReport.
     */
    private NetFlowCreateReportDialog(Window parent, NetFlowCreateReportController createReportController, DynamicReportDefinition existingReport) {
        super(parent);
        this.createReportController = createReportController;
        this.existingReport = existingReport;
        this.isEditing = true;
        initDialog();
    }

    private NetFlowCreateReportDialog(Window parent, NetFlowCreateReportController createReportController) {
        super(parent);
        this.createReportController = createReportController;
        this.existingReport = null;
        this.isEditing = false;
        initDialog();
    }

    /**
     * Builds every component. Order matters: the flow type combo must be filled and selected
     * before initKeysTable and initMetricsTable read its selection. The table listeners that call
     * updatePreviewTable are attached only after the first fill, because previewInfoElements and
     * previewTablePanel are created later in this method.
     */
    private void initDialog() {
        setTitle(isEditing ? "Edit Report" : "Create Report");
        setSize(new Dimension(650, 720));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_16x16.png").getImage());

        // Subsets of FFTC_ALL limited to the controller's key and metric fields;
        // createInfoElementRow looks up template fields here, and an id with no field here yields
        // a row of nulls.
        this.keyInfoElementsConfiguration = new FlexFlowTemplateConfiguration("KEYS_TEMPLATE");
        for (InfoElement<?> infoElement : createReportController.getAllKeyInfoElements()) {
            keyInfoElementsConfiguration.addFlexFlowTemplateField(FFTC_ALL.getFlexFlowTemplateField(infoElement.getId()));
        }

        this.metricsInfoElementsConfiguration = new FlexFlowTemplateConfiguration("METRICS_TEMPLATE");
        for (InfoElement<?> infoElement : createReportController.getAllMetricInfoElements()) {
            metricsInfoElementsConfiguration.addFlexFlowTemplateField(FFTC_ALL.getFlexFlowTemplateField(infoElement.getId()));
        }

        getContentPane().setLayout(new BorderLayout());

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new MigLayout("", "[][grow]", ""));
        northPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 0, 10));

        JLabel reportTitleLabel = new JLabel("Report:");
        reportTitleLabel.setFont(BOLD_FONT);
        northPanel.add(reportTitleLabel, "alignx trailing");
        reportTitleField = new JTextField();
        // Caps the title length at the limit given by ClientNetFlowReportUtils.
        reportTitleField.setDocument(new JTextFieldLimit(ClientNetFlowReportUtils.getReportNameLimit()));
        // Any edit of the title, including the setText done by the edit entry point, rechecks the
        // button.
        reportTitleField.getDocument().addDocumentListener(new DocumentListener() {

            @Override
            public void removeUpdate(DocumentEvent e) {
                updateBuildButtonEnabledState();
            }

            @Override
            public void insertUpdate(DocumentEvent e) {
                updateBuildButtonEnabledState();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                updateBuildButtonEnabledState();
            }
        });
        northPanel.add(reportTitleField, "alignx left, growx, wrap 10px");

        JLabel typeLabel = new JLabel("Type: ");
        typeLabel.setFont(BOLD_FONT);
        northPanel.add(typeLabel, "alignx trailing");
        flowTechTypeComboBox = new JComboBox<>();

        // PFR and LIVE_FLOW_MEDIA_DN are not offered. In create mode the first type added becomes
        // the selection, because a default combo box model selects its first added item.
        List<FlowTechnologyType> technologyTypes = FlowTechnologyTypeDefinitionManager.getAllTypes();
        for (FlowTechnologyType name : technologyTypes) {
            if (!name.equals(FlowTechnologyType.PFR) && !name.equals(FlowTechnologyType.LIVE_FLOW_MEDIA_DN)) {
                flowTechTypeComboBox.addItem(name);
            }
        }
        northPanel.add(flowTechTypeComboBox, "alignx left, wrap 10px");

        // Selected before the item listener exists, so no reload fires here; the tables are loaded
        // later from whichever type is selected at that point.
        if (isEditing) {
            FlowTechnologyType ftt = existingReport.getFlowTechnologyType();
            flowTechTypeComboBox.setSelectedItem(ftt);
        }

        // State change 1 is ItemEvent.SELECTED. The deselect event for the old item is ignored, so
        // each switch reloads both tables once, and all earlier ticks are lost.
        flowTechTypeComboBox.addItemListener(e -> {
            if (1 == e.getStateChange()) {
                FlowTechnologyType flowTechnologyType = (FlowTechnologyType) e.getItem();
                updateKeysTableModel(flowTechnologyType);
                updateMetricsTableModel(flowTechnologyType);
            }
        });

        JLabel directionLabel = new JLabel("Direction: ");
        directionLabel.setFont(BOLD_FONT);
        northPanel.add(directionLabel, "alignx trailing");
        directionCombo = new JComboBox<DataDirection>();

        // Split inbound/outbound is not offered; the default is outbound, replaced by the saved
        // direction when editing.
        for (DataDirection direction : DataDirection.values()) {
            if (direction != DataDirection.INBOUND_AND_OUTBOUND_SEPARATED) {
                directionCombo.addItem(direction);
            }
        }

        directionCombo.setSelectedItem(DataDirection.OUTBOUND);
        northPanel.add(directionCombo, "alignx left, wrap 10px");

        if (isEditing) {
            DataDirection defaultDirection = existingReport.getDefaultDataDirection();
            directionCombo.setSelectedItem(defaultDirection);
        }

        // Both must run after the combo has its selection and before previewInfoElements exists,
        // which is why each attaches its listener only after the first fill.
        initKeysTable();
        initMetricsTable();

        previewInfoElements = new ArrayList<>();
        previewPane = new JScrollPane();

        //prepare the preview table panel
        previewTablePanel = new JPanel(new MigLayout("", "grow", ""));
        previewTablePanel.setBorder(BorderFactory.createTitledBorder(null, TableType.PREVIEW.getDisplayName(), TitledBorder.LEADING, TitledBorder.TOP, STD_FONT));
        JLabel previewNotice = new JLabel("Rearrange by dragging the headings below.");
        previewTablePanel.add(previewNotice, "wrap, growx");
        previewTablePanel.add(previewPane, "growx");

        tablesPanel = new JPanel(new MigLayout("", "grow", "[grow][]"));
        tablesPanel.add(keysPanel, "wrap, grow");
        tablesPanel.add(metricsPanel, "wrap, grow");
        tablesPanel.add(previewTablePanel, "growx");

        JPanel buttonPanel;
        JButton cancelButton;
        final int hgap = 10;
        final int vgap = 10;
        buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, hgap, vgap));

        String buildButtonTitle = !isEditing ? "Create" : "Save";
        buildButton = new JButton(buildButtonTitle);
        // The dialog closes only when buildReport reports success; on failure it stays open with
        // the user's choices intact.
        buildButton.addActionListener(e -> {
            if (buildReport()) {
                dispose();
            }
        });
        // Starts disabled; the title listener and the table listeners enable it once the rules in
        // updateBuildButtonEnabledState hold.
        buildButton.setEnabled(false);
        cancelButton = new JButton("Cancel");
        // Cancel resets the controller's dynamic report definition before closing, the same reset
        // buildReport performs first.
        cancelButton.addActionListener(e -> {
            createReportController.resetDynamicReportDefinition();
            dispose();
        });

        buttonPanel.add(buildButton);
        buttonPanel.add(cancelButton);

        getContentPane().add(northPanel, BorderLayout.NORTH);
        getContentPane().add(tablesPanel, BorderLayout.CENTER);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    }

    /**
     * enables buildButton only when a valid report name is given that
     * is not already taken (unless editing) and at least one key
     * and one metric are selected
     */
    private void updateBuildButtonEnabledState() {
        String reportName = reportTitleField.getText();
        // Editing skips the duplicate-name check, so an existing report can keep its own name.
        if (reportName == null || reportName.isEmpty()
                || !isEditing && createReportController.hasExistingCustomReport(reportName)) {
            //no name or already existing report with the same name,
            //make sure the buildbutton is disabled
            buildButton.setEnabled(false);
        } else if (getInfoElementIds(keysTableModel, KEYS_TABLE_COLUMNS).isEmpty() || getInfoElementIds(metricsTableModel, METRICS_TABLE_COLUMNS).isEmpty()
                || !ClientNetFlowReportUtils.isValidReportName(reportName)) {
            //check other validity conditions
            buildButton.setEnabled(false);
        } else {
            //otherwise enable the buildButton
            buildButton.setEnabled(true);
        }
    }

    /**
     * Builds one row with a value for each column, in tableColumns order. Example for the keys
     * layout: [tick flag, template view name, element name, preferred search path or "", field id,
     * PEN text]. When fftc has no template field for the id, a warning is logged and a row of the
     * same width filled with nulls is returned. The element's id must be an IpfixInfoElementId,
     * because it is cast to one.
     */
    private Object[] createInfoElementRow(ImmutableList<ColumnName> tableColumns, FlexFlowTemplateConfiguration fftc, InfoElement<?> infoElement, boolean initialSelected) {
        ValidationUtils.checkNull(tableColumns);
        ValidationUtils.checkNull(fftc);
        ValidationUtils.checkNull(infoElement);

        final FlexFlowTemplateField fftf = fftc.getFlexFlowTemplateField(infoElement.getId());
        if (fftf != null) {
            final String templateViewName = fftf.getViewName();
            final IpfixInfoElementId ipfixId = (IpfixInfoElementId) infoElement.getId();
            final NetflowInfoElementId nf9Id = (NetflowInfoElementId) SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElement.getId());
            // A missing naming-tree path is shown as empty text rather than null.
            String prefSearch = FlexNamingTrees.FLOW.getPreferredPathForInfoElement(ipfixId);
            if (prefSearch == null) {
                prefSearch = "";
            }

            final List<Object> objects = new ArrayList<>();
            for (ColumnName tableColumn : tableColumns) {
                switch (tableColumn) {
                    case SELECTED:
                        objects.add(initialSelected ? Boolean.TRUE : Boolean.FALSE);
                        break;
                    case NAME:
                        objects.add(templateViewName);
                        break;
                    case IANA_NAME:
                        objects.add(infoElement.getName());
                        break;
                    case FLEX_NAMING_TREE:
                        objects.add(prefSearch);
                        break;
                    case FIELD_ID:
                        // Field id and PEN text are later read back together to rebuild this row's
                        // id.
                        objects.add(ipfixId.getFieldId());
                        break;
                    case PEN:
                        objects.add(createPenString(ipfixId));
                        break;
                    default:
                        objects.add("");
                }
            }
            return objects.toArray();

        } else {
            LOGGER.warn("no FlexFlowFieldTemplate for " + infoElement);
            return new Object[tableColumns.size()];
        }
    }

    /**
     * Replaces all rows of the keys table with the keys the controller lists for the type. A null
     * list means the type is unsupported and throws. Rows are pre-ticked only when editing and the
     * type equals the saved report's type.
     */
    private void updateKeysTableModel(FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(flowTechnologyType);

        final ImmutableList<InfoElement<?>> keysByFlowType = createReportController.getKeysByFlowType(flowTechnologyType);
        if (keysByFlowType == null) {
            throw new IllegalArgumentException(flowTechnologyType + " is not a supported flow type");
        }

        final List<InfoElementId> existingFields = getFieldsForExistingReport(flowTechnologyType);

        // Clearing first means switching types drops earlier ticks in this table.
        keysTableModel.setRowCount(0);
        for (InfoElement<?> infoElement : keysByFlowType) {
            keysTableModel.addRow(createInfoElementRow(KEYS_TABLE_COLUMNS, keyInfoElementsConfiguration, infoElement, isEditing && existingFields.contains(infoElement.getId())));
        }
    }

    /**
     * Updates the metricsTableModel with a predetermined set of info elements
     * based on the flowTechnologyType
     *
     * @param flowTechnologyType
     *            The flowTechnologyType to filter the info-element set by
     */
    private void updateMetricsTableModel(FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(flowTechnologyType);

        // Same flow as the keys table, including the null check and the pre-ticking rule.
        final ImmutableList<InfoElement<?>> metricsByFlowType = createReportController.getMetricsByFlowType(flowTechnologyType);
        if (metricsByFlowType == null) {
            throw new IllegalArgumentException(flowTechnologyType + " is not a supported flow type");
        }

        final List<InfoElementId> existingFields = getFieldsForExistingReport(flowTechnologyType);

        metricsTableModel.setRowCount(0);
        for (InfoElement<?> infoElement : metricsByFlowType) {
            metricsTableModel.addRow(createInfoElementRow(METRICS_TABLE_COLUMNS, metricsInfoElementsConfiguration, infoElement, isEditing && existingFields.contains(infoElement.getId())));
        }
    }

    /**
     * Returns the saved report's display ids only when editing and the type matches the saved one,
     * and an empty list otherwise. In edit mode, a switch to another type therefore shows nothing
     * ticked, and a switch back ticks the saved fields again.
     */
    private List<InfoElementId> getFieldsForExistingReport(FlowTechnologyType flowTechnologyType) {
        ValidationUtils.checkNull(flowTechnologyType);

        final List<InfoElementId> existingFields = new ArrayList<>();
        if (isEditing && flowTechnologyType.equals(existingReport.getFlowTechnologyType())) {
            existingFields.addAll(existingReport.getDisplayInfoElementIds());
        }
        return existingFields;
    }

    /**
     * Builds the metrics stack: base model, quick filter field, filterable and sortable wrappers,
     * then the table. Only column 0, SELECTED, can be edited.
     */
    private void initMetricsTable() {
        metricsTableModel = new DefaultStyleTableModel() {

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        };
        for (ColumnName columnName : METRICS_TABLE_COLUMNS) {
            metricsTableModel.addColumn(columnName.getDisplayName());
        }

        // Reads the combo's current selection, which is the saved type when editing.
        FlowTechnologyType flowTechnologyType = (FlowTechnologyType) flowTechTypeComboBox.getSelectedItem();
        updateMetricsTableModel(flowTechnologyType);

        // Any metrics change rebuilds the preview and rechecks the button; unlike keys, metric
        // rows have no linked rows.
        TableModelListener metricsTableModelListener = e -> {

            updatePreviewTable();
            updateBuildButtonEnabledState();
        };
        metricsTableModel.addTableModelListener(metricsTableModelListener);

        // The filter field wraps the base model, and the table shows the filtered and sortable
        // view. The listeners and helpers read the base model, where rows keep their fill order.
        QuickTableFilterField metricsFilterField = new QuickTableFilterField(metricsTableModel);

        FilterableTreeTableModel<?> filterableTreeTableModel = new FilterableTreeTableModel(metricsFilterField.getDisplayTableModel());
        SortableTableModel sortableTableModel = new SortableTableModel(filterableTreeTableModel);
        // Column 0 always gets a checkbox renderer and editor. Header reordering is turned off, so
        // view column 0 is always SELECTED.
        SortableTable metricsTable = new SortableTable(sortableTableModel) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                if (column == 0) {
                    return new BooleanCheckBoxCellRenderer();
                }
                return super.getCellRenderer(row, column);
            }

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                if (column == 0) {
                    return new BooleanCheckBoxCellEditor();
                }
                return super.getCellEditor(row, column);
            }
        };
        metricsTable.setCellStyleProvider(new RowStripeCellStyleProvider());
        metricsTable.getTableHeader().setReorderingAllowed(false);

        JScrollPane metricsScrollPane = new JScrollPane(metricsTable);

        metricsPanel = new JPanel(new MigLayout("", "grow", "[][grow]"));
        metricsPanel.setBorder(BorderFactory.createTitledBorder(null, TableType.METRICS.getDisplayName(), TitledBorder.LEADING, TitledBorder.TOP, BOLD_FONT));
        metricsPanel.add(metricsFilterField, "cell 0 1, alignx leading, growx");
        metricsPanel.add(metricsScrollPane, "cell 0 2, alignx leading, grow");
    }

    /**
     * Reverses createPenString: it drops everything up to and including the first "(", removes
     * every ")", then parses an int, defaulting to 0. Example: "Name(9)" becomes "9" and gives 9,
     * and "9" also gives 9. "Standard" does not parse and gives 0, which callers treat as a
     * standard, non-enterprise id.
     */
    private static int parseStringPenObjIntoInt(String penObj) {
        ValidationUtils.checkNull(penObj);

        final String penObjVal = penObj.replaceAll("^(.*?)\\(", "").replace(")", "");
        return NumberUtils.toInt(penObjVal, 0);
    }

    /**
     * An enterprise-specific id gives "name(number)" when its number is in the enterprise name map
     * and just the number otherwise. A standard id gives "Standard". parseStringPenObjIntoInt
     * turns each form back into the number or 0.
     */
    private static String createPenString(IpfixInfoElementId infoElementId) {
        ValidationUtils.checkNull(infoElementId);

        if (infoElementId.isEnterpriseSpecific()) {
            final int enterpriseNumber = infoElementId.getEnterpriseNumber();
            final String enterpriseName = SnmpInfoElements.ENTERPRISE_NUMBER_TO_NAME_MAP.get(enterpriseNumber);
            return enterpriseName != null ? enterpriseName + "(" + enterpriseNumber + ")" : String.valueOf(enterpriseNumber);
        } else {
            return "Standard";
        }
    }

    /**
     * Same table stack as the metrics table, but its listener also keeps linked key rows in step.
     */
    private void initKeysTable() {
        keysPanel = new JPanel(new MigLayout("", "grow", "[][grow]"));
        keysPanel.setBorder(BorderFactory.createTitledBorder(null, TableType.KEYS.getDisplayName(), TitledBorder.LEADING, TitledBorder.TOP, BOLD_FONT));

        keysTableModel = new DefaultStyleTableModel() {

            @Override
            public boolean isCellEditable(int row, int column) {
                return column == 0;
            }
        };
        for (ColumnName columnName : KEYS_TABLE_COLUMNS) {
            keysTableModel.addColumn(columnName.getDisplayName());
        }

        FlowTechnologyType flowTechnologyType = (FlowTechnologyType) flowTechTypeComboBox.getSelectedItem();
        updateKeysTableModel(flowTechnologyType);
        TableModelListener keysTableModelListener = e -> {
            // For a single-row event, such as toggling one checkbox, the row's id is rebuilt from
            // its field id and PEN, and linked rows are updated. Multi-row events skip that step.
            int firstRow = e.getFirstRow();
            int lastRow = e.getLastRow();
            if (firstRow == lastRow) {

                final Integer ipfixIdObj = (Integer) keysTableModel.getValueAt(firstRow, KEYS_TABLE_COLUMNS.indexOf(ColumnName.FIELD_ID));
                final int penObj = parseStringPenObjIntoInt(keysTableModel.getValueAt(firstRow, KEYS_TABLE_COLUMNS.indexOf(ColumnName.PEN)).toString());
                // PEN 0 means a standard id; any other value builds an enterprise id with that
                // number. makeInfoElementIdSelected and getInfoElementIds rebuild ids the same
                // way.
                final IpfixInfoElementId ipfixId = penObj == 0 ? IpfixInfoElementId.create(ipfixIdObj) : IpfixInfoElementId.create(penObj, ipfixIdObj);

                final Boolean selected = (Boolean) keysTableModel.getValueAt(firstRow, KEYS_TABLE_COLUMNS.indexOf(ColumnName.SELECTED));
                // Ticking a linked row from here fires this listener again for that row. The
                // linked target rows have no rule of their own, so the chain stops after one
                // level.
                handleSpecialCaseSelection(ipfixId, selected);
            }

            // Runs for every keys event, single-row or not.
            updatePreviewTable();
            updateBuildButtonEnabledState();
        };
        keysTableModel.addTableModelListener(keysTableModelListener);

        QuickTableFilterField keysFilterField = new QuickTableFilterField(keysTableModel);

        FilterableTreeTableModel<?> filterableTreeTableModel = new FilterableTreeTableModel(keysFilterField.getDisplayTableModel());
        SortableTableModel sortableTableModel = new SortableTableModel(filterableTreeTableModel);
        SortableTable keysTable = new SortableTable(sortableTableModel) {
            @Override
            public TableCellRenderer getCellRenderer(int row, int column) {
                if (column == 0) {
                    return new BooleanCheckBoxCellRenderer();
                }
                return super.getCellRenderer(row, column);
            }

            @Override
            public TableCellEditor getCellEditor(int row, int column) {
                if (column == 0) {

                    return new BooleanCheckBoxCellEditor();
                }
                return super.getCellEditor(row, column);
            }
        };
        keysTable.setCellStyleProvider(new RowStripeCellStyleProvider());
        keysTable.getTableHeader().setReorderingAllowed(false);

        JScrollPane scrollPane = new JScrollPane(keysTable);

        keysPanel.add(keysFilterField, "cell 0 0, alignx leading, growx");
        keysPanel.add(scrollPane, "cell 0 1,alignx leading, grow");
    }

    /**
     * Sometimes we need to check the 'selected' column of one row
     * of the keys table based on the 'selected' status of another row.
     *
     * @param ipfixId
     *            the ipfix id to check the selected status of
     * @param selected
     *            the boolean 'selected' status of the ipfixId
     */
    private void handleSpecialCaseSelection(InfoElementId ipfixId, boolean selected) {
        // Any change to the interface index row, tick or untick, ticks device serial, and so does
        // ticking output SNMP; unticking output SNMP leaves it alone. The wireless client MAC row
        // follows the wireless username row both ways.
        if (SnmpInfoElements.INTERFACE_INDEX.getId().equals(ipfixId) || (SnmpInfoElements.OUTPUT_SNMP.getId().equals(ipfixId) && selected)) {
            //select device serial number when ifIndex changes or output snmp is selected
            makeInfoElementIdSelected(keysTableModel, KEYS_TABLE_COLUMNS, SnmpInfoElements.DEVICE_SERIAL.getId(), true);
        } else if (SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId().equals(ipfixId)) {
            makeInfoElementIdSelected(keysTableModel, KEYS_TABLE_COLUMNS, SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId(), selected);
        }
    }

    /**
     * Scans rows in model order, rebuilding each id from field id and PEN, and sets SELECTED on
     * the first match; with no match nothing changes. setValueAt fires a table model event, so the
     * table's listener runs for the changed row.
     */
    private static void makeInfoElementIdSelected(TableModel tableModel, ImmutableList<ColumnName> tableColumns, InfoElementId ipfixIdToSelect, boolean selected) {
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(tableColumns);
        ValidationUtils.checkNull(ipfixIdToSelect);

        int rowToSelect = -1;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            final Integer ipfixIdObj = (Integer) tableModel.getValueAt(i, tableColumns.indexOf(ColumnName.FIELD_ID));
            final int penObj = parseStringPenObjIntoInt(tableModel.getValueAt(i, tableColumns.indexOf(ColumnName.PEN)).toString());
            final IpfixInfoElementId ipfixId = penObj == 0 ? IpfixInfoElementId.create(ipfixIdObj) : IpfixInfoElementId.create(penObj, ipfixIdObj);

            if (ipfixIdToSelect.equals(ipfixId)) {
                rowToSelect = i;
                break;
            }
        }
        if (rowToSelect != -1) {
            tableModel.setValueAt(selected, rowToSelect, tableColumns.indexOf(ColumnName.SELECTED));
        }
    }

    /**
     * Collects the ids of ticked rows in model row order. Rows whose SELECTED cell is not a
     * Boolean true, including rows of nulls, are skipped. Returns a new mutable list, which
     * buildReport and updatePreviewTable modify.
     */
    private static List<InfoElementId> getInfoElementIds(TableModel tableModel, ImmutableList<ColumnName> tableColumns) {
        ValidationUtils.checkNull(tableModel);
        ValidationUtils.checkNull(tableColumns);

        List<InfoElementId> displayInfoElements = new ArrayList<>();
        for (int row = 0; row < tableModel.getRowCount(); row++) {
            Object valueAt = tableModel.getValueAt(row, tableColumns.indexOf(ColumnName.SELECTED));
            if (valueAt instanceof Boolean && (Boolean) valueAt) {
                final Integer ipfixIdObj = (Integer) tableModel.getValueAt(row, tableColumns.indexOf(ColumnName.FIELD_ID));
                final int penObj = parseStringPenObjIntoInt(tableModel.getValueAt(row, tableColumns.indexOf(ColumnName.PEN)).toString());
                final IpfixInfoElementId ipfixId = penObj == 0 ? IpfixInfoElementId.create(ipfixIdObj) : IpfixInfoElementId.create(penObj, ipfixIdObj);

                displayInfoElements.add(ipfixId);
            }
        }
        return displayInfoElements;
    }

    /**
     * When either the keysTableModel or the metricsTableModel is
     * updated, we need to update the previewTableModel to reflect
     * these changes
     */
    private void updatePreviewTable() {
        // The old scroll pane is removed first; each branch below adds a fresh one.
        previewTablePanel.remove(previewPane);

        // Keys come before metrics, so newly ticked ids are appended in that order.
        final List<InfoElementId> infoIds = getInfoElementIds(keysTableModel, KEYS_TABLE_COLUMNS);
        infoIds.addAll(getInfoElementIds(metricsTableModel, METRICS_TABLE_COLUMNS));

        // Example: an order of [A, B, C] with ticks now [C, A, D] becomes [A, C] after the removal
        // and [A, C, D] after the append, so surviving columns keep their places.
        if (!infoIds.isEmpty()) {
            //remove IEs from the preview table that
            //have been deselected
            previewInfoElements.removeAll(CollectionUtils.setDifference(previewInfoElements, infoIds));

            //add IEs to the preview table that
            //have been newly selected
            previewInfoElements.addAll(CollectionUtils.setDifference(infoIds, previewInfoElements));

            // Fields are added in previewInfoElements order, so model column i holds
            // previewInfoElements at index i.
            final FlexFlowTemplateConfiguration fftcPreview = new FlexFlowTemplateConfiguration("PREVIEW_TABLE_TEMPLATE");
            for (InfoElementId id : previewInfoElements) {
                FlexFlowTemplateField fftf = FFTC_ALL.getFlexFlowTemplateField(id);
                fftcPreview.addFlexFlowTemplateField(fftf);
            }

            // A new model and table are made each time; the column listener below belongs only to
            // this table.
            previewTableModel = new ReportingFlexFlowTableModel(fftcPreview);
            previewTableModel.setFieldNameMap(FIELD_NAME_MAPPING);
            previewTable = new ReportingFlexFlowTable(previewTableModel);
            previewTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
            previewTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {

                @Override
                public void columnAdded(TableColumnModelEvent e) {
                }

                @Override
                public void columnRemoved(TableColumnModelEvent e) {
                }

                @Override
                public void columnMoved(TableColumnModelEvent e) {
                    // Swing fires columnMoved repeatedly while a header is dragged, including with
                    // equal from and to indexes, where this remove-then-insert changes nothing.
                    // Moving the element keeps previewInfoElements in view order, so the next
                    // rebuild keeps the dragged order.
                    final InfoElementId infoElementId = previewInfoElements.remove(e.getFromIndex());
                    if (infoElementId != null) {
                        previewInfoElements.add(e.getToIndex(), infoElementId);
                    }
                }

                @Override
                public void columnMarginChanged(ChangeEvent e) {
                }

                @Override
                public void columnSelectionChanged(ListSelectionEvent e) {
                }
            });

            previewPane = new JScrollPane(previewTable);
            // Width follows the dialog's current width; height is fixed at 225.
            previewPane.setPreferredSize(new Dimension(this.getWidth(), 225));
            previewTablePanel.add(previewPane, "growx");
            // Refreshes the panel so the swapped scroll pane is laid out and shown.
            previewTablePanel.updateUI();
        } else {
            // With nothing ticked the order is dropped; fields ticked later are appended anew.
            previewInfoElements.clear();
            previewPane = new JScrollPane();
            previewTablePanel.add(previewPane, "growx");
            previewTablePanel.updateUI();
        }
    }

    /**
     * Creates an InfoElementId List from a collection of FlexFlowTemplateFields
     *
     * @param fields
     *            FlexFlowTemplateFields from which to extract InfoElementIds
     * @return the list created
     */
    private List<InfoElementId> getIds(Collection<FlexFlowTemplateField> fields) {
        final List<InfoElementId> ids = new ArrayList<>();
        for (FlexFlowTemplateField field : fields) {
            ids.add(field.getInfoElementId());
        }
        return ids;
    }

    /**
     * Returns true only when the controller accepts the create or edit. It returns false for a
     * blank title or no selected type, which leaves the dialog open. The controller's definition
     * is reset before any check.
     */
    private boolean buildReport() {

        // Reset the dynamic report definition to discard any ongoing edits
        createReportController.resetDynamicReportDefinition();

        String reportName = reportTitleField.getText();

        if (reportName == null || reportName.trim().isEmpty()) {
            return false;
        }
        // The trimmed name is what gets saved.
        reportName = reportName.trim();

        // Device serial is never stored as a key: it is swapped for exporter id, which is added
        // only if absent. Wireless username is swapped for client MAC the same way. These swaps
        // affect keys only; display ids still come from the preview.
        List<InfoElementId> keyInfoElementIds = getInfoElementIds(keysTableModel, KEYS_TABLE_COLUMNS);
        if (keyInfoElementIds.contains(SnmpInfoElements.DEVICE_SERIAL.getId())) {
            keyInfoElementIds.remove(SnmpInfoElements.DEVICE_SERIAL.getId());
            if (!keyInfoElementIds.contains(SnmpInfoElements.EXPORTER_ID.getId())) {
                keyInfoElementIds.add(SnmpInfoElements.EXPORTER_ID.getId());
            }
        }
        if (keyInfoElementIds.contains(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId())) {
            keyInfoElementIds.remove(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId());
            if (!keyInfoElementIds.contains(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId())) {
                keyInfoElementIds.add(SnmpInfoElements.WIRELESS_CLIENT_MAC_ADDRESS.getId());
            }
        }

        // Keys that DerivedKeyFieldFlexDataRecordExtractors supports are also passed as a separate
        // set of derived keys.
        final Set<InfoElementId> derivedKeyInfoElementIds = CollectionUtils
                .setIntersection(DerivedKeyFieldFlexDataRecordExtractors.getSupportedInfoElementIds(), keyInfoElementIds);

        List<InfoElementId> metricInfoElementIds = getInfoElementIds(metricsTableModel, METRICS_TABLE_COLUMNS);
        // Each metric is paired with its aggregation algorithm from DynamicReportingUtils.
        final ImmutableMapBuilder<InfoElementId, FlexAggregationAlgorithms> aggIdsToAlgorithmsMap = new ImmutableMapBuilder<>();
        for (InfoElementId metricInfoElementId : metricInfoElementIds) {
            aggIdsToAlgorithmsMap.put(metricInfoElementId, DynamicReportingUtils.getAggregationAlgorithm(metricInfoElementId));
        }

        // Display order follows the preview's on-screen columns: each view column is mapped to its
        // model index and then to its template field. The preview table is there because the
        // button is enabled only with a key and a metric ticked, and every tick rebuilds the
        // preview.
        final ImmutableListBuilder<InfoElementId> displayInfoElementIds = new ImmutableListBuilder<>();
        int columnCount = previewTable.getColumnCount();
        for (int col = 0; col < columnCount; col++) {
            int actualCol = previewTable.convertColumnIndexToModel(col);
            FlexFlowTemplateField fftf = previewTableModel.getFlexFlowTemplateFieldFor(actualCol);
            displayInfoElementIds.add(fftf.getInfoElementId());
        }

        List<TotalDataSortBy> sortByOptions = DynamicReportingUtils.getSortByOptions(displayInfoElementIds);
        // The first sort option becomes the default; with no options, the default is null.
        final TotalDataSortBy defaultSortyBy = !sortByOptions.isEmpty() ? sortByOptions.get(0) : null;

        final FlowTechnologyType flowTechnologyType = (FlowTechnologyType) flowTechTypeComboBox.getSelectedItem();
        if (flowTechnologyType == null) {
            return false;
        }
        final FlowTechnologyTypeDefinition flowTechType = flowTechnologyType.getDefinition();

        final DataDirection defaultDirection = (DataDirection) directionCombo.getSelectedItem();

        NetFlowCreateReportParams params = new NetFlowCreateReportParams(reportName,
                keyInfoElementIds, derivedKeyInfoElementIds, aggIdsToAlgorithmsMap.freeze(), displayInfoElementIds.freeze(), FIELD_NAME_MAPPING, sortByOptions, defaultSortyBy, flowTechType, defaultDirection);
        // Editing passes the saved report's uuid, so the controller updates that report rather
        // than creating another.
        return !isEditing ? createReportController.createReport(params) : createReportController.editReport(params, existingReport.getUuid());
    }

    /**
     * These static finals are set in textual order after the static block. Only instance code uses
     * them, so they are set before any dialog is built.
     */
    private static final Font STD_FONT = new Font("Tahoma", Font.PLAIN, 13);
    private static final Font BOLD_FONT = new Font("Tahoma", Font.BOLD, 13);

    /**
     * Header labels of both tables; getDisplayName supplies the text added as each column's name.
     */
    private enum ColumnName implements Labeled {
        SELECTED("Selected"), NAME("Name"), IANA_NAME("Field Name"), FLEX_NAMING_TREE("Search String"), FIELD_ID("Field ID"), PEN("PEN");

        private String name;

        ColumnName(String name) {
            this.name = name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }
    }

    /**
     * Titles of the three bordered panels: keys, metrics and preview.
     */
    private enum TableType implements Labeled {
        KEYS("Keys"), METRICS("Metrics"), PREVIEW("Preview");

        public String name;

        TableType(String name) {
            this.name = name;
        }

        @Override
        public String getDisplayName() {
            return name;
        }
    }
}

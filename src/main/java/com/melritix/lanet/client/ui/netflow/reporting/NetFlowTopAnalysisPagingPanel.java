/*
 * Builds a Swing panel that runs a paged top-analysis flow report and shows its rows in a flex
 * flow table. A header collects the report parameters, and its Execute action configures the time
 * paging bar. When the header's processLargeDataset() check passes, that action also sends a
 * grab-cache-page request through the controller. The controller answers through
 * update(ModelEvent), which does four things: drives a progress dialog, shows entry counts and CSV
 * export results, and rebuilds the table from a template configuration derived from the returned
 * entries. Column orders are persisted per flow technology as results arrive and as the user drags
 * columns. Listeners and subscriptions taken in the constructor are released in close().
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.event.NFDeviceHistoricalEntryCountEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.core.netflow.event.NFReportErrorEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisCsvEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisEvent;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisTimePagingStateBean;
import com.melritix.lanet.client.core.netflow.flex.AbstractFlexFlowTableModel;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableColumnPersister;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableColumnSorter;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableFilterField;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTableHeaderListener;
import com.melritix.lanet.client.core.netflow.flex.PersistentFlexFlowTableModel;
import com.melritix.lanet.client.core.nfstore.flex.templateconfiguration.ClientFlexFlowTemplateConfigurationManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.action.NFTableListener;
import com.melritix.lanet.client.ui.netflow.device.NFProgressDialog;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.client.ui.netflow.event.NFNewFilterDialogEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigResult;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigUtil;
import com.melritix.lanet.common.core.netflow.filter.display.DisplayFilterUiUtilities;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.flexsearch.filter.UnsupportedFlexAttributeException;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeEvent;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.InterfaceFilterResolutionException;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Report panel that subscribes to both model and view events, and repaints its table when IP
 * address properties or custom applications change.
 */
public class NetFlowTopAnalysisPagingPanel extends NetFlowReportPanel implements ModelSubscriber, ViewSubscriber,
        IpAddressPropertiesChangeListener, CustomApplicationChangeListener
{
    private static final Logger LOGGER = LogManager.getLogger();

    private ClientServices clientServices;
    private ClientPreferences preferences;
    /**
     * May be null when the client services provide none, so every add or remove of the listener is
     * guarded by a null check.
     */
    private final IpAddressProperties ipAddressProperties;
    private final CustomApplicationsManager customApplicationsManager;

    private NetFlowReportHeader netFlowReportHeader;
    /**
     * Uses a BorderLayout, with the scroll pane in the center and the paging bar added under it.
     */
    private final JPanel reportPanel = new JPanel();
    private JScrollPane scrollPane;
    /**
     * Holds at most one dialog; openProgressDialog cancels the previous one before replacing it,
     * and result or error events close it.
     */
    private NFProgressDialog progressDialog;

    private NetFlowTopAnalysisTimePagingBar pagingBar;

    private FlexFlowTable table;
    /**
     * Backs the table and is also the source for exportTableDataToCsv.
     */
    private AbstractFlexFlowTableModel tableModel;
    private final FlexFlowTemplateConfigurationManager flexFlowConfigManager;
    private final FlowOptionsTypeManager optionsTypeManager = FlowOptionsTypeManager.DEFAULT_INSTANCE;
    /**
     * Matches flow entries to technology types, falling back to the UNKNOWN definition when no
     * known type matches.
     */
    private final FlowTechnologyTypeEntryMatcher matcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
    /**
     * Stores column orders in client preferences, keyed by a flow technology display name; both
     * saveColumnOrder overloads and handleColumnMoved read and write through it.
     */
    private FlexFlowTableColumnPersister columnPersister;
    /**
     * Starts out targeting NETFLOW, then is re-targeted to the selected technology each time a
     * top-analysis result arrives.
     */
    private FlexFlowTableColumnSorter columnSorter;
    private FlexFlowTableHeaderListener headerListener;
    private ReportDefinition reportDefinition;
    /**
     * Set at the end of close() so that later calls return at once and listeners are not removed
     * twice.
     */
    private boolean closed;
    /**
     * Filters the rows shown by the table; its text is cleared on each execute, and it receives
     * each new template configuration.
     */
    private FlexFlowTableFilterField flexFlowTableFilterField;

    /**
     * Construction order matters here. The header must exist before its current parameters are
     * read. The table model must exist before the filter field, because the filter field needs it.
     * The table must exist before the filter field is bound to it.
     */
    public NetFlowTopAnalysisPagingPanel(final NetFlowReportFrame netFlowReportFrame, final ClientServices clientServices, final NFTopAnalysisController controller,
                                         final ReportDefinition reportDefinition, final NetFlowReportParameters defaultParams, final boolean paramsTakePrecedence)
    {
        this.clientServices = clientServices;
        this.customApplicationsManager = clientServices.getCustomApplicationsManager();
        // Registered here and removed in close(); a panel that is never closed stays registered.
        this.customApplicationsManager.addCustomApplicationChangeListener(this);

        this.ipAddressProperties = this.clientServices.getIpAddressProperties();
        if (ipAddressProperties != null) {
            this.ipAddressProperties.addChangeListener(this);
        }

        this.controller = controller;
        this.netFlowReportFrame = netFlowReportFrame;
        // Subscribing makes update(ModelEvent) receive the controller's process, count, CSV, and
        // top-analysis events.
        this.controller.addSubscriber(this);
        this.reportDefinition = reportDefinition;

        final NetFlowReportHeaderConfig netFlowReportHeaderConfig = new NetFlowReportHeaderConfig(null, null, false, true);
        netFlowReportHeader = new NetFlowReportHeader(this, clientServices, this.controller, reportDefinition, netFlowReportHeaderConfig, defaultParams, paramsTakePrecedence);
        // Execute only reconfigures and sends the request; the results come back later through
        // update(ModelEvent).
        netFlowReportHeader.setExecuteButtonAction(new AbstractAction("Execute Report") {
            @Override
            public void actionPerformed(final ActionEvent e)
            {
                handleExecuteReport();
            }
        });

        // Snapshot taken at construction time; it seeds the listener's initial device serial and
        // the paging bar's device and start date.
        final NetFlowReportParameters params = netFlowReportHeader.getCurrentParameters();

        //Initialize the outer pane
        preferences = this.clientServices.getClientPreferences();
        flexFlowConfigManager = new ClientFlexFlowTemplateConfigurationManager(this.clientServices);
        // Placeholder configuration with no fields; the table gets a real configuration only when
        // the first NFTopAnalysisEvent calls updateTemplateConfiguration.
        final FlexFlowTemplateConfiguration flexFlowTemplateConfig = new FlexFlowTemplateConfiguration("empty");
        columnPersister = new FlexFlowTableColumnPersister(preferences);
        columnSorter = new FlexFlowTableColumnSorter(columnPersister, FlowTechnologyType.NETFLOW.getDisplayName());
        tableModel = new PersistentFlexFlowTableModel(this.clientServices, flexFlowTemplateConfig, columnPersister, columnSorter);
        flexFlowTableFilterField = new FlexFlowTableFilterField(tableModel, this.clientServices, false);
        table = new FlexFlowTable(tableModel, flexFlowTableFilterField.getDisplayTableModel());
        // The overrides read the header's current parameters on every call, so drill-downs follow
        // the device chosen now rather than the serial captured when the panel was built.
        final NFTableListener tableListener = new NFTableListener(table, tableModel, null, params.getDeviceSerial(), this.controller, getViewId(), this.netFlowReportFrame, false, false, false, this.clientServices)
        {
            @Override
            public DeviceSerial getDeviceSerial()
            {
                return NetFlowTopAnalysisPagingPanel.this.getCurrentParameters().getDeviceSerial();
            }

            @Override
            public NetFlowReportParameters getReportParameters_optional()
            {
                return NetFlowTopAnalysisPagingPanel.this.netFlowReportHeader.getCurrentParameters();
            }
        };
        // Turns on pivot, dynamic report, and filter-field options in the drill-down menu, and
        // uses the header as the flex search vendor.
        tableListener.getFlexFlowDrilldownManager().setIncludePivots(true);
        tableListener.getFlexFlowDrilldownManager().setIncludeDynamicReportOption(true);
        tableListener.getFlexFlowDrilldownManager().setIncludeFlexFilterFieldOption(true);
        tableListener.getFlexFlowDrilldownManager().setFlexSearchVendor(netFlowReportHeader);

        table.addMouseListener(tableListener);

        // Persists column layout changes made through the header; like the sorter, it starts on
        // NETFLOW and is re-targeted after each result.
        headerListener = new FlexFlowTableHeaderListener(table, columnPersister, FlowTechnologyType.NETFLOW.getDisplayName());
        table.getTableHeader().addMouseListener(headerListener);

        addSelectionListeners();

        // The header and filter rows keep their height, and the third row (the report panel) takes
        // all the extra vertical space.
        setLayout(new MigLayout("", "[grow,fill]",
                "[grow 0][grow 0][grow 1]"));
        setBackground(Color.WHITE);
        add(netFlowReportHeader.getHeaderPanel(), "flowx,wrap");

        // Done only now because the table is built from the filter field's display model, so the
        // field cannot receive the table any earlier.
        flexFlowTableFilterField.setTable(table);
        add(flexFlowTableFilterField, "al right, wrap, wmax 200");

        add(reportPanel, "growy");
        reportPanel.setLayout(new BorderLayout());
        reportPanel.setBackground(Color.WHITE);
        scrollPane = new JScrollPane(table);
        scrollPane.setBackground(Color.WHITE);
        scrollPane.getViewport().setBackground(Color.WHITE);
        reportPanel.add(scrollPane);

        final HistoricalDeviceInfo2 deviceInfo = params.getDeviceInfo();
        // The paging bar issues its own page requests through the controller and adds its
        // component to reportPanel; the cast holds because the constructor only accepts an
        // NFTopAnalysisController.
        this.pagingBar = new NetFlowTopAnalysisTimePagingBar(getViewId(), reportPanel, clientServices,
                (NFTopAnalysisController) this.controller, params.getDeviceSerial(), deviceInfo.getDeviceSystemName(),
                deviceInfo.getDeviceAddress().format(), params.getStartDate(), params.getFlexSearchString(), params.shouldWaitForDnsResolution());
        // "Last" is the BorderLayout page-end constraint, which places the bar below the scroll
        // pane.
        reportPanel.add(pagingBar.getBar(), "Last");

        reportPanel.setVisible(true);
    }

    /**
     * Of the column-model callbacks, only a move with a real position change persists anything.
     */
    private void addSelectionListeners()
    {
        table.getColumnModel().addColumnModelListener(new TableColumnModelListener()
        {
            @Override
            public void columnSelectionChanged(final ListSelectionEvent e)
            {
                return; // do nothing (not required)
            }

            @Override
            public void columnRemoved(final TableColumnModelEvent e)
            {
                return; // do nothing (not required)
            }

            @Override
            public void columnMoved(final TableColumnModelEvent e)
            {
                // Swing fires columnMoved repeatedly during a header drag, even when the column
                // stays at the same index; skipping those events avoids rewriting the saved order
                // on every mouse motion.
                if (e.getFromIndex() != e.getToIndex()) // ignore events where the column did not change position
                handleColumnMoved(e);
            }

            @Override
            public void columnMarginChanged(final ChangeEvent e)
            {
                return; // do nothing (not required)
            }

            @Override
            public void columnAdded(final TableColumnModelEvent e)
            {
                return; // do nothing (not required)
            }
        });
    }

    /**
     * Cancels any dialog still open before creating a new one, so two progress dialogs never
     * overlap. The dialog is document-modal over the enclosing JFrame, which is null if the panel
     * is not inside a JFrame.
     */
    @Override
    protected void openProgressDialog(final NFProcessEvent event, final boolean allowCancel)
    {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = new NFProgressDialog(controller, event.getExecutionId(), (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this), "Gathering Data...", allowCancel, Dialog.ModalityType.DOCUMENT_MODAL);
        progressDialog.showDialog();
    }

    /**
     * Returns the single selected technology when exactly one is selected. Otherwise it returns
     * ALL, so {NETFLOW} gives NETFLOW, while an empty set or a set of two gives ALL.
     */
    private FlowTechnologyType getFlowTechnologyType()
    {
        final Set<FlowTechnologyType> flowTechnologyTypeNames = netFlowReportHeader.getCurrentParameters().getFlowTechnologyTypes();
        if (flowTechnologyTypeNames.size() == 1) {
            return flowTechnologyTypeNames.iterator().next();
        }
        return FlowTechnologyType.ALL;
    }

    @Override
    public void update(final ModelEvent event)
    {
        // The within-day entry count is an estimate query and runs without a dialog; every other
        // process event opens a dialog the user can cancel.
        if ((event instanceof NFProcessEvent) && (NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY != ((NFProcessEvent) event).getCommandType())) {
            final NFProcessEvent p = (NFProcessEvent) event;
            openProgressDialog(p, true);
        }
        else if (event instanceof NFDeviceHistoricalEntryCountEvent) {
            final NFDeviceHistoricalEntryCountEvent e = (NFDeviceHistoricalEntryCountEvent) event;
            // The count is shown in the header as an estimate before the report is run.
            netFlowReportHeader.setEstimateEntryCount(e.getEntries());
        }
        else if (event instanceof NFTopAnalysisCsvEvent) {
            if (progressDialog != null) {
                progressDialog.closeDialog();
            }

            // Cancellation is checked before errors, so a cancelled export never reaches the error
            // branches.
            if (!((NFTopAnalysisCsvEvent) event).hasResult()) {
                // hasResult() is false if the report was cancelled.
                final String message = "Report was cancelled";
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
            else if (((NFTopAnalysisCsvEvent) event).hasError()) {
                final Throwable throwable = ((NFTopAnalysisCsvEvent) event).getThrowable();
                // A filter that cannot be resolved to an interface gets an explanatory message at
                // information level; an unsupported flex attribute shows its own message; any
                // other failure gets a generic CSV error.
                if (throwable instanceof InterfaceFilterResolutionException) {
                    final String message =
                            DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException) throwable);

                    JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.INFORMATION_MESSAGE);
                }
                else if (throwable instanceof UnsupportedFlexAttributeException) {
                    final String message = throwable.getMessage();
                    JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
                }
                else {
                    JOptionPane.showMessageDialog((JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this), "There was an error saving the CSV on the server.",
                            "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
            else {
                String message = "Exported full set of flows to a CSV file on the server.\n";
                message += "The results are available here: \n";
                String exportUrlString = ((NFTopAnalysisCsvEvent) event).getExportUrlString();
                // Replaces every occurrence of the literal "address" in the URL with the server
                // address of the current session.
                exportUrlString = exportUrlString.replace("address", clientServices.getClientSessionInfo().getServerAddress());
                message += "  " + exportUrlString + "\n";
                message += "Would you like to go there now?";
                int response = JOptionPane.showConfirmDialog((JFrame) SwingUtilities.getAncestorOfClass(
                        JFrame.class, this), message, "Analysis Confirmation",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                if (response == JOptionPane.OK_OPTION) {
                    // Any failure in opening the browser, whether a malformed URL or an
                    // unsupported desktop action, is reported in a dialog and logged; it does not
                    // propagate.
                    try {
                        final Desktop desktop = Desktop.getDesktop();
                        desktop.browse(new URL(exportUrlString).toURI());
                    }
                    catch (final Exception e) {
                        JOptionPane.showMessageDialog(
                            (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this),
                            "Error opening browser.", "Error", JOptionPane.ERROR_MESSAGE);
                        LOGGER.error("error opening browser", e);
                    }
                }
            }
        }
        else if (event instanceof NFTopAnalysisEvent) {
            if (progressDialog != null) {
                progressDialog.closeDialog();
            }
            final NFTopAnalysisEvent e = (NFTopAnalysisEvent) event;
            final List<NetFlowEntry> entries = e.getTaskReturn().getEntries();

            // Now that we have the entries (and the flex options), process the dynamic fields.
            final HashMap<InfoElementId, String> fieldNameMap = new HashMap<>();
            // Builds the template configuration and the field-name map from the entries and
            // options in this result, so the columns reflect what was actually returned.
            final NFDynamicConfigResult dynamicConfigResult = NFDynamicConfigUtil.processDynamicConfig(flexFlowConfigManager, optionsTypeManager, matcher,
                    ((NFTopAnalysisEvent) event).getTaskReturn().getFlexFlowOptionsManager(), entries, true, true);
            final FlexFlowTemplateConfiguration dynamicConfig = dynamicConfigResult.getFlexFlowTemplateConfiguration();
            fieldNameMap.putAll(dynamicConfigResult.getFieldNameMap());

            // Merges the new fields into the persisted column order for the selected technology
            // before the table is given the new configuration.
            saveColumnOrder(dynamicConfig);

            table.setFieldNameMap(fieldNameMap);

            if (controller instanceof NFTopAnalysisController) {
                final NFTopAnalysisTimePagingStateBean bean = ((NFTopAnalysisController) controller).getTopAnalysisTimePagingState();
                boolean hasNextPage = bean.hasNextPage();
                boolean hasMoreData = false;

                long size = entries.size();
                // When the data spans pages, the header shows the page size and flags more data;
                // otherwise it shows the real row count. With a page size of 1000, a single page
                // of 250 rows shows 250 and no more-data flag. Page 3 holding 300 rows shows 1000
                // and sets the flag, because the current page is greater than 1.
                if (hasNextPage || (bean.getCurrentPage() > 1)) {
                    size = bean.getPageSize();
                    hasMoreData = true;
                }

                netFlowReportHeader.setProcessedEntryCount(size, hasMoreData);
            }

            // Re-targets the sorter and header listener to the technology of this run, so later
            // sorting and column edits use that technology's saved order.
            final String selectedTechTypeName = getFlowTechnologyType().getDisplayName();
            columnSorter.setTargetFlowTechnology(selectedTechTypeName);
            headerListener.setTargetFlowTechnology(selectedTechTypeName);
            flexFlowTableFilterField.setTemplateConfig(dynamicConfig);
            table.updateTemplateConfiguration(dynamicConfig, e.getTaskReturn().getFlexFlowOptionsManager(), entries);
            // Clears any sort left from the previous result so rows appear in the order the server
            // returned.
            table.unsort();
            scrollPane.revalidate();
            scrollPane.repaint();
            scrollPane.setVisible(true);
            reportPanel.repaint();
            repaint();
            netFlowReportHeader.setCustomTimeLabel();
        }
    }

    @Override
    public void update(final ViewEvent event)
    {
        // Only the new-filter preview request is handled; other filter dialog event types are
        // ignored.
        if (event instanceof NFNewFilterDialogEvent) {
            final NFNewFilterDialogEvent e = (NFNewFilterDialogEvent) event;
            if (e.getType() == NFViewEvents.DISPLAY_FILTER_DIALOG_NEW_FILTER_PREVIEW) {
                final JFrame frame = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
                DisplayFilterDialog.showDialog(frame,
                    true,
                    e.getDisplayFilterUuid(),
                    e.getRepositorySet(),
                    getViewId(),
                    netFlowReportHeader.getCurrentParameters().getDeviceSerial(),
                    clientServices);
            }
        }
        else if (event instanceof NFReportErrorEvent) {
            // Any report error ends the running operation, so the progress dialog is closed before
            // the message is shown.
            if (progressDialog != null) {
                progressDialog.closeDialog();
            }

            final Throwable throwable = ((NFReportErrorEvent) event).getError();
            if (throwable instanceof InterfaceFilterResolutionException) {
                final String message =
                        DisplayFilterUiUtilities.getInterfaceFilterResolutionExceptionStatusMessage((InterfaceFilterResolutionException) throwable);

                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.INFORMATION_MESSAGE);
            }
            else if (throwable == null) {
                final String message = "An unknown error occurred.";
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
            else {
                final String message = throwable.getMessage();
                JOptionPane.showMessageDialog(UiUtils.getParentFrame(this), message, "Error executing report", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Keeps the saved order and appends, in template order, any field view name not yet in it. For
     * example, saved [A, B] and fields [B, C, D] give [A, B, C, D]. Nothing is written when the
     * merged list is empty or the technology has no definition.
     */
    private void saveColumnOrder(final FlexFlowTemplateConfiguration dynamicConfig)
    {
        final FlowTechnologyTypeDefinition selectedFlowTechType = getFlowTechnologyType().getDefinition();
        if (selectedFlowTechType != null) {
            final List<String> savedColumnOrder = new ArrayList<>(
                    columnPersister.getSavedColumnOrder(selectedFlowTechType.getTechnologyType().getDisplayName()));
            for (FlexFlowTemplateField field : dynamicConfig.getFlexFlowTemplateFields()) {
                final String viewName = field.getViewName();
                if (!savedColumnOrder.contains(viewName)) {
                    savedColumnOrder.add(viewName);
                }
            }
            if (!savedColumnOrder.isEmpty()) {
                saveColumnOrder(selectedFlowTechType.getTechnologyType().getDisplayName(), savedColumnOrder);
            }
        }
    }

    /**
     * Every write goes through here, so names the template manager does not define are removed
     * before the order is stored.
     */
    private void saveColumnOrder(final String flowTechType, final List<String> orderedColumnNames)
    {
        final List<String> updatedOrderedColumnNames =
                FlexFlowTemplateConfigurationManager.removeUndefinedFieldNamesFromList(orderedColumnNames);
        columnPersister.setSavedColumnOrder(flowTechType, updatedOrderedColumnNames);
    }

    /**
     * Moves the column's name in the saved order to just after the name of the column now to its
     * left. With saved [A, B, C, D], dragging D to index 1 (A at index 0) removes D and inserts it
     * after A, giving [A, D, B, C]. A drop at index 0 puts it first.
     */
    private void handleColumnMoved(final TableColumnModelEvent e)
    {
        final FlowTechnologyTypeDefinition selectedFlowTechType = getFlowTechnologyType().getDefinition();
        if (selectedFlowTechType != null) {
            ArrayList<String> savedColumnOrder = new ArrayList<>(columnPersister.getSavedColumnOrder(selectedFlowTechType.getTechnologyType().getDisplayName()));
            final int colIndex = e.getToIndex();
            final TableColumn column = table.getColumnModel().getColumn(colIndex);
            savedColumnOrder.remove(column.getHeaderValue());
            if (colIndex > 0) {
                final TableColumn prevColumn = table.getColumnModel().getColumn(colIndex - 1);
                final int prevColIndex = savedColumnOrder.indexOf(prevColumn.getHeaderValue());
                // If the left neighbour is not in the saved order, the moved column is removed and
                // not put back, and the shorter list is what gets saved.
                if (prevColIndex != -1) {
                    savedColumnOrder.add(prevColIndex + 1, column.getHeaderValue().toString());
                }
            }
            else {
                savedColumnOrder.add(0, column.getHeaderValue().toString());
            }
            saveColumnOrder(selectedFlowTechType.getTechnologyType().getDisplayName(), savedColumnOrder);
        }
    }

    @Override
    public void addToController()
    {
        // Removing before adding keeps repeated calls from subscribing this panel twice; the
        // paging bar re-subscribes along with it.
        controller.removeSubscriber(this);
        controller.addSubscriber(this);
        pagingBar.addToController();
    }

    @Override
    public void removeFromController()
    {
        controller.removeSubscriber(this);
        pagingBar.removeFromController();
    }

    /**
     * Releases the header, both change listeners, the controller subscription, and the paging bar,
     * then marks the panel closed so repeat calls do nothing.
     */
    @Override
    public void close()
    {
        if (closed) {
            return;
        }

        netFlowReportHeader.cleanup();
        customApplicationsManager.removeCustomApplicationChangeListener(this);
        controller.removeSubscriber(this);
        if (ipAddressProperties != null) {
            ipAddressProperties.removeChangeListener(this);
        }

        if (controller != null) {
            controller.removeSubscriber(this);
        }

        if (pagingBar != null) {
            pagingBar.cleanUp();
        }
        closed = true;
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public void addressPropertiesChanged(final IpAddressPropertiesChangeEvent event)
    {
        // Posted to the event dispatch thread whatever thread delivers the change, so the table
        // redraws using the new address properties.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                scrollPane.repaint();
            }
        });
    }

    @Override
    public void customApplicationsChanged(final List<CustomApplicationChangeEvent> event)
    {
        // Same as for address changes: the repaint runs on the event dispatch thread so rows
        // redraw with the changed custom applications.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                scrollPane.repaint();
            }
        });
    }

    @Override
    protected NetFlowReportParameters getCurrentParameters()
    {
        // Returns the header's live values, which may differ from the last-used parameters once
        // the user edits the header.
        return netFlowReportHeader.getCurrentParameters();
    }

    @Override
    protected NetFlowReportParameters getLastUsedParameters()
    {
        return netFlowReportHeader.getLastUsedParameters();
    }

    @Override
    protected ReportDefinition getReportDefinition()
    {
        return reportDefinition;
    }

    /**
     * The order matters. Flex search history, the cleared filter text, and the refreshed times
     * must be in place before the current parameters are read, because the start and end dates
     * below come from them.
     */
    private void handleExecuteReport()
    {
        netFlowReportHeader.updateFlexSearchParamsAndHistory();
        flexFlowTableFilterField.setSearchingText(null);
        netFlowReportHeader.updateTimes();

        final NetFlowReportFrame frame = netFlowReportHeader.getReportPanel().getNetflowReportFrame();
        // Report advisories are refreshed from the node manager before the query runs.
        frame.updateReportAdvisoryFrame(ReportUtils.generatePrequeryReportAdvisories(clientServices.getNodeManager()));

        final NetFlowReportParameters netFlowReportParams = netFlowReportHeader.getCurrentParameters();
        final Date startDate = netFlowReportParams.getStartDate();
        final Date endDate = netFlowReportParams.getEndDate();

        // The paging bar gets the same range, interface, direction, technology, and display type
        // as this request, so its later page requests match it. The device name and address are
        // passed as empty strings.
        this.pagingBar.setStartTime(startDate.getTime());
        this.pagingBar.setEndTime(endDate.getTime());
        this.pagingBar.setInterfaceType(netFlowReportParams.getInterfaceName());
        this.pagingBar.setDirectionType(netFlowReportParams.getDirection().getDisplayString());
        final FlowTechnologyTypeDefinition technologyType = getFlowTechnologyType().getDefinition();
        final NFTopAnalysisDisplayType displayType = netFlowReportParams.getNFTopAnalysisDisplayType();
        this.pagingBar.setFlowTechnologyTypeDefinition(technologyType);
        this.pagingBar.setNFTopAnalysisDisplayType(displayType);
        this.pagingBar.setDeviceSerial(netFlowReportParams.getDeviceSerial(), "", "", netFlowReportParams.getFlexSearchString());
        this.pagingBar.setShouldWaitForDnsResolution(netFlowReportHeader.getCurrentParameters().shouldWaitForDnsResolution());

        // The header decides whether the large-dataset path applies; when it returns false, no
        // request is sent from here.
        if (netFlowReportHeader.processLargeDataset()) {
            // The direction's display string is translated to the form the request expects.
            final String direction = NetFlowReportUtils.translateDirection(netFlowReportParams.getDirection().getDisplayString());
            final NFTopAnalysisGrabCachePageRequest request = new NFTopAnalysisGrabCachePageRequest(getClass().getName(), NFCommands.HISTORICAL_GRAB_CACHE_DATA, netFlowReportHeader.getDeviceInfoRequestParams(),
                    startDate.getTime(), null, endDate.getTime(), null, netFlowReportParams.getDisplayFilter(), netFlowReportHeader.getSelectedInterface(),
                    direction, -1L, technologyType, displayType, netFlowReportHeader.getCurrentParameters().getFlexSearchString(),
                    netFlowReportHeader.getCurrentParameters().shouldWaitForDnsResolution());
            controller.executeAsync(request);
        }
    }

    @Override
    public NetFlowReportHeader getReportHeader()
    {
        return this.netFlowReportHeader;
    }

    @Override
    protected List<NetFlowEntry> getTopN()
    {
        // This panel keeps no top-N list, so callers always receive null.
        return null;
    }

    @Override
    protected CommandResult getResult()
    {
        // No command result is kept here either; this always returns null.
        return null;
    }

    @Override
    protected void exportTableDataToCsv(final File file)
    {
        // Exports the rows held in the table model, which are whatever the last top-analysis
        // result loaded.
        this.tableModel.saveData(file);
    }

    @Override
    protected NFController getController()
    {
        return this.controller;
    }
}

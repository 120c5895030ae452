/*
 * Builds the header strip of a flow report: the title, preset and custom time range buttons, the
 * device, interface, direction, display filter, flow technology, chart type and sort selectors, a
 * flex search bar and the execute button. Listeners on these controls write each choice into one
 * shared NetFlowReportParameters, which the execute action also holds and which is copied into
 * lastUsedParameters on each click. The constructor creates widgets in a fixed order, then
 * loadFields pushes the parameter values back into them while isLoading holds off entry-count
 * requests, and finally issues one estimate. Later time range and device changes re-issue an async
 * entry-count command, cancelling any pending one.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DisplayFilterUiUtilities2;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFFilterComboHistoricalAction2;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchListener;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.ipsla.reporting.DeviceInfoComboRenderer;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsChangeListener;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.client.ui.netflow.dialog.DisplayFilterDialog;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportUtils;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.dns.DnsUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntry;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.netflow.report.NFTopAnalysisDisplayType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves as the FlexSearchVendor for its own search bar: getSearchString and setSearchString read
 * and drive the same text field whose text the execute path copies into the parameters.
 */
@SuppressWarnings("PMD.GodClass")
public class NetFlowReportHeader implements FlexSearchVendor {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Both formats render the start and end of currentParams in the custom time label, as date
     * "MM/dd/yy" plus 12-hour time with an AM/PM marker.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");

    /**
     * Name selected in the display filter combo by loadFields when the parameters carry no display
     * filter.
     */
    private static final String DEFAULT_FILTER = "*DefaultFilterGroup";
    protected static final int TOP_N_DATA = 10;

    /**
     * Prefix used by setProcessedEntryCount, while EST_NUMBER_OF_FLOWS below is used by
     * setEstimateEntryCount; both write to entryCountLabel, so whichever runs last decides the
     * text shown.
     */
    private static final String NUMBER_OF_FLOWS = "Number of flows: ";
    private static final String EST_NUMBER_OF_FLOWS = "Est. non-filtered flows: ";

    /**
     * Supplies the view id used for view settings, filter dialogs and entry-count requests, and
     * anchors the dialogs this header opens.
     */
    private NetFlowReportPanel parent;
    private JPanel headerPanel;
    private JPanel filterComboPanel;
    private JLabel entryCountLabel;
    private JLabel sourceLabel;
    private JLabel graphLabel;
    private JComboBox<HistoricalDeviceInfo2> deviceCombo;
    private JComboBox<String> interfaceCombo;
    /**
     * Holds the same interface names as interfaceCombo minus the leading "All Interfaces" entry;
     * addInterfaces clears and refills both together.
     */
    private final List<String> interfaceComboValues = new ArrayList<>();
    /**
     * Kept so addInterfaces can detach the previous listener before it empties and refills the
     * combo.
     */
    private ItemListener interfaceItemListener;
    private JComboBox<TotalDataSortBy> totalDataSortByCombo;
    private JComboBox<DataDirection> directionCombo;
    /**
     * Direction the user had before a "Null0" interface forced INBOUND; null means nothing is
     * saved, which is the state both interface-listener branches test to decide between forcing
     * and restoring.
     */
    private volatile DataDirection lastSelectedDirection = null;
    private JComboBox<ChartType> analysisTypeCombo;
    private JComboBox<String> flowTechTypeCombo;
    private JComboBox<String> topAnalysisDisplayTypeCombo;
    private JComboBox<String> displayFilterCombo;
    private FlexSearchTextField flexSearchTextField;
    private FlexSearchBar flexSearchBar;
    /**
     * Shows the custom start and end times and bin interval; highlightTimeButton blanks it
     * whenever a preset button is chosen.
     */
    private final JLabel customTimeLabel = new JLabel("");
    private Action executeButtonAction;
    private JButton executeButton;
    private JCheckBox cbIgnoreLongTermStoreThreshold;
    private JCheckBox cbShouldWaitForDnsResolution;


    private JButton openDeviceFilterButton = new JButton("...");
    private JideButton displayFilterButton = new JideButton("", SDFIconsFactory
            .getImageIcon("/com/melritix/lanet/commons/ui/images/filter_display.png"));

    private CustomTimePopup popup;
    private NFDisplayFilter filter;
    /**
     * Filled in createTimeButtons in a fixed order (15 min, hour, six hours, day, week, month,
     * custom), and loadFields relies on those indexes 0 to 6.
     */
    private final List<JComponent> timeComponents = new ArrayList<>();

    private final ClientServices services;
    /**
     * Single mutable parameter set that every listener writes into; the execute action receives
     * this same instance, and outside callers only ever get copies via getCurrentParameters.
     */
    private NetFlowReportParameters currentParams;
    /**
     * Bin interval shown in the custom time label; reset to 0 whenever a custom range is applied,
     * so the label shows no bin until setBinTimeInterval supplies one and the label is rebuilt.
     */
    private long binInterval;
    private NFController controller;
    private NFFilterComboHistoricalAction2 filterComboHistoricalAction;
    private JButton timeButton;

    /**
     * processLargeDataset asks for confirmation only above this many estimated flows, and only for
     * the sorted top-analysis display.
     */
    private static final int NUM_ENTRIES_THRESHOLD = 5000000;

    private ReportDefinition reportDefinition;
    /**
     * Decides in setDataDirectionValue whether the direction in the passed parameters wins over
     * the report definition's default.
     */
    private boolean paramsTakePrecedence;
    /**
     * Stays 0 until setEstimateEntryCount is called, so processLargeDataset never prompts before
     * an estimate has been set.
     */
    private long estimateEntryCount;
    /**
     * Id of the most recent entry-count command; kept so the next request can cancel it first and
     * only one estimate is pending at a time.
     */
    private NFCommandId entryCountCommandId;

    /**
     * True during construction so the selection events fired while widgets are filled do not each
     * launch an entry-count request; cleared just before the single request at the end of the
     * constructor.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(true);
    private NFViewSettingsChangeListener settingsListener;

    /**
     * Snapshot taken each time the execute button is clicked; null until the first click.
     */
    private NetFlowReportParameters lastUsedParameters;

    /**
     * Flipped to true by createAnalysisTypeCombo or createDataTypeComboBox when either adds a
     * combo, and then used once to decide graphLabel visibility.
     */
    private boolean showGraphLabel = false;
    private final boolean isAppPerfReport;


    /**
     * Construction order matters: headerPanel must exist before any add, sourceLabel before the
     * labels that copy its size, the device combo before the filter panel that reads its
     * selection, and the time buttons, popup, direction combo and search field before loadFields
     * reads them.
     */
    public NetFlowReportHeader(
            final NetFlowReportPanel parent,
            final ClientServices services,
            final NFController controller,
            final ReportDefinition reportDefinition,
            final NetFlowReportHeaderConfig headerConfig,
            final NetFlowReportParameters defaultParams,
            final boolean paramsTakePrecedence
    ) {
        isLoading.set(true);
        this.services = services;
        this.parent = parent;
        this.controller = controller;
        this.reportDefinition = reportDefinition;
        this.paramsTakePrecedence = paramsTakePrecedence;
        // App-performance reports get "Sort By" instead of "Graph" as the label of the sort/chart
        // row.
        this.isAppPerfReport = ReportTypeDto.APP_PERF.equals(this.reportDefinition.getReportType());

        // Works on its own parameter instance built from defaultParams; defaultParams is read
        // again below only for the initial device and top-analysis display type.
        currentParams = new NetFlowReportParameters(defaultParams);

        // setupLayout creates headerPanel, so it has to run before every headerPanel.add call that
        // follows.
        setupLayout();
        createSourceLabel();
        createDeviceComboBox();

        JPanel topPanel = new JPanel();
        topPanel.setOpaque(false);
        // The middle column grows, which pushes the time buttons in column 2 to the right edge
        // while the title stays left.
        MigLayout topPanelLayout = new MigLayout("", "[][grow][]", "[fill]");
        topPanel.setLayout(topPanelLayout);

        StyledLabel reportLabel = this.createReportLabel(reportDefinition.getReportName());
        topPanel.add(reportLabel, "cell 0 0");

        JPanel timeButtonsPanel = this.createTimeButtons();
        topPanel.add(timeButtonsPanel, "cell 2 0");

        headerPanel.add(topPanel, "cell 0 0, spanx 4, growx");

        this.addCustomTimeLabel();

        interfaceCombo = new JComboBox<>();
        interfaceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        interfaceCombo.setMinimumSize(new Dimension(10, 20));
        interfaceCombo.setPreferredSize(new Dimension(200, 20));

        entryCountLabel = new JLabel();
        entryCountLabel.setFont(new Font("Verdana", Font.BOLD, 12));
        entryCountLabel.setForeground(Color.WHITE);
        entryCountLabel.setPreferredSize(new Dimension(250, entryCountLabel.getHeight()));
        entryCountLabel.setToolTipText("This is the estimated number of raw flows that is stored in the database for this device (or devices) and the specified time range.");
        headerPanel.add(entryCountLabel, "cell 3 3");

        executeButton = new JButton("Execute Report");
        executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        executeButton.setFocusable(true);
        if (UiUtils.isWindowsXpLnFActive()) {
            executeButton.setOpaque(false);
        }
        // Runs on each click: the current search text is first stored into currentParams and then
        // a copy is kept as lastUsedParameters, so getLastUsedParameters reflects the search
        // string of that run.
        executeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        currentParams.setFlexSearchString(flexSearchTextField.getText());
                        lastUsedParameters = getCurrentParameters();
                    }
                }
        );

        // The action receives currentParams itself, so it sees every change the listeners in this
        // class make without any extra syncing.
        executeButtonAction = new NetFlowExecuteReportAction(reportDefinition, controller, this, currentParams, "Execute Report", this.services);
        executeButton.setAction(executeButtonAction);

        cbIgnoreLongTermStoreThreshold = new JCheckBox("Utilize Long Term Cache");
        cbIgnoreLongTermStoreThreshold.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        cbIgnoreLongTermStoreThreshold.setForeground(Color.WHITE);
        if (UiUtils.isWindowsXpLnFActive()) {
            cbIgnoreLongTermStoreThreshold.setOpaque(false);
        }
        headerPanel.add(cbIgnoreLongTermStoreThreshold, "cell 3 3");
        cbIgnoreLongTermStoreThreshold.setVisible(true);
        // Keeps the long-term cache flag in currentParams equal to the checkbox state on every
        // toggle.
        cbIgnoreLongTermStoreThreshold.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        currentParams.setIsIgnoreLongTermStoreThreshold(cbIgnoreLongTermStoreThreshold.isSelected());
                    }
                }
        );

        // The DNS wait option is only created for reports whose displayed elements DnsUtils
        // accepts or for top analysis; for other reports cbShouldWaitForDnsResolution stays null.
        if (
                DnsUtils.isDnsCapableReport(reportDefinition.getDisplayInfoElementIds())
                        || ReportTypeDto.TOP_ANALYSIS.equals(reportDefinition.getReportType())
        ) {
            cbShouldWaitForDnsResolution = new JCheckBox("Wait for Dns resolution");
            cbShouldWaitForDnsResolution.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            cbShouldWaitForDnsResolution.setForeground(Color.WHITE);
            if (UiUtils.isWindowsXpLnFActive()) {
                cbShouldWaitForDnsResolution.setOpaque(false);
            }
            headerPanel.add(cbShouldWaitForDnsResolution, "cell 3 2");
            cbShouldWaitForDnsResolution.setToolTipText("Wait for ips to resolve to dns names, if applicable.Show dns names must be enabled.");
            cbShouldWaitForDnsResolution.setVisible(true);
            cbShouldWaitForDnsResolution.addActionListener(
                    (e) -> currentParams.setShouldWaitForDnsResolution(cbShouldWaitForDnsResolution.isSelected())
            );
        }

        headerPanel.add(executeButton, "cell 3 1");

        JLabel filterLabel = new JLabel("Filter");
        filterLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        filterLabel.setForeground(Color.WHITE);
        filterLabel.setVisible(true);
        filterLabel.setPreferredSize(sourceLabel.getPreferredSize());
        filterLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        headerPanel.add(filterLabel, "cell 0 4");

        // Fills and selects the device combo; addFilterPanel further down reads the selected
        // device's name and address, so this call must come first.
        this.initDeviceCombo(defaultParams);

        // Another device listener is registered inside initDeviceCombo; both store the newly
        // selected device in currentParams, and only that one also rebuilds interfaces and
        // re-estimates.
        deviceCombo.addItemListener(
                new ItemListener() {
                    @Override
                    public void itemStateChanged(final ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) e.getItem();
                            currentParams.setDeviceInfo(deviceInfo);
                        }
                    }
                }
        );

        addDeviceFilterDialogButton();
        // Components sharing cell 0 3 flow in add order, giving the row source label, device
        // combo, "..." button, then the interface combo.
        headerPanel.add(interfaceCombo, "cell 0 3,width 150::");
        addFilterPanel();
        // Registered after addFilterPanel because that call is what creates displayFilterCombo.
        displayFilterCombo.addItemListener(
                new ItemListener() {
                    @Override
                    public void itemStateChanged(final ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            updateParamsDisplayFilter();
                        }
                    }
                }
        );
        this.createDirectionCombo();

        // Both combos exist only when the header config allows flow technology types; otherwise
        // they stay null and loadFields and processLargeDataset skip them.
        if (headerConfig.isFlowTechnologyTypesAvailable()) {
            flowTechTypeCombo = new JComboBox<>();
            flowTechTypeCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            topAnalysisDisplayTypeCombo = new JComboBox<>();
            topAnalysisDisplayTypeCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);

            List<FlowTechnologyTypeDefinition> reportFlowTechTypeOptions = this.reportDefinition.getFlowTechnologyTypeOptions();
            // Report-specific options take priority; only when the definition lists none does the
            // single technology type of the report decide the entries.
            if (!reportFlowTechTypeOptions.isEmpty()) {
                for (FlowTechnologyTypeDefinition reportFlowTechType: reportFlowTechTypeOptions) {
                    String reportFlowTechTypeName = reportFlowTechType.getTechnologyType().getDisplayName();
                    flowTechTypeCombo.addItem(reportFlowTechTypeName);
                }
            } else {
                FlowTechnologyType reportFlowTechType = this.reportDefinition.getFlowTechnologyType();
                String reportFlowTechTypeName = reportFlowTechType.getDisplayName();

                // A NetFlow report without explicit options offers every registered type name; any
                // other type offers just its own name.
                if (FlowTechnologyType.NETFLOW.equals(reportFlowTechType)) {
                    List<String> typeNames = FlowTechnologyTypeDefinitionManager.getAllTypeNames();
                    for (String name : typeNames) {
                        flowTechTypeCombo.addItem(name);
                    }
                } else {
                    flowTechTypeCombo.addItem(reportFlowTechTypeName);
                }
            }

            for (final NFTopAnalysisDisplayType displayType : NFTopAnalysisDisplayType.values()) {
                topAnalysisDisplayTypeCombo.addItem(displayType.getDisplayName());
            }

            // Besides recording the chosen technology, this listener keeps the sorted display
            // choice available only for NetFlow and Medianet.
            flowTechTypeCombo.addItemListener(
                    new ItemListener() {
                        @Override
                        public void itemStateChanged(final ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                final String type = (String) e.getItem();
                                currentParams.setFlowTechnologyType(FlowTechnologyType.getTypeFromDisplayName(type));

                                if (
                                        FlowTechnologyType.NETFLOW.getDisplayName().equalsIgnoreCase(type)
                                                || FlowTechnologyType.MEDIANET.getDisplayName().equalsIgnoreCase(type)
                                ) {
                                    // Adds SORTED back only when the combo does not hold three
                                    // entries, so repeated NetFlow or Medianet selections do not
                                    // add it twice.
                                    if (topAnalysisDisplayTypeCombo.getItemCount() != 3) {
                                        topAnalysisDisplayTypeCombo.addItem(NFTopAnalysisDisplayType.SORTED.getDisplayName());
                                    }
                                } else {
                                    // When SORTED is currently chosen, UNIQUE is selected before
                                    // SORTED is removed, so the replacement is a known value and
                                    // its selection event updates currentParams.
                                    if (NFTopAnalysisDisplayType.SORTED.getDisplayName()
                                            .equalsIgnoreCase(topAnalysisDisplayTypeCombo.getSelectedItem().toString())
                                    ) {
                                        topAnalysisDisplayTypeCombo.setSelectedItem(NFTopAnalysisDisplayType.UNIQUE.getDisplayName());
                                    }
                                    topAnalysisDisplayTypeCombo.removeItem(NFTopAnalysisDisplayType.SORTED.getDisplayName());
                                }
                            }
                        }
                    }
            );
            topAnalysisDisplayTypeCombo.addItemListener(
                    new ItemListener() {
                        @Override
                        public void itemStateChanged(final ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                final String type = (String) e.getItem();
                                final NFTopAnalysisDisplayType nfDisplayType = NFTopAnalysisDisplayType.getDisplayType(type);
                                currentParams.setNFTopAnalysisDisplayType(nfDisplayType);
                            }
                        }
                    }
            );
            // Selected after the listener is attached, so a change away from the auto-selected
            // first entry is recorded in currentParams.
            topAnalysisDisplayTypeCombo.setSelectedItem(defaultParams.getNFTopAnalysisDisplayType().getDisplayName());

            headerPanel.add(flowTechTypeCombo, "cell 3 4");
            // The display-type combo is only placed on screen for top analysis, but it is still
            // created, so processLargeDataset can read its selection for other report types too.
            if (ReportTypeDto.TOP_ANALYSIS.equals(this.reportDefinition.getReportType())) {
                headerPanel.add(topAnalysisDisplayTypeCombo, "cell 3 4");
            }
        }
        // The label is created first, but its visibility is set only after both combo builders
        // have had the chance to set showGraphLabel.
        this.createGraphLabel();
        this.createAnalysisTypeCombo();
        this.createDataTypeComboBox();
        graphLabel.setVisible(showGraphLabel);

        flexSearchBar = new FlexSearchBar(this.services, true);
        // A null maximum size plus one column lets the bar's width come from the spanning grown
        // cell rather than from text length.
        flexSearchBar.setMaximumSize(null);
        flexSearchBar.getTextField().setColumns(1);
        flexSearchTextField = flexSearchBar.getTextField();

        // Pressing Enter in the search field behaves exactly like clicking Execute, including the
        // snapshot into lastUsedParameters.
        flexSearchTextField.addFlexSearchListener(new FlexSearchListener() {

            @Override
            public void enterKeyPushed(String flexSearchString) {
                clickExecuteButton();
            }

        });

        headerPanel.add(flexSearchBar, "cell 0 5, gapy 5, spanx 4, growx");

        // loadFields runs while isLoading is still true, so the many selections it triggers cause
        // no requests; after the flag is cleared a single entry-count request covers the final
        // state.
        this.loadFields();
        isLoading.set(false);
        this.executeEntryCountCommand();

        // When the view settings change, setFilter reloads the selected display filter into
        // currentParams; cleanup removes this listener.
        settingsListener =
                new NFViewSettingsChangeListener() {

                    @Override
                    public void viewSettingsChanged(final NFViewSettings oldNFViewSettings, final NFViewSettings newNFViewSettings) {
                        setFilter();
                    }
                };

        this.services
                .getNFViewSettingsManager()
                .addListener(parent.getViewId(), settingsListener);
    }

    public boolean isAppPerfReport() {
        return isAppPerfReport;
    }

    public NetFlowReportPanel getReportPanel() {
        return parent;
    }

    /**
     * Loads the header background from the classpath into a BackgroundPanel; hidemode 3 makes
     * invisible components (graphLabel, hidden checkboxes) take no room, and only column 1 grows.
     * On a read error it logs and returns before headerPanel is created.
     */
    private void setupLayout() {
        Image backgroundImage = null;
        try {
            backgroundImage =
                    ImageIO.read(getClass().getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (IOException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return;
        }

        headerPanel = new BackgroundPanel(backgroundImage);
        headerPanel.setLayout(
            new MigLayout(
                "hidemode 3",
                "[grow 0][grow][][]",
                "[46.00,grow 0][][fill][][]"
            )
        );
    }

    private StyledLabel createReportLabel(String reportTitle) {
        StyledLabel reportLabel = new StyledLabel(reportTitle);
        reportLabel.setForeground(Color.WHITE);
        reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));

        return reportLabel;

    }

    /**
     * The empty label copies sourceLabel's size, so the custom time text starts at the same
     * horizontal offset as the device combo in the row below.
     */
    private void addCustomTimeLabel() {

        customTimeLabel.setForeground(Color.WHITE);
        customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        customTimeLabel.setPreferredSize(new Dimension(360, 20));

        // give some space w/ dummy label
        final JLabel spaceLabel = new JLabel();
        spaceLabel.setPreferredSize(sourceLabel.getPreferredSize());
        headerPanel.add(spaceLabel, "cell 0 1, left");

        headerPanel.add(customTimeLabel, "cell 0 1, left");

    }

    /**
     * Skipped while loading. For preset ranges the window is rebuilt to end at the time service's
     * current time, e.g. LAST_HOUR at time T gives start T - 3600000 ms (60 × 60 × 1000) and end
     * T; CUSTOM keeps the stored dates.
     */
    private void executeEntryCountCommand() {
        if (isLoading.get()) {
            return;
        }

        ReportRange reportRange = currentParams.getReportRange();
        Date startDate = currentParams.getStartDate();
        Date endDate = currentParams.getEndDate();

        if (reportRange != ReportRange.CUSTOM) {

            // A null stored date is replaced with a fresh Date only so the setTime calls below
            // have an object to update.
            if (startDate == null) {
                startDate = new Date();
            }

            if (endDate == null) {
                endDate = new Date();
            }

            long time = services.getTimeService().getCurrentTimeMillis();

            switch (reportRange) {
                case LAST_15_MIN:
                    startDate.setTime(time - 900000L);
                    break;
                case LAST_HOUR:
                    startDate.setTime(time - 3600000L);
                    break;
                case LAST_SIX_HOURS:
                    startDate.setTime(time - 21600000L);
                    break;
                case LAST_DAY:
                    startDate.setTime(time - 86400000L);
                    break;
                case LAST_WEEK:
                    startDate.setTime(time - 604800000L);
                    break;
                case LAST_MONTH:
                    // 2592000000 ms is 30 days of 86400000 ms, so LAST_MONTH means the last 30
                    // days rather than a calendar month.
                    startDate.setTime(time - 2592000000L);
                    break;
                default:
                    break;
            }

            endDate.setTime(time);

        }

        DeviceInfoRequestParameters params = this.getDeviceInfoRequestParams();
        List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<>();
        // For the all-devices entry the request also carries every historical device; for a single
        // device the list stays empty.
        if (params.getDeviceSerial().equals(ReportingConstants.ALL_DEVICES_SERIAL)) {
            devicesForSystemQuery.addAll(this.getDevicesForSystemQuery());
        }

        NFRequest request =
                new NFDeviceHistoricalEntryCountRequest(
                        this.getClass().getName(),
                        NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY,
                        parent.getViewId(),
                        params,
                        startDate.getTime(),
                        startDate.getTime(),
                        endDate.getTime(),
                        devicesForSystemQuery
                );

        // Cancelling the previous command first means that when selections change quickly only the
        // latest request is left running.
        if (entryCountCommandId != null) {
            controller.cancelCommand(entryCountCommandId);
        }
        entryCountCommandId = controller.executeAsync(request);

    }

    /**
     * Four pixels are added to the text's preferred width; spaceLabel and filterLabel later copy
     * this size so the rows align.
     */
    private void createSourceLabel() {
        sourceLabel = new JLabel("Source");
        sourceLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        sourceLabel.setForeground(Color.WHITE);
        sourceLabel.setPreferredSize(new Dimension(sourceLabel.getPreferredSize().width + 4, sourceLabel.getHeight()));
        sourceLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        String params = "cell 0 3,growx 0";

        headerPanel.add(sourceLabel, params);

    }

    private void createGraphLabel() {

        // Selects the label text by report type: "Sort By" for app performance, "Graph" otherwise.
        graphLabel = (reportDefinition.getReportType() == ReportTypeDto.APP_PERF) ? new JLabel("Sort By") : new JLabel("Graph");
        graphLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        graphLabel.setForeground(Color.WHITE);
        graphLabel.setPreferredSize(new Dimension(graphLabel.getPreferredSize().width + 8, graphLabel.getHeight()));
        graphLabel.setHorizontalAlignment(SwingConstants.RIGHT);

        String params = "cell 2 4,growx 100";
        headerPanel.add(graphLabel, params);

    }

    private void createDeviceComboBox() {
        deviceCombo = new JComboBox<>();
        deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        deviceCombo.setRenderer(new DeviceInfoComboRenderer());
        deviceCombo.setPreferredSize(new Dimension(300, 20));

        // The device combo has a fixed 300-pixel width and does not grow, so long device names do
        // not widen the row.
        String params = "cell 0 3,growx 0, w 300";
        headerPanel.add(deviceCombo, params);

    }

    /**
     * Each preset button runs the same sequence: preload the custom popup with the window ending
     * now, highlight itself, store its range, and request a fresh entry count.
     */
    private JPanel createTimeButtons() {

        // Create buttons
        final JideButton fifteenMinuteTimeButton = new JideButton(ReportRange.LAST_15_MIN.getDisplayName());
        fifteenMinuteTimeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // 900000 ms is 15 × 60 × 1000; the offsets of the other buttons follow the
                        // same arithmetic for one hour, six hours, one day, seven days and thirty
                        // days.
                        setCustomDatesWithValues(900000L);
                        highlightTimeButton(fifteenMinuteTimeButton);
                        currentParams.setReportRange(ReportRange.LAST_15_MIN);
                        executeEntryCountCommand();
                    }
                }
        );
        timeComponents.add(fifteenMinuteTimeButton);
        fifteenMinuteTimeButton.setButtonStyle(3);

        final JideButton oneHourTimeButton = new JideButton(ReportRange.LAST_HOUR.getDisplayName());
        oneHourTimeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        setCustomDatesWithValues(3600000L);
                        highlightTimeButton(oneHourTimeButton);
                        currentParams.setReportRange(ReportRange.LAST_HOUR);
                        executeEntryCountCommand();
                    }
                }
        );
        timeComponents.add(oneHourTimeButton);
        oneHourTimeButton.setButtonStyle(3);

        final JideButton sixHourTimeButton = new JideButton(ReportRange.LAST_SIX_HOURS.getDisplayName());
        sixHourTimeButton.setButtonStyle(3);
        sixHourTimeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        setCustomDatesWithValues(21600000L);
                        highlightTimeButton(sixHourTimeButton);
                        currentParams.setReportRange(ReportRange.LAST_SIX_HOURS);
                        executeEntryCountCommand();
                    }
                }
        );
        timeComponents.add(sixHourTimeButton);

        final JideButton oneDayTimeButton = new JideButton(ReportRange.LAST_DAY.getDisplayName());
        oneDayTimeButton.setButtonStyle(3);
        oneDayTimeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        setCustomDatesWithValues(86400000L);
                        highlightTimeButton(oneDayTimeButton);
                        currentParams.setReportRange(ReportRange.LAST_DAY);
                        executeEntryCountCommand();
                    }
                }
        );
        timeComponents.add(oneDayTimeButton);

        final JideButton oneWeekTimeButton = new JideButton(ReportRange.LAST_WEEK.getDisplayName());
        oneWeekTimeButton.setButtonStyle(3);
        oneWeekTimeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        setCustomDatesWithValues(604800000L);
                        highlightTimeButton(oneWeekTimeButton);
                        currentParams.setReportRange(ReportRange.LAST_WEEK);
                        executeEntryCountCommand();
                    }
                }
        );
        timeComponents.add(oneWeekTimeButton);

        final JideButton oneMonthTimeButton = new JideButton(ReportRange.LAST_MONTH.getDisplayName());
        oneMonthTimeButton.setButtonStyle(3);
        oneMonthTimeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        setCustomDatesWithValues(2592000000L);
                        highlightTimeButton(oneMonthTimeButton);
                        currentParams.setReportRange(ReportRange.LAST_MONTH);
                        executeEntryCountCommand();
                    }
                }
        );
        timeComponents.add(oneMonthTimeButton);

        // The custom button does not change the range itself; the range is applied only when the
        // popup closes, through the listener set up in createTimePopup.
        final JideButton customTimeButton = new JideButton(ReportRange.CUSTOM.getDisplayName());
        customTimeButton.setForeground(Color.GRAY);
        customTimeButton.setButtonStyle(3);
        this.createTimePopup(customTimeButton);
        customTimeButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {

                        // A second click on the custom button hides the open popup, which also
                        // fires that close listener and applies the dates shown.
                        if (popup.isShowing()) {
                            popup.hidePopup();
                        } else {
                            popup.setOwner(customTimeButton);
                            popup.packPopup();
                            popup.showPopup();
                        }

                    }
                }
        );

        timeComponents.add(customTimeButton);

        final JPanel timeButtonsPanel = new JPanel();
        timeButtonsPanel.setOpaque(false);
        BoxLayout timeButtonsLayout = new BoxLayout(timeButtonsPanel, BoxLayout.X_AXIS);
        timeButtonsPanel.setLayout(timeButtonsLayout);

        // A 4-pixel strut goes between buttons but not after the last one.
        Iterator<JComponent> iterator = timeComponents.listIterator();
        while (iterator.hasNext()) {
            final JComponent timeButton = iterator.next();
            timeButtonsPanel.add(timeButton);
            if (iterator.hasNext()) {
                timeButtonsPanel.add(Box.createHorizontalStrut(4));
            }
        }

        return timeButtonsPanel;
    }

    /**
     * The all-devices entry, when the report supports system queries, is always index 0, ahead of
     * the viewable devices.
     */
    private void initDeviceCombo(final NetFlowReportParameters defaultParams) {

        if (reportDefinition.hasSystemQuery()) {
            deviceCombo.addItem(HistoricalDeviceInfo2.ALL_DEVICE_INFO);
        }

        List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(this.services);
        for (HistoricalDeviceInfo2 info : devices) {
            deviceCombo.addItem(info);
        }

        final DeviceSerial serialFromParams = defaultParams.getDeviceSerial();
        HistoricalDeviceInfo2 historicalDeviceInfoToSelect = null;

        // Only the viewable devices are searched for the default serial, so a serial matching
        // nothing falls through to selecting index 0.
        for (HistoricalDeviceInfo2 historicalDeviceInfo : devices) {
            if (historicalDeviceInfo.getDeviceSerial().equals(serialFromParams)) {
                historicalDeviceInfoToSelect = historicalDeviceInfo;
                break;
            }
        }

        // If no device matches and the combo is not empty, index 0 is selected, which is the
        // all-devices entry when present.
        if (historicalDeviceInfoToSelect != null) {
            deviceCombo.setSelectedItem(historicalDeviceInfoToSelect);
            currentParams.setDeviceInfo(historicalDeviceInfoToSelect);
        } else
            if (deviceCombo.getItemCount() > 0) {
                deviceCombo.setSelectedIndex(0);
                currentParams.setDeviceInfo((HistoricalDeviceInfo2) deviceCombo.getSelectedItem());
            }

        // The renderer set in createDeviceComboBox is replaced here by one backed by the
        // historical device service and the client preferences.
        deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(), services.getClientPreferences()));
        // A device change stores the device, rebuilds the interface list, passes the serial to a
        // top-analysis controller and refreshes the entry-count estimate.
        deviceCombo.addItemListener(
                new ItemListener() {
                    @Override
                    public void itemStateChanged(final ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            final HistoricalDeviceInfo2 selectedDevice = (HistoricalDeviceInfo2) e.getItem();
                            if (selectedDevice != null) {
                                currentParams.setDeviceInfo(selectedDevice);
                                addInterfaces();
                                if (controller instanceof NFTopAnalysisController) {
                                    ((NFTopAnalysisController) controller).setDeviceSerial(selectedDevice.getDeviceSerial());
                                }
                                executeEntryCountCommand();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Interface names come from the configured device settings when the config manager knows the
     * device; otherwise from the historical device service's selected interface names.
     */
    private void addInterfaces() {
        ArrayList<String> interfaces = new ArrayList<String>();
        DeviceSerial deviceSerial = currentParams.getDeviceSerial();
        if (services.getSdfConfigManager().getDeviceInfo(deviceSerial) == null) {
            interfaces.addAll(
                    services.getHistoricalDeviceInfoService()
                        .getHistoricalSelectedInterfaceNames(deviceSerial)
            );
        } else {
            interfaces.addAll(
                services.getSdfConfigManager()
                    .getDeviceSettings(deviceSerial)
                    .getSelectedInterfaceNames()
            );
        }
        // Interfaces are sorted alphabetically, with "All Interfaces" always kept first at index
        // 0.
        Collections.sort(interfaces);
        // All listeners are detached before clearing so that removing and re-adding items does not
        // trigger direction changes or interface updates during the rebuild.
        for (final ActionListener listener : interfaceCombo.getActionListeners()) {
            interfaceCombo.removeActionListener(listener);
        }
        if (interfaceItemListener != null) {
            interfaceCombo.removeItemListener(interfaceItemListener);
        }
        interfaceCombo.removeAllItems();
        interfaceComboValues.clear();
        // Adding the first item to an empty combo selects it, so after a rebuild "All Interfaces"
        // is the selection.
        interfaceCombo.addItem("All Interfaces");
        interfaceComboValues.addAll(interfaces);
        for (final String deviceInterface : interfaces) {
            interfaceCombo.addItem(deviceInterface);
        }
        // A direction forced by an earlier "Null0" selection is restored and the combo re-enabled,
        // since the rebuilt list starts on "All Interfaces".
        if (lastSelectedDirection != null && directionCombo != null) {
            directionCombo.setSelectedItem(lastSelectedDirection);
            lastSelectedDirection = null;
            directionCombo.setEnabled(true);
        }
        // Each interface change stores the chosen name in currentParams and manages the direction
        // lock for the "Null0" interface.
        interfaceItemListener = (
            new ItemListener() {
                @Override
                public void itemStateChanged(final ItemEvent e) {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        String selectedInterface = getSelectedInterface();
                        // Entering "Null0" with nothing saved: remember the current direction,
                        // force INBOUND and lock the combo. The null-check on
                        // lastSelectedDirection stops a second save from overwriting the user's
                        // original choice.
                        if (
                                directionCombo != null && selectedInterface != null
                                        && selectedInterface.equals("Null0") && lastSelectedDirection == null
                        ) {
                            lastSelectedDirection = (DataDirection) directionCombo.getSelectedItem();
                            directionCombo.setSelectedItem(DataDirection.INBOUND);
                            directionCombo.setEnabled(false);
                        } else
                            if (
                                    directionCombo != null && selectedInterface != null &&
                                            !selectedInterface.equals("Null0") && lastSelectedDirection != null
                            ) {
                                directionCombo.setEnabled(true);
                                directionCombo.setSelectedItem(lastSelectedDirection);
                                lastSelectedDirection = null;
                            }
                        currentParams.setInterfaceName(selectedInterface);
                    }
                }
            }
        );
        interfaceCombo.addItemListener(interfaceItemListener);

    }

    /**
     * Maps the selected filter name to its UUID, stores it as the view's selected filter, then
     * loads that filter into currentParams.
     */
    private void updateParamsDisplayFilter() {
        final String filterName = (String) displayFilterCombo.getSelectedItem();
        final UUID selectedFilterUuid = this.services.getNFDisplayFilterManager().getFilterUuid(filterName);

        final NFViewSettingsManager viewSettingsManager = this.services.getNFViewSettingsManager();
        final NFViewSettings historicalViewSettings = viewSettingsManager.getViewSettings(parent.getViewId());
        historicalViewSettings.setSelectedDisplayFilterUuid(selectedFilterUuid);
        viewSettingsManager.setViewSettings(parent.getViewId(), historicalViewSettings);
        // If the UUID has no filter, the error is logged and currentParams keeps the display
        // filter it had.
        try {
            final NFDisplayFilter filter = this.services.getNFDisplayFilterManager().getUnresolvedDisplayFilter(selectedFilterUuid);
            currentParams.setDisplayFilter(filter);
        } catch (FilterDoesNotExistException ex) {
            LOGGER.error("", ex);
        }

    }

    /**
     * Reads the view's selected filter UUID and loads that filter into both the filter field and
     * currentParams; on a missing filter it logs and leaves both unchanged.
     */
    private void setFilter() {
        final NFViewSettings viewSettings = this.services.getNFViewSettingsManager().getViewSettings(parent.getViewId());
        final UUID uuid = viewSettings.getSelectedDisplayFilterUuid();
        try {
            filter = this.services.getNFDisplayFilterManager().getUnresolvedDisplayFilter(uuid);
            currentParams.setDisplayFilter(filter);
        } catch (FilterDoesNotExistException e) {
            LOGGER.error("", e);
        }
    }

    /**
     * The popup's close handler is the only place a custom range is applied: it combines the
     * popup's dates and times, stores them, resets the bin interval, refreshes the label, marks
     * the range CUSTOM and re-estimates.
     */
    private void createTimePopup(final JButton customTimeButton) {

        popup = new CustomTimePopup(this.services);
        popup.addPopupMenuListener(
                new PopupMenuListenerAdapter() {
                    @Override
                    public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                        // Each end is built from the popup's time value and the day of its date
                        // value, via createDate.
                        final Date startTime = createDate(popup.getStartTime(), popup.getStartDate().getTime());
                        final Date endTime = createDate(popup.getEndTime(), popup.getEndDate().getTime());

                        currentParams.setStartDate(startTime);
                        currentParams.setEndDate(endTime);
                        resetBinTimeInterval();
                        setCustomTimeLabel();
                        customTimeLabel.setVisible(true);
                        currentParams.setReportRange(ReportRange.CUSTOM);
                        highlightTimeButton(customTimeButton);
                        executeEntryCountCommand();
                    }
                }
        );

    }

    /**
     * Builds text like "start date, start time to end date, end time" from currentParams, with "
     * Data bin: " and the interval appended only when binIntervalToString returns non-null.
     */
    public void setCustomTimeLabel() {

        final String startDateString = DATE_FORMAT.format(currentParams.getStartDate());
        final String endDateString = DATE_FORMAT.format(currentParams.getEndDate());

        final String startTimeString = TIME_FORMAT.format(currentParams.getStartDate());
        final String endTimeString = TIME_FORMAT.format(currentParams.getEndDate());
        final String intervalString = NetFlowReportUtils.binIntervalToString(binInterval);

        String dateString = startDateString + ", " + startTimeString;

        dateString += " to " + endDateString + ", " + endTimeString;

        if (intervalString != null) {
            dateString += "    Data bin: " + intervalString;
        }

        customTimeLabel.setText(dateString);

    }

    /**
     * For CUSTOM the stored dates are left as they are; for a preset range both dates are
     * recomputed to end at the time service's current time.
     */
    public void updateTimes() {
        final ReportRange reportRange = currentParams.getReportRange();
        if (reportRange == ReportRange.CUSTOM) {
            final Date startDate = currentParams.getStartDate();
            final Date endDate = currentParams.getEndDate();
        } else {
            long time = services.getTimeService().getCurrentTimeMillis();
            final Date endDate = new Date(time);
            final Date startDate = (Date) endDate.clone();

            switch (reportRange) {
                case LAST_15_MIN:
                    startDate.setTime(time - 900000L);
                    break;
                case LAST_HOUR:
                    startDate.setTime(time - 3600000L);
                    break;
                case LAST_SIX_HOURS:
                    startDate.setTime(time - 21600000L);
                    break;
                case LAST_DAY:
                    startDate.setTime(time - 86400000L);
                    break;
                case LAST_WEEK:
                    startDate.setTime(time - 604800000L);
                    break;
                case LAST_MONTH:
                    startDate.setTime(time - 2592000000L);
                    break;
                default:
                    // Any range other than CUSTOM and the six presets is rejected with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException("Report range not specified.");
            }

            currentParams.setStartDate(startDate);
            currentParams.setEndDate(endDate);
        }
    }

    /**
     * Sets the popup to the window ending now, so opening Custom after a preset shows that
     * preset's range, e.g. one hour at time T gives start T - 3600000 and end T.
     */
    private void setCustomDatesWithValues(final long offset) {

        long time = services.getTimeService().getCurrentTimeMillis();

        final Date startDate = new Date(time - offset);
        popup.setStartDate(startDate);

        final Date endDate = new Date(time);
        popup.setEndDate(endDate);

    }

    // set date.everything stays the same except actual date.
    private Date createDate(final Date time, final long timeMillis) {

        // Calendar.HOUR is the 12-hour field, so AM_PM is copied too; e.g. a day value on some
        // date and a time value of 3:20:05 PM give that date at 3:20:05 PM. Milliseconds come from
        // timeMillis.
        final Date tempDate = time;
        final Calendar tempCalendar1 = Calendar.getInstance();
        final Calendar tempCalendar2 = Calendar.getInstance();
        tempCalendar1.setTimeInMillis(timeMillis);

        tempCalendar2.setTime(tempDate);

        tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
        tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
        tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
        tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

        return tempCalendar1.getTime();
    }

    /**
     * Dims every other time button and emphasises this one, clears the custom label for any
     * non-custom button, then derives the report range from the button's display text.
     */
    private void highlightTimeButton(final JButton button) {
        for (final JComponent component : timeComponents) {
            if (!component.equals(button)) {
                component.setFont(ReportViewConstants.TIME_LABEL_FONT);
                component.setForeground(Color.LIGHT_GRAY);
            }
        }

        final String buttonText = button.getText();

        if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
            this.customTimeLabel.setText("");
        }

        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
        button.setForeground(Color.WHITE);

        // update NetFlowReportParams:
        currentParams.setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));

    }

    private void addDeviceFilterDialogButton() {

        openDeviceFilterButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        // The dialog gets a Frame owner only when the window ancestor is a Frame;
                        // otherwise it is shown with a null owner.
                        final Window window = SwingUtilities.getWindowAncestor(NetFlowReportHeader.this.parent);
                        final Frame frame = (window != null && window instanceof Frame) ? (Frame) window : null;
                        // The dialog receives the device combo itself, so it works directly on the
                        // combo's entries and selection.
                        FilterDeviceDialog.showDialog(frame, true, deviceCombo, services);
                    }
                }
        );

        openDeviceFilterButton.setOpaque(false);
        openDeviceFilterButton.setVisible(true);

        headerPanel.add(openDeviceFilterButton, "cell 0 3");

    }

    /**
     * Builds the filter row: the filter button opens the display filter dialog for the view's
     * selected filter and the current device, and a fresh combo panel is placed next to it.
     */
    private void addFilterPanel() {

        displayFilterButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        Window window = SwingUtilities.getWindowAncestor(NetFlowReportHeader.this.parent);
                        Frame frame = (window != null && window instanceof Frame) ? (Frame) window : null;
                        final NFViewId viewId = parent.getViewId();
                        final NFViewSettingsManager viewSettingsManager = NetFlowReportHeader.this.services.getNFViewSettingsManager();
                        final UUID selectedFilter = viewSettingsManager.getViewSettings(viewId).getSelectedDisplayFilterUuid();
                        final NFDisplayFilterClientManager displayFilterManager = NetFlowReportHeader.this.services.getNFDisplayFilterManager();
                        final NFDisplayFilterRepositorySet repositorySet = displayFilterManager.getRepositorySetCopy();

                        DisplayFilterDialog.showDialog(frame, true, selectedFilter, repositorySet, viewId, currentParams.getDeviceSerial(), NetFlowReportHeader.this.services);
                    }
                }
        );

        // Reads the selected device, so the device combo must already hold a selection; its name
        // and address go to the combo's historical action.
        final HistoricalDeviceInfo2 info = (HistoricalDeviceInfo2) deviceCombo.getSelectedItem();
        String deviceName = info.getDeviceSystemName();
        String ipAddress = info.getDeviceAddress().format();

        displayFilterButton.setVisible(true);

        // On the first call there is no previous panel; any exception from the removal is
        // swallowed so the new panel is still added.
        try {
          headerPanel.remove(filterComboPanel);
        } catch (Exception ex) {

        }

        filterComboPanel = getFilterComboPanel(deviceName, ipAddress);
        filterComboPanel.setVisible(true);

        headerPanel.add(filterComboPanel, "cell 0 4");
        headerPanel.add(displayFilterButton, "cell 0 4");

    }

    /**
     * Creates a new display filter combo each call and replaces the displayFilterCombo field, so
     * listeners attached earlier stay on the old combo.
     */
    private JPanel getFilterComboPanel(String systemName, String ipAddress) {
        displayFilterCombo = new JComboBox<String>();
        displayFilterCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        displayFilterCombo.setEnabled(true);
        final NFViewSettingsManager viewSettingsManager = this.services.getNFViewSettingsManager();
        final NFDisplayFilterClientManager displayFilterManager = this.services.getNFDisplayFilterManager();
        final NFViewSettings viewSettings = viewSettingsManager.getViewSettings(parent.getViewId());
        String selectedFilterName = displayFilterManager.getFilterName(viewSettings.getSelectedDisplayFilterUuid());
        // The combo gets the placeholder text, the sorted filter names, and the name of the filter
        // currently selected in the view settings as its initial selection.
        DisplayFilterUiUtilities2.initializeComboBox(
                displayFilterCombo,
                "Select a Display Filter",
                displayFilterManager.getSortedFilterNameList(),
                selectedFilterName
        );
        filterComboHistoricalAction = new NFFilterComboHistoricalAction2(this.services, this.controller, displayFilterCombo, parent.getViewId(), currentParams.getDeviceSerial(), systemName, ipAddress);
        displayFilterCombo.addItemListener(filterComboHistoricalAction);

        // A 1×1 GridLayout makes the combo fill the whole panel cell.
        final JPanel panel = new JPanel(new GridLayout(1, 1));
        panel.add(displayFilterCombo);
        return panel;
    }


    /**
     * The sort combo appears only when the definition offers at least two sort choices; with fewer
     * it is never created and loadFields just records the sort value in currentParams.
     */
    private void createDataTypeComboBox() {

        List<TotalDataSortBy> totalDataSortByOptions = reportDefinition.getTotalDataSortByOptions();
        if (totalDataSortByOptions.size() < 2) {
            return;
        }

        showGraphLabel = true;

        totalDataSortByCombo = new JComboBox<TotalDataSortBy>();
        totalDataSortByCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);

        for (TotalDataSortBy sortBy : totalDataSortByOptions) {
            totalDataSortByCombo.addItem(sortBy);
        }

        // Without a definition default the first option is selected.
        final TotalDataSortBy defaultSortBy = reportDefinition.getDefaultTotalDataSortBy();
        if (defaultSortBy == null) {
            totalDataSortByCombo.setSelectedIndex(0);
        } else {
            totalDataSortByCombo.setSelectedItem(defaultSortBy);
        }

        totalDataSortByCombo.addItemListener(
                new ItemListener() {
                    @Override
                    public void itemStateChanged(final ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            currentParams.setSortBy((TotalDataSortBy) e.getItem());
                        }
                    }
                }
        );
        headerPanel.add(totalDataSortByCombo, "cell 3 4");
    }

    /**
     * The chart-type combo is created only when the definition uses aggregation types and offers
     * at least two; loadFields still records a chart type when the combo is absent.
     */
    private void createAnalysisTypeCombo() {
        final List<ChartType> chartTypes = reportDefinition.getChartAggregationTypes();
        if (!reportDefinition.useAggregationTypes() || chartTypes.size() < 2) {
            return;
        }

        showGraphLabel = true;

        analysisTypeCombo = new JComboBox<ChartType>();
        analysisTypeCombo.setRenderer(new ChartTypeComboRenderer());
        if (reportDefinition.useAggregationTypes()) {
            analysisTypeCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);

            for (final ChartType chartType : chartTypes) {
                analysisTypeCombo.addItem(chartType);
            }

            analysisTypeCombo.addItemListener(
                    new ItemListener() {
                        @Override
                        public void itemStateChanged(final ItemEvent e) {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                final ChartType chartType = (ChartType) e.getItem();
                                currentParams.setChartType(chartType);
                            }
                        }
                    }
            );

            headerPanel.add(analysisTypeCombo, "cell 3 4, width 100");
        }

    }

    /**
     * When the definition does not use a data direction the combo stays null, which is why the
     * interface listener and addInterfaces test it for null.
     */
    private void createDirectionCombo() {

        if (!reportDefinition.useDataDirection()) {
            return;
        }

        directionCombo = new JComboBox<DataDirection>();
        directionCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);

        final DataDirection[] directions = DataDirection.values();
        for (int i = 0; i < directions.length; i++) {
            final DataDirection direction = directions[i];
            // The separated in-and-out direction is offered by the enum but never listed here.
            if (direction != DataDirection.INBOUND_AND_OUTBOUND_SEPARATED) {
                directionCombo.addItem(direction);
            }
        }

        // The definition's default is selected before the listener is attached, so this initial
        // choice is not written to currentParams here; setDataDirectionValue does that during
        // loadFields.
        directionCombo.setSelectedItem(reportDefinition.getDefaultDataDirection());

        directionCombo.addItemListener(
                new ItemListener() {
                    @Override
                    public void itemStateChanged(final ItemEvent e) {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            final DataDirection direction = (DataDirection) e.getItem();
                            currentParams.setDirection(direction);
                        }
                    }
                }
        );

        headerPanel.add(directionCombo, "cell 0 4");

    }

    /**
     * Copies currentParams into the widgets in order: search text, time range, device, interfaces,
     * sort, direction, display filter, chart type, technology type. Where a stored value is
     * missing or not allowed by the definition, a fallback is chosen and written back to
     * currentParams.
     */
    private void loadFields() {

        // Logs and stops without touching any widget when there are no parameters.
        if (currentParams == null) {
            final Exception e = new Exception("Cannot load fields: netFlowReportParams is null.");
            LOGGER.error(e.getMessage(), e);
            return;
        }

        final String flexSearchString = currentParams.getFlexSearchString();
        // An empty stored search string leaves the text field as it is.
        if (!flexSearchString.isEmpty()) {
            flexSearchTextField.setText(flexSearchString);
        }

        // set timeButton to selected and show time data
        if (currentParams.getReportRange().equals(ReportRange.CUSTOM)) {
            // A custom range is loaded into the popup, and the custom button at index 6 is chosen;
            // the bin interval is reset before the label text is built.
            popup.setStartDate(currentParams.getStartDate());
            popup.setStartTime(currentParams.getStartTime());
            popup.setEndDate(currentParams.getEndDate());
            popup.setEndTime(currentParams.getEndTime());
            timeButton = (JButton) timeComponents.get(6);
            resetBinTimeInterval();
            setCustomTimeLabel();
        } else
            if (currentParams.getReportRange().equals(ReportRange.LAST_15_MIN)) {
                timeButton = (JButton) timeComponents.get(0);
            } else
                if (currentParams.getReportRange().equals(ReportRange.LAST_HOUR)) {
                    timeButton = (JButton) timeComponents.get(1);
                } else
                    if (currentParams.getReportRange().equals(ReportRange.LAST_SIX_HOURS)) {
                        timeButton = (JButton) timeComponents.get(2);
                    } else
                        if (currentParams.getReportRange().equals(ReportRange.LAST_DAY)) {
                            timeButton = (JButton) timeComponents.get(3);
                        } else
                            if (currentParams.getReportRange().equals(ReportRange.LAST_WEEK)) {
                                timeButton = (JButton) timeComponents.get(4);
                            } else
                                if (currentParams.getReportRange().equals(ReportRange.LAST_MONTH)) {
                                    timeButton = (JButton) timeComponents.get(5);
                                } else {
                                    // Any other range falls back to the 15-minute button at index
                                    // 0 and is rewritten as LAST_15_MIN.
                                    timeButton = (JButton) timeComponents.get(0);
                                    currentParams.setReportRange(ReportRange.LAST_15_MIN);
                                }

        highlightTimeButton(timeButton);

        DeviceSerial serial = currentParams.getDeviceSerial();
        HistoricalDeviceInfo2 device = null;
        // The device is reselected only if the historical service knows its serial; otherwise the
        // selection from initDeviceCombo stays.
        if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
            device = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);
            deviceCombo.setSelectedItem(device);
            currentParams.setDeviceInfo(device);
        }

        // Rebuilds the interface list for the device now selected, before the stored interface
        // name is applied.
        addInterfaces();

        // A stored interface name is selected if present in the list; otherwise the combo's
        // current entry ("All Interfaces" after the rebuild) is written into currentParams.
        if (currentParams.getInterfaceName() != null) {
            interfaceCombo.setSelectedItem(currentParams.getInterfaceName());
        } else {
            currentParams.setInterfaceName((String) interfaceCombo.getSelectedItem());
        }

        TotalDataSortBy totalDataSortBy = currentParams.getSortBy();
        // The stored sort choice is kept only if the definition offers it; otherwise the
        // definition default, else the first option, else nothing when the definition has no
        // options.
        if (totalDataSortBy == null || !reportDefinition.getTotalDataSortByOptions().contains(totalDataSortBy)) {
            totalDataSortBy = reportDefinition.getDefaultTotalDataSortBy();
            if (totalDataSortBy == null) {
                List<TotalDataSortBy> totalDataSortByOptions = reportDefinition.getTotalDataSortByOptions();
                if (!totalDataSortByOptions.isEmpty()) {
                    totalDataSortBy = totalDataSortByOptions.get(0);
                }
            }
        }

        currentParams.setSortBy(totalDataSortBy);

        if (totalDataSortByCombo != null) {
            totalDataSortByCombo.setSelectedItem(totalDataSortBy);
        }

        // Runs once the time and device widgets are set; it needs directionCombo, which exists
        // only when the definition uses a direction.
        this.setDataDirectionValue();

        if (currentParams.getDisplayFilter() != null) {
            filter = currentParams.getDisplayFilter();
        } else {
            filter = currentParams.getDisplayFilter();
        }
        // Syncs currentParams and the view settings with whatever the display filter combo
        // currently shows before the stored filter's name is selected.
        updateParamsDisplayFilter();
        if (filter != null) {
            displayFilterCombo.setSelectedItem(filter.getName());
        } else {
            displayFilterCombo.setSelectedItem(DEFAULT_FILTER);
        }

        // A missing or unsupported chart type falls back to the definition's first aggregation
        // type.
        if (this.reportDefinition.useAggregationTypes()) {
            ChartType chartType = currentParams.getChartType();
            final List<ChartType> chartTypes = reportDefinition.getChartAggregationTypes();
            if (chartType == null || !chartTypes.contains(chartType)) {
                chartType = chartTypes.get(0);
                currentParams.setChartType(chartType);
            }
            if (analysisTypeCombo != null) {
                analysisTypeCombo.setSelectedItem(chartType);
            }
        }

        // One stored type is used as is, several become ALL, none becomes NETFLOW; e.g. a set with
        // NetFlow and Medianet yields ALL.
        final Set<FlowTechnologyType> flowTechnologyTypes = currentParams.getFlowTechnologyTypes();
        FlowTechnologyType flowTechnologyType;
        if (flowTechnologyTypes != null) {
            if (flowTechnologyTypes.size() == 1) {
                flowTechnologyType = flowTechnologyTypes.iterator().next();
            } else {
                flowTechnologyType = FlowTechnologyType.ALL;
            }
        } else {
            flowTechnologyType = FlowTechnologyType.NETFLOW;
        }

        boolean selectedFlowTechnologyTypeNameInOptions = true;

        // When the definition lists explicit options, a type not among them is replaced by the
        // definition's own technology type; with no options every derived type is kept.
        if (!reportDefinition.getFlowTechnologyTypeOptions().isEmpty()) {
            selectedFlowTechnologyTypeNameInOptions = false;
            for (FlowTechnologyTypeDefinition flowTechnologyTypeDefinition : reportDefinition.getFlowTechnologyTypeOptions()) {
                if (
                        flowTechnologyTypeDefinition.getTechnologyType()
                            .equals(flowTechnologyType)
                ) {
                    selectedFlowTechnologyTypeNameInOptions = true;
                }
            }
        }

        if (!selectedFlowTechnologyTypeNameInOptions) {
            flowTechnologyType = reportDefinition.getFlowTechnologyType();
        }
        currentParams.setFlowTechnologyType(flowTechnologyType);
        if (flowTechTypeCombo != null) {
            flowTechTypeCombo.setSelectedItem(flowTechnologyType.getDisplayName());
        }

    }

    /**
     * Only applies when the definition uses a direction; the final combo selection is always
     * written back to currentParams.
     */
    private void setDataDirectionValue() {
        if (reportDefinition.useDataDirection()) {
            // Parameters first: the stored direction, else the definition default, else the first
            // entry.
            if (paramsTakePrecedence) {
                DataDirection defaultDirection = currentParams.getDirection();
                if (defaultDirection == null) {
                    if (reportDefinition.getDefaultDataDirection() != null) {
                        directionCombo.setSelectedItem(reportDefinition.getDefaultDataDirection());
                    } else {
                        directionCombo.setSelectedIndex(0);
                    }
                } else {
                    directionCombo.setSelectedItem(defaultDirection);
                }
                currentParams.setDirection((DataDirection) directionCombo.getSelectedItem());
            } else {
                // Definition first: its default, else the stored direction, else the first entry;
                // e.g. default INBOUND with stored OUTBOUND selects INBOUND.
                DataDirection defaultDirection = reportDefinition.getDefaultDataDirection();
                if (defaultDirection == null) {
                    if (currentParams.getDirection() != null) {
                        directionCombo.setSelectedItem(currentParams.getDirection());
                    } else {
                        directionCombo.setSelectedIndex(0);
                    }
                } else {
                    directionCombo.setSelectedItem(defaultDirection);
                }
                currentParams.setDirection((DataDirection) directionCombo.getSelectedItem());
            }
        }
    }

// GETTERS

    public JPanel getHeaderPanel() {
        return headerPanel;
    }

    /**
     * Returns a new NetFlowReportParameters built from currentParams, so callers never hold the
     * instance the listeners keep editing.
     */
    public NetFlowReportParameters getCurrentParameters() {
        return new NetFlowReportParameters(currentParams);
    }

    /**
     * Null until the execute button has been clicked at least once; otherwise a new object built
     * from that snapshot.
     */
    public NetFlowReportParameters getLastUsedParameters() {
        if (lastUsedParameters == null) {
            return null;
        }

        return new NetFlowReportParameters(lastUsedParameters);
    }

    /**
     * Returns the displayed name, so "All Interfaces" is returned as that text when it is the
     * selection.
     */
    public String getSelectedInterface() {
        return interfaceCombo.getSelectedItem() != null ? interfaceCombo.getSelectedItem().toString() : null;
    }

    /**
     * Null when the device combo has no selection.
     */
    public DeviceSerial getSelectedDevice() {

        if (deviceCombo.getSelectedItem() != null) {
            return ((HistoricalDeviceInfo2) deviceCombo.getSelectedItem()).getDeviceSerial();
        }

        return null;

    }

    /**
     * Every device in the historical device service's map, in that map's value order; used when
     * the all-devices entry is chosen.
     */
    protected List<HistoricalDeviceInfo2> getDevicesForSystemQuery() {

        final List<HistoricalDeviceInfo2> devicesForSystemQuery = new ArrayList<HistoricalDeviceInfo2>();

        final Map<DeviceSerial, HistoricalDeviceInfo2> historicalDeviceInfos = this.services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
        devicesForSystemQuery.addAll(historicalDeviceInfos.values());

        return devicesForSystemQuery;
    }

    /**
     * Swaps the button's action and keeps the field in step; the click listener that records
     * lastUsedParameters stays attached.
     */
    protected void setExecuteButtonAction(final Action executeAction) {
        executeButton.setAction(executeAction);
        executeButtonAction = executeAction;
    }

    /**
     * Returns true to go ahead. Only an estimate above 5,000,000 with the sorted display chosen
     * asks the user; e.g. 6,000,000 estimated flows shows the dialog, and cancelling or closing it
     * returns false.
     */
    public boolean processLargeDataset() {
        if (
                estimateEntryCount > NUM_ENTRIES_THRESHOLD
                        && topAnalysisDisplayTypeCombo != null
                        && NFTopAnalysisDisplayType.SORTED.getDisplayName()
                            .equals(topAnalysisDisplayTypeCombo.getSelectedItem())
        ) {
            String message = "Analyzing " + NFFormats.formatIntegerCommas(estimateEntryCount);
            message += " flows may take several minutes.\nDo you wish to continue?";
            final int response = JOptionPane.showConfirmDialog(
                    (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, headerPanel),
                    message,
                    "Analysis Confirmation",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.QUESTION_MESSAGE
            );
            if (response
                    == JOptionPane.OK_OPTION) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Without a selection the first combo entry is used.
     */
    protected DeviceInfoRequestParameters getDeviceInfoRequestParams() {

        HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2) deviceCombo.getSelectedItem();
        if (device == null) {
            device = deviceCombo.getItemAt(0);
        }

        return new DeviceInfoRequestParameters(device.getDeviceSerial(), device.getDeviceSystemName());

    }

    /**
     * Triggers the same listeners and action as a user click on the button.
     */
    public void clickExecuteButton() {
        this.executeButton.doClick();
    }

    public void enableExecuteButton() {
    }

    public void disableExecuteButton() {
    }


// updates filterBar's history
    public void updateFlexSearchParamsAndHistory() {
        // Records the current search text in the field's history and copies it into currentParams.
        flexSearchTextField.updateHistory();
        currentParams.setFlexSearchString(flexSearchTextField.getText());
    }

    /**
     * Ignored when there are no parameters; otherwise stores the base filter and search text,
     * taking the text back from the field after setting it.
     */
    public void setBaseFilter2(final FlexFilterEntry baseFilter2, final String flexSearchString) {

        if (currentParams != null) {
            currentParams.setBaseFilter2(baseFilter2);
            flexSearchTextField.setText(flexSearchString);
            currentParams.setFlexSearchString(flexSearchTextField.getText());
        }

    }

    public String getFlexSearchString() {
        return flexSearchTextField.getText();
    }

    /**
     * Keeps the estimate for processLargeDataset and shows it with the estimate prefix in the
     * flow-count font.
     */
    public void setEstimateEntryCount(final long entryCount) {

        this.estimateEntryCount = entryCount;
        String msg = EST_NUMBER_OF_FLOWS;
        msg += NFFormats.formatIntegerCommas(estimateEntryCount);

        entryCountLabel.setFont(ReportViewConstants.FLOW_COUNT_FONT);
        entryCountLabel.setText(msg);
    }

    public void setProcessedEntryCount(final long entryCount) {
        setProcessedEntryCount(entryCount, false);
    }

    /**
     * A trailing "+" marks that more data exists than the count shown.
     */
    public void setProcessedEntryCount(final long entryCount, final boolean hasMoreData) {

        String msg = NUMBER_OF_FLOWS + NFFormats.formatIntegerCommas(entryCount);
        if (hasMoreData) {
            msg += "+";
        }
        entryCountLabel.setText(msg);
    }

    /**
     * The value set here appears in the custom time label only when setCustomTimeLabel next runs.
     */
    public void setBinTimeInterval(final long binInterval) {
        this.binInterval = binInterval;
    }

    public void resetBinTimeInterval() {
        binInterval = 0;
    }

    /**
     * Only the interface in/out bandwidth summary is checked, using the selected device and the
     * search text; every other report type passes.
     */
    public boolean isInterfaceBandwidthReportOk() {

        return ReportTypeDto.INTERFACE_INOUT_BANDWIDTH_SUMMARY.equals(reportDefinition.getReportType())
                ? NetFlowReportUtils.isInterfaceBandwidthReportOk(getSelectedDevice(), flexSearchTextField.getText()) : true;

    }

    /**
     * The warning is anchored to the frame returned by UiUtils.getParentFrame for the report
     * panel.
     */
    public void showInterfaceBandwidthSummaryNotOkError() {
        final String msg = "Please specify an interface tag or wan when selecting All Devices to run report.\n(e.g. - wan, tag = provider)";
        final String title = "Tag Filter Missing";
        JOptionPane.showMessageDialog(UiUtils.getParentFrame(parent), msg, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Removes the view-settings listener registered in the constructor, then cleans up the filter
     * combo action and closes the search bar.
     */
    public void cleanup() {
        LOGGER.debug("Cleanup ReportHeader");
        this.services.getNFViewSettingsManager().removeListener(parent.getViewId(), settingsListener);
        filterComboHistoricalAction.cleanUp();
        flexSearchBar.close();
    }

    /**
     * Returns an empty string when the search field does not exist.
     */
    @Override
    public String getSearchString() {
        if (this.flexSearchTextField != null) {
            return this.flexSearchTextField.getText();
        }
        return "";
    }

    /**
     * A null string is treated as empty; the text is set and then updateAndExecute is called on
     * the field.
     */
    @Override
    public void setSearchString(String flexSearchString) {
        if (flexSearchString == null) {
            flexSearchString = "";
        }
        this.flexSearchTextField.setText(flexSearchString);
        this.flexSearchTextField.updateAndExecute();
    }

}

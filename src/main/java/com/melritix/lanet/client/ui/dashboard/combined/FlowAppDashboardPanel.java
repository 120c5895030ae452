/*
 * Builds the flow application dashboard: a flow source label with site and application filter
 * combos, a row of interval buttons, a table panel for application groups, a bit-rate chart and a
 * table panel for applications, all to the right of a link panel in a split pane. The constructor
 * registers a table listener for each configured component and gathers their report types into
 * reportsOnDashboard. addListeners turns the chosen duration, those report types and the filter
 * string into one ServerFlowDashboardRequest, subscribes the shared listener and runs the query.
 * Results come back through FlexNFSystemDashboardListener, which moves to the Swing thread to feed
 * the chart or route top-N lists to the matching panel. Without a NetFlow license only a
 * no-license panel is shown, and the filter, chart and table fields stay null.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.swing.AutoCompletionComboBox;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.alerts.BulletPointRenderer;
import com.melritix.lanet.client.ui.alerts.UnselectableElementsModel;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowChartReportWidgetPanel;
import com.melritix.lanet.common.core.netflow.report.DatasetDefinition;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.report.PreaggregationDefinition;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithmDefinition;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexAggregationAlgorithms;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexIntervalDataType;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.FlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.nfstore.query.aggregation.type.session.PathResolutionFlexApplicationGroupKeyMaker;
import com.melritix.lanet.server.core.tech.flow.application.ui.model.ApplicationUtils;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicableEventChangeListener;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.ReplicablePropertiesChangeEvent;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationGroupKey;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

public class FlowAppDashboardPanel extends AbstractDashboardPanel implements NFFlexSearch {
    private static final String APPLICATION_GROUP = "Application Group";
    private static final String APPLICATION = "Application";
    /**
     * Preference key under which the chosen interval's display name is kept, read in the
     * constructor and written by each interval button click.
     */
    private static final String SELECTED_INTERVAL = "flowDashboardSelectedInterval";
    private static final String ALL_SITE_STRING = "All Sites";
    /**
     * First entry of the application combo; it is a plain String, not a BulletValue, so selecting
     * it adds no application term to the query string.
     */
    private static final String ALL_APP_GROUPS = "All Applications";
    private static final String SELECTED_SITE = "flowAppDashboardSelectedSite";
    private static final String SELECTED_GROUP = "flowAppDashboardSelectedGroup";
    private static final String CHART_TITLE = "Last 24 Hours";
    /**
     * Initial value of flowSourceString; while it still equals this, addListeners queries with the
     * site and application filter alone and appends no flow source term.
     */
    private static final String START_FLOW_SOURCE = "...";
    /**
     * One field-processing instance shared by both DashboardGroupPanels.
     */
    private final FlexFlowTemplateFieldProcessing process;
    private final DashboardConfigurationManager configManager;

    /**
     * A single listener object is used for add, execute and remove, so removeListeners can
     * unregister exactly the instance that addListeners registered.
     */
    private final NFSystemDashboardListener listener = new FlexNFSystemDashboardListener();
    /**
     * Report types of every configured table in both panels; sent with each request. The HashSet
     * keeps one entry when both panels use the same type.
     */
    private final Set<ReportTypeDto> reportsOnDashboard = new HashSet<>();

    private DashboardGroupPanel appsGroupPanel;

    // Contains our TopN tables
    private DashboardGroupPanel appsPanel;

    /**
     * Stays null until the constructor restores it; addListeners and removeListeners do nothing
     * while it is null.
     */
    private NFSystemDashboardDuration nfSystemDashboardDuration;

    private FlowLinkPanel flowLinkPanel;

    private AutoCompletionComboBox performanceSiteCombo;
    private AutoCompletionComboBox appGroupCombo;

    /**
     * The request most recently subscribed, kept so removeListeners can unregister that same
     * object before a new one replaces it.
     */
    private ServerFlowDashboardRequest lastRequest;

    /**
     * Chart widget that receives every time-series result from FlexNFSystemDashboardListener.
     */
    private NetFlowChartReportWidgetPanel createBandwidthChartPanel;
    /**
     * Flow source filter expression shown in the label; replaced by setParameters and by the
     * service's search string on each flex result.
     */
    private String flowSourceString = START_FLOW_SOURCE;
    private JLabel flowSourceLabel;

    public FlowAppDashboardPanel(ClientServices clientServices, DashboardConfigurationManager configManager) {
        super(clientServices);

        process = new FlexFlowTemplateFieldProcessing();

        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(configManager);

        this.configManager = configManager;

        setLayout(new GridLayout(1, 1));

        // licenseEnabled is an inherited field; setParameters and the result listener check it
        // because the unlicensed path never builds the label or panels they touch.
        licenseEnabled = clientServices.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();

        if (!licenseEnabled) {
            JPanel panel = (createNoLicenseSystemTopologyPanel(TabType.FLOW));
            add(new JideScrollPane(panel));
            // Returning here leaves flowLinkPanel, both combos, both group panels and the chart
            // null, so no query can be built for this panel.
            return;
        }

        flowLinkPanel = new FlowLinkPanel(clientServices);

        // One column with five rows, matching the five components added below in that order.
        JPanel contentPanel = new JPanel(new MigLayout("fillx, wrap 1", "", "[][][][][]"));
        contentPanel.setBackground(Color.WHITE);

        // Each of the four inherited interval buttons gets the same listener shape, which reads
        // the button's own text as the interval name.
        addButtonListener(fifteenMinutesButton);
        addButtonListener(thirtyMinutesButton);
        addButtonListener(oneHourButton);
        addButtonListener(fourHoursButton);

        // Create application group panel
        appsGroupPanel = new DashboardGroupPanel(APPLICATION_GROUP, "Waiting for dashboard data...", configManager, TechnologyType.FLOW, DashboardConfigurationManager.APPLICATION_GROUP, process, clientServices);

        // Add interval listeners to all data table panels.
        List<FlexComponentConfiguration> configs = configManager.getDashboardComponentConfigs(TechnologyType.FLOW, DashboardConfigurationManager.APPLICATION_GROUP);

        // For each configured group table, attach a FlowDashboardTableListener that holds this
        // panel, and collect its report type; a table without a report type still gets a listener
        // but is not part of the request.
        for (FlexComponentConfiguration config : configs) {
            FlowDashboardTableListener listener = new FlowDashboardTableListener(config.getTableConfiguration(), clientServices, this);
            appsGroupPanel.addTablePanelListener(config, listener);
            ReportTypeDto reportTypeDto = config.getTableConfiguration().getReportTypeDto();
            if (reportTypeDto != null)
                reportsOnDashboard.add(reportTypeDto);
        }

        // Create application panel
        appsPanel = new DashboardGroupPanel(APPLICATION, "Waiting for dashboard data...", configManager, TechnologyType.FLOW, DashboardConfigurationManager.APPLICATION, process, clientServices, false);

        // Add interval listeners to all data table panels.
        configs = configManager.getDashboardComponentConfigs(TechnologyType.FLOW, DashboardConfigurationManager.APPLICATION);
        // Same wiring for the application tables; their report types go into the same set, so one
        // request covers both panels.
        for (FlexComponentConfiguration config : configs) {
            FlowDashboardTableListener listener = new FlowDashboardTableListener(config.getTableConfiguration(), clientServices, this);
            appsPanel.addTablePanelListener(config, listener);
            ReportTypeDto reportTypeDto = config.getTableConfiguration().getReportTypeDto();
            if (reportTypeDto != null)
                reportsOnDashboard.add(reportTypeDto);
        }

        // The add order fixes the vertical layout: filter row, right-aligned interval buttons,
        // group tables, chart, application tables.
        contentPanel.add(createFilterPanel(), "growx");
        contentPanel.add(buttonPanel, "al right, gapright 10");
        contentPanel.add(appsGroupPanel, "growx");
        contentPanel.add(createBandwidthChartPanel(), "growx");
        contentPanel.add(appsPanel, "growx");

        CustomScrollPane scrollPane = new CustomScrollPane(contentPanel);
        // Scroll 16 pixels per wheel or arrow unit instead of the scroll pane's default step.
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // Preferred and minimum size are both 100 wide by 800 high; the divider starts 200 pixels
        // from the left, which sets the link panel's initial width.
        splitPane.setPreferredSize(new Dimension(100, 800));
        splitPane.setMinimumSize(new Dimension(100, 800));

        splitPane.setLeftComponent(flowLinkPanel);
        splitPane.setRightComponent(scrollPane);
        splitPane.setDividerLocation(200);
        add(splitPane);

        // Restore the saved interval, defaulting to the 15-minute display name when none is
        // stored.
        String interval = clientServices.getClientPreferences().getCustomStringPreference(SELECTED_INTERVAL, NFSystemDashboardDuration.MINUTES_15.getDisplayName());
        nfSystemDashboardDuration = NFSystemDashboardDuration.getEnumFromDisplayName(interval);

        // Highlight the button matching the restored duration; any duration other than these four
        // throws, aborting construction.
        switch (nfSystemDashboardDuration) {
            case MINUTES_15:
                highlightTimeButton(fifteenMinutesButton);
                break;
            case MINUTES_30:
                highlightTimeButton(thirtyMinutesButton);
                break;
            case HOURS_1:
                highlightTimeButton(oneHourButton);
                break;
            case HOURS_4:
                highlightTimeButton(fourHoursButton);
                break;
            default:
                throw new IllegalArgumentException("Unsupported duration: " + nfSystemDashboardDuration);
        }
    }

    /**
     * Builds an application-group report definition from scratch and wraps a chart widget for it
     * in a white panel.
     */
    private JPanel createBandwidthChartPanel() {
        // Sort options offered by the report; BIT_RATE is passed below as the default.
        List<TotalDataSortBy> DEFAULT_SORT_BY_LIST = Arrays.asList(TotalDataSortBy.BYTE, TotalDataSortBy.BIT_RATE, TotalDataSortBy.PACKET, TotalDataSortBy.PACKET_RATE, TotalDataSortBy.FLOW);
        // Column labels keyed by info element id; copied into nameMapping and set on the report
        // further down.
        Map<InfoElementId, String> bytesNameMapping = new HashMap<>();
        bytesNameMapping.put(SnmpInfoElements.OUT_BYTES.getId(), "Total Bytes");
        bytesNameMapping.put(SnmpInfoElements.OUT_PKTS.getId(), "Total Packets");
        bytesNameMapping.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), "Total Flows");
        bytesNameMapping.put(SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), "Average Bit Rate");
        bytesNameMapping.put(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(), "Average Packet Rate");
        bytesNameMapping.put(SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), "Peak Bit Rate");
        bytesNameMapping.put(SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId(), "Peak Packet Rate");

        // The aggregated template holds only the byte, packet and flow counters, and the
        // definition below sums each of those three fields.
        Template defaultBytesAggregationTemplate = new Template.Builder(FlowVersion.IPFIX, 1)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_BYTES)
                .addFieldWithMaxLength(SnmpInfoElements.OUT_PKTS)
                .addFieldWithMaxLength(SnmpInfoElements.TOTAL_FLOWS_EXP).build();

        FlexAggregationAlgorithmDefinition bytesAggregationDefinition = FlexAggregationAlgorithmDefinition.builder()
                .addOrUpdateAggregationMethod(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_BYTES.getId(), FlexAggregationAlgorithms.SUM)
                .addOrUpdateAggregationMethod(SnmpInfoElements.OUT_PKTS.getId(), FlexAggregationAlgorithms.SUM).build();

        // Report of type APPLICATION_GROUP on NetFlow data, offering the sort list above with bit
        // rate as its default sort.
        ReportDefinition applicationGroup = new ReportDefinition(
                "Application Group",
                ReportGroup.APPLICATIONS,
                ReportTypeDto.APPLICATION_GROUP,
                FlowTechnologyType.NETFLOW,
                DEFAULT_SORT_BY_LIST,
                TotalDataSortBy.BIT_RATE,
                false,
                false);
        // Rows are keyed by the DSCP application group field; preaggregation uses the
        // path-resolution key maker.
        applicationGroup.setDatasetDefinitions(new DatasetDefinition(new FlexApplicationGroupKeyMaker(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP)));
        applicationGroup.setPreaggregationDefinitions(new PreaggregationDefinition(new PathResolutionFlexApplicationGroupKeyMaker()));
        applicationGroup.setAggregatedTemplate(defaultBytesAggregationTemplate);
        applicationGroup.setAggregationDefinition(bytesAggregationDefinition);
        applicationGroup.setFlexIntervalDataType(FlexIntervalDataType.FAST_BYTE);
        // Outbound is the default direction, in line with the OUT_BYTES and OUT_PKTS counters the
        // template uses.
        applicationGroup.setDefaultDataDirection(DataDirection.OUTBOUND);
        // Display column order: group name, flow, byte and packet totals, then average and peak
        // rates.
        applicationGroup.setDisplayInfoElementIds(SnmpInfoElements.LIVEACTION_DSCP_APPLICATION_GROUP.getId(),
                SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), SnmpInfoElements.OUT_BYTES.getId(), SnmpInfoElements.OUT_PKTS.getId(),
                SnmpInfoElements.LIVEACTION_BIT_RATE.getId(), SnmpInfoElements.LIVEACTION_PACKET_RATE.getId(),
                SnmpInfoElements.LIVEACTION_PEAK_BIT_RATE.getId(), SnmpInfoElements.LIVEACTION_PEAK_PACKET_RATE.getId());
        HashMap<InfoElementId, String> nameMapping = new HashMap<>();
        nameMapping.putAll(bytesNameMapping);
        applicationGroup.setDisplayNames(nameMapping);
        // No totals row for this chart.
        applicationGroup.setShowTotals(false);

        // Report parameters span all devices via the all-devices serial and device info.
        NetFlowReportParameters defaultParams = new NetFlowReportParameters(ReportingConstants.ALL_DEVICES_SERIAL);
        defaultParams.setDeviceInfo(HistoricalDeviceInfo2.ALL_DEVICE_INFO);

        // The third argument is null and the chart defaults to bit rate; this panel is passed in
        // and later pushes time-series results into the widget from the listener.
        createBandwidthChartPanel = new NetFlowChartReportWidgetPanel(
                CHART_TITLE,
                services,
                null,
                applicationGroup,
                defaultParams,
                false,
                TotalDataSortBy.BIT_RATE,
                this,
                false);
        // Wrapper with a fill MigLayout and a white background so the chart grows to the content
        // width.
        JPanel bandwidthPanel = new JPanel();
        bandwidthPanel.setLayout(new MigLayout("fill"));
        bandwidthPanel.setBackground(Color.white);
        bandwidthPanel.add(createBandwidthChartPanel, "growx");
        return bandwidthPanel;
    }

    /**
     * Lays out the flow source label on the left and the site and application combos on the right
     * of one row.
     */
    private Component createFilterPanel() {
        JPanel firstPanel = new JPanel();
        firstPanel.setBorder(null);
        firstPanel.setBackground(Color.white);
        firstPanel.setLayout(new MigLayout("fill", "[][]", "[]"));

        JPanel filterPanel = new JPanel();
        filterPanel.setBackground(Color.white);
        // Both calls also assign the performanceSiteCombo and appGroupCombo fields that
        // getQueryFlexSearchString reads; the local appGroupCombo is the same object as the field.
        AutoCompletionComboBox siteCombo = createSiteCombo();
        AutoCompletionComboBox appGroupCombo = createAppGroupCombo();
        filterPanel.add(siteCombo);
        filterPanel.add(appGroupCombo);

        flowSourceLabel = new JLabel();
        flowSourceLabel.setToolTipText("Set the Flow Source in the \"Flow\" dashboard tab");
        // Shows the current flowSourceString, which is the initial value until a setter or result
        // replaces it.
        updateFlowSource();

        firstPanel.add(flowSourceLabel, "al left, gap left 10");
        firstPanel.add(filterPanel, "al right, gap right 10");
        return firstPanel;
    }

    /**
     * Rewrites the label from flowSourceString; the result listener calls it on the Swing thread
     * after refreshing that field.
     */
    private void updateFlowSource() {
        flowSourceLabel.setText("Flow Source:  " + flowSourceString);
    }

    /**
     * The model lets section headers be marked unselectable and the renderer draws headers and
     * values differently. Any application group change rebuilds the list; because the rebuild is
     * queued with invokeLater, the combo is still empty when this method returns.
     */
    private AutoCompletionComboBox createAppGroupCombo() {
        appGroupCombo = new AutoCompletionComboBox(new UnselectableElementsModel());
        appGroupCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        appGroupCombo.setRenderer(new BulletPointRenderer());

        services.getApplicationGroupPropertiesService().addChangeListener(new ReplicableEventChangeListener() {
            @Override
            public void changeEvent(ReplicablePropertiesChangeEvent event) {
                updateAppGroupCombo();
            }
        });
        updateAppGroupCombo();
        return appGroupCombo;
    }

    private void updateAppGroupCombo () {
        // Queued on the Swing event thread because the rebuild below mutates the combo's model.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Detach every action listener first so removeAllItems, addItem and
                // setSelectedItem below fire nothing; one new ComboChangedListener is attached at
                // the end, so listeners do not pile up across rebuilds.
                ActionListener[] actionListeners = appGroupCombo.getActionListeners();
                for(ActionListener listener : actionListeners) {
                    appGroupCombo.removeActionListener(listener);
                }

                // TreeSet sorts names alphabetically and drops duplicates; only keys whose type is
                // APPLICATIONS are kept.
                TreeSet<String> stringSort = new TreeSet<>();
                for (ApplicationGroupKey site : services.getApplicationGroupPropertiesService().getAllKeys()) {
                    if (site.getType().equals(ApplicationGroupKey.Type.APPLICATIONS.getTypeName())) {
                        stringSort.add(site.getApplicationGroupName());
                    }
                }

                // Resulting order: All Applications, Application Group header, sorted group names,
                // Application header, application names.
                appGroupCombo.removeAllItems();
                appGroupCombo.addItem(ALL_APP_GROUPS);

                // Add "Application Group" section header
                BulletPointRenderer.BulletPoint appGroupBulletPoint = new BulletPointRenderer.BulletPoint(
                        FlowAppDashboardPanel.APPLICATION_GROUP);
                appGroupCombo.addItem(appGroupBulletPoint);
                ((UnselectableElementsModel)appGroupCombo.getModel()).setUnselectable(appGroupBulletPoint);

                for (String s : stringSort) {
                    appGroupCombo.addItem(new BulletPointRenderer.BulletValue(s, AppGroupComboType.APPLICATION_GROUP));
                }

                // Add "Application" section header
                BulletPointRenderer.BulletPoint appBulletPoint = new BulletPointRenderer.BulletPoint(
                        FlowAppDashboardPanel.APPLICATION);
                appGroupCombo.addItem(appBulletPoint);
                ((UnselectableElementsModel)appGroupCombo.getModel()).setUnselectable(appBulletPoint);

                // Add apps to dropdown
                Set<String> appNames = ApplicationUtils.getUniqueApplicationNames(
                        services.getCustomApplicationsManager(),
                        services.getPortAssignmentsManager());
                for (String appName : appNames) {
                    appGroupCombo.addItem(new BulletPointRenderer.BulletValue(appName, AppGroupComboType.APPLICATION));
                }

                // Find a BulletValue whose text equals the saved name; groups come before
                // applications, so a group and an application with the same name resolve to the
                // group. With no match, for example a saved All Applications or a removed group,
                // the raw saved string is selected instead.
                String previouslySelectedSite = services.getClientPreferences().getCustomStringPreference(SELECTED_GROUP, ALL_APP_GROUPS);
                Object itemToSelect = previouslySelectedSite;
                for (int i = 0; i < appGroupCombo.getItemCount(); i++) {
                    Object item = appGroupCombo.getItemAt(i);
                    if (item instanceof BulletPointRenderer.BulletValue && item.toString().equals(previouslySelectedSite)) {
                        itemToSelect = item;
                        break;
                    }
                }
                appGroupCombo.setSelectedItem(itemToSelect);

                // Reattach the single change listener, which gets the preferences and key so it
                // can save the new choice.
                appGroupCombo.addActionListener(new ComboChangedListener(FlowAppDashboardPanel.this, appGroupCombo,
                        services.getClientPreferences(), SELECTED_GROUP, appsGroupPanel));
            }
        });
    }

    private enum AppGroupComboType {
        APPLICATION, APPLICATION_GROUP
    }

    /**
     * Any user-defined entity properties change rebuilds the site list; unlike the application
     * combo, the rebuild runs at once on the calling thread.
     */
    private AutoCompletionComboBox createSiteCombo() {
        performanceSiteCombo = new AutoCompletionComboBox();

        services.getUserDefinedEntityProperties().addChangeListener(new UserDefinedEntityPropertiesChangeListener() {
            @Override
            public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
                updateSiteCombo();
            }
        });
        updateSiteCombo();
        return performanceSiteCombo;
    }

    private void updateSiteCombo() {
        // Listeners are detached for the same reason as in updateAppGroupCombo: rebuilding the
        // items must not trigger a change.
        ActionListener[] actionListeners = performanceSiteCombo.getActionListeners();
        for(ActionListener listener : actionListeners) {
            performanceSiteCombo.removeActionListener(listener);
        }

        // Sorted, duplicate-free site display names; the raw type is why the loop below iterates
        // Object.
        TreeSet stringSort = new TreeSet<>();

        for (EntityTag site : services.getUserDefinedEntityProperties().getAllTags(EntityTag.EntityTagType.SITE)) {
            stringSort.add(site.getDisplayName());
        }

        // Order: All Sites, sorted site names, then the unspecified-site entry last.
        performanceSiteCombo.removeAllItems();
        performanceSiteCombo.addItem(ALL_SITE_STRING);
        for (Object s : stringSort) {
            performanceSiteCombo.addItem(s);
        }
        performanceSiteCombo.addItem(SiteConstants.UNSPECIFIED_SITE.getSiteName());

        String previouslySelectedSite = services.getClientPreferences().getCustomStringPreference(SELECTED_SITE, ALL_SITE_STRING);
        // The saved site name is restored directly as a string, defaulting to All Sites.
        performanceSiteCombo.setSelectedItem(previouslySelectedSite);

        performanceSiteCombo.addActionListener(new ComboChangedListener(FlowAppDashboardPanel.this, performanceSiteCombo,
                services.getClientPreferences(), SELECTED_SITE, appsGroupPanel));
    }

    /**
     * Adds nothing to the superclass activation.
     */
    @Override
    protected void activate() {
        super.activate();
    }

    /**
     * Stores the flow source and updates the label only when licensed, since the label exists only
     * then. It does not rerun the query; the next addListeners call picks up the new value.
     */
    public void setParameters(String flowSourceString) {
        if (licenseEnabled) {
            this.flowSourceString = flowSourceString;
            flowSourceLabel.setText("Flow Source:  " + flowSourceString);
        }
    }

    /**
     * Each click updates the link panel's interval, reruns the query when the duration changes,
     * and saves the clicked duration.
     */
    private void addButtonListener(final JideButton button) {
        ValidationUtils.checkNull(button);
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The link panel takes an alerts interval enum parsed from the same button text,
                // not the flow duration used for the query.
                Interval newAlertsDashboardInterval = AlertsDashboardInterval.getEnumFromDisplayName(button.getText());
                flowLinkPanel.setSelectedInterval(newAlertsDashboardInterval);

                // With no duration yet, the clicked button is ignored, 15 minutes is used and the
                // query runs; the early return also skips saving the preference.
                if (nfSystemDashboardDuration == null) {
                    nfSystemDashboardDuration = NFSystemDashboardDuration.MINUTES_15;
                    appsGroupPanel.setIntervalLabelText("Waiting for dashboard data...");
                    addListeners();
                    return;
                }

                // Clicking the button for the current duration saves the preference again but does
                // not requery.
                NFSystemDashboardDuration newDuration = NFSystemDashboardDuration.getEnumFromDisplayName(button.getText());
                if (newDuration != nfSystemDashboardDuration) {
                    appsGroupPanel.setIntervalLabelText("Waiting for dashboard data...");

                    nfSystemDashboardDuration = newDuration;
                    addListeners();
                }

                services.getClientPreferences().putCustomStringPreference(SELECTED_INTERVAL, newDuration.getDisplayName());
            }
        });
    }

    /**
     * Builds the filter string and swaps the subscription. Example: with site HQ, All Applications
     * and flow source x, the string is "site=HQ & (x)"; while the flow source is still the initial
     * value it is just "site=HQ".
     */
    @Override
    public void addListeners() {
        if (nfSystemDashboardDuration == null)
            return;

        // The report type argument is not read by getFlexSearchString, so null is passed.
        String flexSearchString = getFlexSearchString(null, true);
        if (START_FLOW_SOURCE.equals(flowSourceString))
            flexSearchString = getQueryFlexSearchString(true, true);

        ServerFlowDashboardRequest serverFlowDashboardRequest = new ServerFlowDashboardRequest(nfSystemDashboardDuration, null, null, reportsOnDashboard, flexSearchString);

        // Unregister the previous request before lastRequest is overwritten; otherwise it would
        // stay registered with no reference left to remove it.
        if (lastRequest != null)
            removeListeners();

        lastRequest = serverFlowDashboardRequest;

        // Register for updates on the new request, then run it once right away.
        services.getNFSystemDashboardService().addListener(serverFlowDashboardRequest, listener);
        services.getNFSystemDashboardService().executeQuery(serverFlowDashboardRequest, listener);
    }

    /**
     * Does nothing while no duration is set. Clearing lastRequest makes a second call, or the next
     * addListeners, skip the remove.
     */
    @Override
    public void removeListeners() {
        if (nfSystemDashboardDuration == null)
            return;

        if (lastRequest != null) {
            services.getNFSystemDashboardService().removeListener(lastRequest, listener);
            lastRequest = null;
        }
    }

    /**
     * Returns the site/application filter joined with the current flow source.
     */
    @Override
    public String getFlexSearchString(ReportTypeDto reportTypeDto, boolean getApp) {
        // The site term is always requested; getApp decides whether the application term is
        // included.
        String flexString = getQueryFlexSearchString(true, getApp);

        // A null or empty flow source adds nothing; otherwise it is wrapped in parentheses and
        // joined with " & " only when a filter term already exists.
        if (flowSourceString != null && !flowSourceString.isEmpty()) {
            if (!flexString.isEmpty())
                flexString = flexString + " & ";
            flexString = flexString + "(" + flowSourceString + ")";
        }
        return flexString.toString();
    }

    /**
     * Builds "site=..." and "flow.app=..." or "flow.appgroup=..." terms from the two combos,
     * joined with " & ", or returns an empty string when neither applies.
     */
    public String getQueryFlexSearchString(boolean getSite, boolean getApp) {
        StringBuilder flexString = new StringBuilder();
        String selectedSite = performanceSiteCombo.getSelectedItem().toString();
        Object selectedItem= appGroupCombo.getSelectedItem();

        // All Sites means no site restriction, so no term is added.
        if (getSite && !selectedSite.equals(ALL_SITE_STRING))
            flexString.append("site=" + selectedSite);

        // Only BulletValue entries add a term; the All Applications string, a raw restored string
        // and the headers add none. An empty combo, before the first queued rebuild, yields null
        // here and also adds none.
        if (getApp && selectedItem instanceof BulletPointRenderer.BulletValue) {
            BulletPointRenderer.BulletValue selectedAppGroup = (BulletPointRenderer.BulletValue) selectedItem;

            if (!selectedAppGroup.equals(ALL_APP_GROUPS)) {
                // Separator only when a site term is already present.
                if (!flexString.toString().isEmpty())
                    flexString.append(" & ");

                // The enum tag stored in the BulletValue picks the key: APPLICATION gives
                // flow.app, APPLICATION_GROUP gives flow.appgroup.
                if (selectedAppGroup.getObject().equals(AppGroupComboType.APPLICATION))
                    flexString.append("flow.app=" + selectedAppGroup);
                else if (selectedAppGroup.getObject().equals(AppGroupComboType.APPLICATION_GROUP))
                    flexString.append("flow.appgroup=" + selectedAppGroup);
            }
        }

        return flexString.toString();
    }
    
    /**
     * Receives dashboard results from the service and applies them on the Swing event thread.
     */
    private class FlexNFSystemDashboardListener implements NFSystemDashboardListener {
        @Override
        public void updateFlexTimeSeries(final ReportTypeDto reportTypeDto, final long startTime,
                                         final long endTime, final NFTimeSeriesGrabResult nfTimeSeriesGrabResult) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Every time-series result goes to the single chart whatever its report type,
                    // always with index 0.
                    createBandwidthChartPanel.handleTimeSeriesEvent(0, nfTimeSeriesGrabResult);
                }
            });
        }

        /**
         * The map-based result variant is ignored by this panel.
         */
        @Override
        public void updateFlexResult(final ReportTypeDto reportTypeDto, final long startTime, final long endTime, final FlexFlowOptionsManager flexFlowOptionsManager, final Map<InfoElementId, List<SystemFlexEntry>> dataSets) {
        }

        @Override
        public void updateFlexResult(final ReportTypeDto reportTypeDto, final long startTime, final long endTime, final FlexFlowOptionsManager flexFlowOptionsManager, final List<SystemFlexEntry> topBytes, final List<SystemFlexEntry> topFlows) {
            // Read the service's flow source before moving to the Swing thread; updateFlowSource
            // then shows it.
            if (licenseEnabled)
                flowSourceString = services.getNFSystemDashboardService().getFlexSearchString();

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    updateFlowSource();

                    // The link panel's date range follows each result's start and end
                    // milliseconds.
                    flowLinkPanel.setStartDate(new Date(startTime));
                    flowLinkPanel.setEndDate(new Date(endTime));

                    FlexComponentConfiguration flowConfig = null;
                    DashboardGroupPanel panel = null;
                    HashMap<InfoElementId, List<SystemFlexEntry>> dataSets = new HashMap<>();

                    // Route by report type. Each report reuses topBytes and topFlows for its own
                    // two columns, for example jitter mean and loss count for SSRC jitter, or HTTP
                    // hit count and bytes for AVC host, and picks its target panel.
                    if (ReportTypeDto.PERFMON_SSRC_JITTER.equals(reportTypeDto)) {
                        flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                        panel = appsPanel;
                        dataSets.put(SnmpInfoElements.INTERARRIVAL_JITTER_MEAN.getId(), topBytes);
                        dataSets.put(SnmpInfoElements.LOSS_EVENT_COUNT.getId(), topFlows);
                    } else if (ReportTypeDto.AVC_GROUP_ISSUES.equals(reportTypeDto)) {
                        flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                        panel = appsGroupPanel;
                        dataSets.put(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), topBytes);
                        dataSets.put(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), topFlows);
                    } else if (ReportTypeDto.AVC_ISSUES.equals(reportTypeDto)) {
                        flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                        panel = appsPanel;
                        dataSets.put(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId(), topBytes);
                        dataSets.put(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId(), topFlows);
                    } else if (ReportTypeDto.AVC_HOST.equals(reportTypeDto)) {
                        flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                        panel = appsPanel;
                        dataSets.put(SnmpInfoElements.LIVEACTION_HTTP_HIT_COUNT.getId(), topBytes);
                        dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topFlows);
                    } else if (ReportTypeDto.COMBINED_APPLICATION.equals(reportTypeDto)) {
                        flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                        if (configManager.getDashboardComponentConfigs(TechnologyType.FLOW, DashboardConfigurationManager.APPLICATION).contains(flowConfig))
                            panel = appsPanel;
                        dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topBytes);
                        dataSets.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), topFlows);
                    } else {
                        flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                        if (configManager.getDashboardComponentConfigs(TechnologyType.FLOW, DashboardConfigurationManager.APPLICATION_GROUP).contains(flowConfig))
                            panel = appsGroupPanel;
                        dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topBytes);
                        dataSets.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), topFlows);
                    }

                    // Configurations not shown in either panel are skipped
                    if (flowConfig == null || panel == null)
                        return;

                    // Hands the routed datasets and the time range to the chosen panel.
                    panel.updateData(flowConfig, flexFlowOptionsManager, dataSets, startTime, endTime);

                    String msg;
                    // A zero start and end leaves the interval label as it is; a real range
                    // replaces the group panel's label, including any waiting text set by an
                    // interval click, with getInterval's text.
                    if (startTime == 0 && endTime == 0) {
                        msg = "Waiting for dashboard data...";
                    } else {
                        msg = getInterval(startTime, endTime);
                        appsGroupPanel.setIntervalLabelText(msg);
                    }
                }
            });
        }
    }
}

/*
 * Builds the performance-routing flow dashboard: a link panel on the left and, on the right, two
 * views that can be swapped. The "Dashboard" view has alerts, site, DSCP app group and service
 * provider groups, and the "Performance" view has site, app group and service provider performance
 * groups. Each group gets table, chart and click listeners for its configured charts, and the
 * report types of each view are collected into a set. A server request is built from the visible
 * view's report set, the duration, the traffic direction and per-report flex search filters, then
 * registered and run against the dashboard service. Results come back through one listener, which
 * sends each report to its group panel. Every settings change removes the current request before
 * adding a new one, and both steps do nothing until construction finishes.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.swing.AutoCompletionComboBox;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideScrollPane;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.TabType;
import com.melritix.lanet.client.ui.dashboard.combined.listener.ChartDoubleClickFlexSearchProcessor;
import com.melritix.lanet.client.ui.dashboard.combined.listener.DscpDashboardChartClickProcessor;
import com.melritix.lanet.client.ui.dashboard.combined.listener.ServiceProviderDashboardChartClickProcessor;
import com.melritix.lanet.client.ui.dashboard.combined.listener.SiteDashboardChartClickProcessor;
import com.melritix.lanet.client.ui.dashboard.combined.listener.SitePairChartClickProcessor;
import com.melritix.lanet.client.ui.dashboard.combined.listener.SitePerformanceChartClickProcessor;
import com.melritix.lanet.client.ui.netflow.reporting.CustomScrollPane;
import com.melritix.lanet.commons.core.alerts.dashboard.AlertsDashboardInterval;
import com.melritix.lanet.commons.core.filter.ComposedFilter;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringUtils;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlexFlowOptionsManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldProcessing;
import com.melritix.lanet.commons.core.report.Interval;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.EntityId;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeEvent;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityPropertiesChangeListener;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.device.vendor.TechnologyType;
import com.melritix.lanet.commons.remote.dashboard.combined.SystemFlexEntry;
import com.melritix.lanet.remote.netflow.dto.report.NFTimeSeriesGrabResult;
import com.melritix.lanet.remote.netflow.dto.report.system.NFSystemDashboardDuration;
import com.melritix.lanet.remote.netflow.listener.NFSystemDashboardListener;
import com.melritix.lanet.server.core.tech.nodedistro.flow.ServerFlowDashboardRequest;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the direction and site interfaces so the chart click processors, which receive this
 * panel, can read the current direction, the selected site and whether that site is the source or
 * the destination.
 */
public class Pfrv3DashboardPanel extends AbstractDashboardPanel implements NFDataDirectionVendor, NFSiteDirection {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * First entry of the site combo. When it is selected, getCurrentSelectedSiteFlexSearch returns
     * an empty string, so no site filter is added to queries.
     */
    public static final String ALL_SITE_STRING = "All Sites";

    /**
     * Preference keys. They store the duration display name, the inbound/outbound button text, the
     * selected site combo item and the From/To site button text, and each is read back when the
     * panel or combo is built.
     */
    private static final String SELECTED_INTERVAL = "pfrv3DashboardSelectedInterval";
    private static final String SELECTED_INBOUND_OUTBOUND = "pfrv3DashboardSelectedInboundOutbound";
    private static final String SELECTED_SITE = "pfrv3DashboardSelectedSrcSite";
    private static final String SELECTED_SITE_BUTTON = "pfrv3DashboardSelectedSiteButton";

    /**
     * Preference key for the SD WAN control filter checkbox; when nothing is stored the checkbox
     * starts selected.
     */
    private static final String ENABLE_SD_WAN_CONTROL_FILTER = "enableSdWanControlFilter";

    private static final String FROM_SITE_BUTTON_TEXT = "From Site";
    private static final String TO_SITE_BUTTON_TEXT = "To Site";

    /**
     * Component names that addButtonListener checks to tell the two direction buttons apart from
     * the time-interval buttons, which share the same action handler.
     */
    private static final String INBOUND_BUTTON_NAME = "InboundButton";
    private static final String INBOUND_BUTTON_TEXT = "Inbound";
    private static final String OUTBOUND_BUTTON_NAME = "OutboundButton";
    private static final String OUTBOUND_BUTTON_TEXT = "Outbound";

    /**
     * Extra flex search term that getBaseFlexSearchString appends only for utilization charts, and
     * only while the SD WAN control checkbox is selected.
     */
    private static final String HIDE_SMART_PROBES_FLEX_SEARCH = "flow.app != rtp-audio-smartprobe";

    // true until the UI is setup
    private boolean isStartup = true;

    /**
     * A single field-processing instance shared by all seven group panels.
     */
    private final FlexFlowTemplateFieldProcessing process = new FlexFlowTemplateFieldProcessing();
    private final DashboardConfigurationManager configManager;
    /**
     * One listener object is used both to register and to remove requests with the dashboard
     * service, so removal has to pass this same instance.
     */
    private final NFSystemDashboardListener listener = new FlexNFSystemDashboardListener();
    /**
     * Report types requested while the Dashboard view is visible; filled while its group panels
     * are built, and the set drops duplicate types.
     */
    private final Set<ReportTypeDto> reportsOnDashboard = new HashSet<>();
    /**
     * Report types requested while the Performance view is visible; filled by
     * createPerformancePanel and skipping charts without a report type.
     */
    private final Set<ReportTypeDto> reportsOnPerformance = new HashSet<>();

    private DashboardGroupPanel alertsGroupPanel;
    private DashboardGroupPanel siteGroupPanel;
    private DashboardGroupPanel applicationGroupPanel;
    private DashboardGroupPanel serviceProviderGroupPanel;

    private DashboardGroupPanel sitePerformanceGroupPanel;
    private DashboardGroupPanel applicationPerformanceGroupPanel;
    private DashboardGroupPanel servicePerformanceProviderGroupPanel;

    private Pfrv3LinkPanel flowLinkPanel;

    /**
     * Current query window, loaded from preferences in the constructor and changed by the time
     * buttons through processButton.
     */
    private NFSystemDashboardDuration nfSystemDashboardDuration;
    /**
     * Current traffic direction; EGRESS matches the Outbound button, which is also the default
     * stored choice.
     */
    private NFDataDirectionMatchType nfDataDirectionMatchType = NFDataDirectionMatchType.EGRESS;

    private JPanel inboundOutboundPanel;
    private JideButton inboundButton;
    private JideButton outboundButton;

    private JPanel dashboardPanel;
    private JPanel performancePanel;

    private JideButton toggleDashboardButton;
    private JideButton togglePerformanceButton;
    private JPanel optionsPanel;
    private JPanel performanceOptionsPanel;
    private AutoCompletionComboBox performanceSiteCombo;

    /**
     * Non-null exactly while a request is registered with the dashboard service. removeListeners
     * needs this same object to unregister, and addListeners treats non-null as "still
     * registered".
     */
    private ServerFlowDashboardRequest lastServerFlowDashboardRequest = null;

    private ButtonPanel srcDstSiteTogglePanel;
    private JideButton fromSiteButton;
    private JideButton toSiteButton;

    private JCheckBox enableSdWanControlFilterCheckBox;

    /**
     * Construction order matters here. The performance panel has to exist before the checkbox and
     * site combo are built, because their listeners are handed sitePerformanceGroupPanel, and the
     * toggle buttons have to exist before toggleDashboard reads them.
     */
    public Pfrv3DashboardPanel(ClientServices services, DashboardConfigurationManager configManager) {
        super(services);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(configManager);
        this.configManager = configManager;
        setLayout(new GridLayout(1, 1));
        // Without the NetFlow license feature only a no-license panel is shown and the method
        // returns, so none of the dashboard components or listeners are created.
        this.licenseEnabled = services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled();
        if (!licenseEnabled) {
            JPanel panel = createNoLicenseSystemTopologyPanel(TabType.FLOW);
            add(new JideScrollPane(panel));
            return;
        }
        this.flowLinkPanel = new Pfrv3LinkPanel(services);
        JPanel contentPanel = new JPanel(new MigLayout("fillx, wrap 1", "", "[][][]"));
        contentPanel.setBackground(Color.WHITE);

        // The four time-interval buttons come from the superclass; they share the handler in
        // addButtonListener, which ignores clicks while isStartup is true.
        addButtonListener(fifteenMinutesButton);
        addButtonListener(thirtyMinutesButton);
        addButtonListener(oneHourButton);
        addButtonListener(fourHoursButton);

        final JPanel dashboardTogglePanel = new JPanel();
        dashboardTogglePanel.setBackground(Color.WHITE);

        final JPanel togglePanel = new JPanel(new MigLayout("fillx", "[left][left]:push[right][right]", ""));
        togglePanel.setBackground(Color.white);
        // Both toggle buttons add actions on the same contentPanel, which swaps the dashboard and
        // performance panels in and out of it.
        toggleDashboardButton = createDashboardButton(contentPanel);
        togglePerformanceButton = createPerformanceButton(contentPanel);
        togglePanel.add(toggleDashboardButton);
        togglePanel.add(togglePerformanceButton, "al left, growx");

        // Builds the From/To site toggle and selects the button stored in preferences;
        // toggleDashboard later hides it because it only affects the Performance view.
        srcDstSiteTogglePanel = createFilterPanel();

        dashboardPanel = createDashboardPanel();
        // Must run before createSdWanControlFilterCheckBox and createSiteCombo, since both pass
        // sitePerformanceGroupPanel to their listeners at creation time and would otherwise pass
        // null.
        performancePanel = createPerformancePanel();

        togglePanel.add(srcDstSiteTogglePanel);
        enableSdWanControlFilterCheckBox = createSdWanControlFilterCheckBox();
        togglePanel.add(enableSdWanControlFilterCheckBox);
        performanceSiteCombo = createSiteCombo();
        togglePanel.add(performanceSiteCombo);

        optionsPanel = new JPanel(new MigLayout("fillx", "[][]"));
        optionsPanel.setBackground(Color.white);
        optionsPanel.add(buttonPanel, "cell 1 0, al right, gapright 10");

        contentPanel.add(togglePanel, "growx");
        contentPanel.add(optionsPanel, "growx");

        // Shows the Dashboard view first. Because isStartup is still true, the removeListeners and
        // addListeners calls inside do nothing, so no server request is sent during construction.
        toggleDashboard(contentPanel);

        CustomScrollPane scrollPane = new CustomScrollPane(contentPanel);
        scrollPane.getVerticalScrollBar().setUnitIncrement(16);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setPreferredSize(new Dimension(100, 800));
        splitPane.setMinimumSize(new Dimension(100, 800));
        splitPane.setLeftComponent(flowLinkPanel);
        splitPane.setRightComponent(scrollPane);
        splitPane.setDividerLocation(200);

        add(splitPane);

        // this will pull the time interval from user preferences and highlight the corresponding time label
        String interval = services.getClientPreferences().getCustomStringPreference(SELECTED_INTERVAL, NFSystemDashboardDuration.MINUTES_15.getDisplayName());
        nfSystemDashboardDuration = NFSystemDashboardDuration.getEnumFromDisplayName(interval);

        // Only the four durations that have buttons are accepted. A stored display name that maps
        // to any other duration throws, and that aborts construction.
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


        // done starting up
        this.isStartup = false;
    }

    /**
     * Creates the From Site/To Site buttons and restores the stored choice. Any stored text other
     * than the From Site label selects To Site, so a missing or odd value still leaves exactly one
     * button selected.
     */
    private ButtonPanel createFilterPanel() {
        final ButtonPanel buttonPanel = new ButtonPanel();
        buttonPanel.setBackground(Color.white);

        this.fromSiteButton = createSiteButton(FROM_SITE_BUTTON_TEXT);
        this.toSiteButton = createSiteButton(TO_SITE_BUTTON_TEXT);

        String customStringPreference = services.getClientPreferences().getCustomStringPreference(SELECTED_SITE_BUTTON, FROM_SITE_BUTTON_TEXT);
        if (customStringPreference.equals(fromSiteButton.getText())) {
            // selectSrcDstSiteButton also writes the choice back to preferences, so this restore
            // step re-saves the same value during construction.
            selectSrcDstSiteButton(fromSiteButton);
        } else {
            selectSrcDstSiteButton(toSiteButton);
        }
        // The ButtonGroup keeps the two buttons mutually exclusive in their selected state,
        // alongside the manual selection done in selectSrcDstSiteButton.
        ButtonGroup group = new ButtonGroup();
        group.add(fromSiteButton);
        group.add(toSiteButton);
        buttonPanel.addButton(fromSiteButton);
        buttonPanel.addButton(toSiteButton);
        return buttonPanel;
    }

    /**
     * Builds the SD WAN control filter checkbox with its stored state. The item listener saves
     * every change, and the action listener reports user changes to the site performance group.
     */
    private JCheckBox createSdWanControlFilterCheckBox() {
        JCheckBox checkBox = new JCheckBox("Enable SD WAN Control Filter");
        checkBox.setOpaque(false);
        checkBox.setSelected(services.getClientPreferences().getCustomBooleanPreference(ENABLE_SD_WAN_CONTROL_FILTER, true));

        checkBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Reads the checkbox rather than the event, so the stored value always matches
                // what the checkbox shows.
                final boolean enableFilter = checkBox.isSelected();
                services.getClientPreferences().putCustomBooleanPreference(ENABLE_SD_WAN_CONTROL_FILTER, enableFilter);
            }
        });

        // DashboardFilterChangedListener receives this panel and the site performance group, which
        // is why createPerformancePanel must have run already.
        checkBox.addActionListener(new DashboardFilterChangedListener(this, sitePerformanceGroupPanel));

        return checkBox;
    }

    /**
     * Creates the site combo and rebuilds its items each time user-defined entity properties
     * change, so newly tagged or renamed sites appear without reopening the panel.
     */
    private AutoCompletionComboBox createSiteCombo() {
        AutoCompletionComboBox performanceSiteCombo = new AutoCompletionComboBox();

        this.services.getUserDefinedEntityProperties().addChangeListener(new UserDefinedEntityPropertiesChangeListener() {
            @Override
            public void userDefinedEntityPropertiesChanged(UserDefinedEntityPropertiesChangeEvent event) {
                updateSrcSiteCombo(performanceSiteCombo);
            }
        });

        updateSrcSiteCombo(performanceSiteCombo);

        return performanceSiteCombo;
    }

    /**
     * Refills the site combo. All Sites comes first, then the site tag display names in sorted
     * order, then the unspecified site last, and finally the stored selection is restored.
     */
    private void updateSrcSiteCombo(AutoCompletionComboBox performanceSiteCombo) {
        // Detaches the action listeners first, because Swing combo boxes fire action events on
        // removeAllItems and setSelectedItem; otherwise the rebuild itself would look like a user
        // selection and would be saved and acted on.
        for (ActionListener al : performanceSiteCombo.getActionListeners()) {
            performanceSiteCombo.removeActionListener(al);
        }

        // TreeSet sorts the names alphabetically and collapses tags that share a display name into
        // one entry.
        TreeSet<String> stringSort = new TreeSet<String>();
        for (EntityTag site : services.getUserDefinedEntityProperties().getAllTags(EntityTag.EntityTagType.SITE)) {
            stringSort.add(site.getDisplayName());
        }
        performanceSiteCombo.removeAllItems();
        performanceSiteCombo.addItem(ALL_SITE_STRING);

        for (Iterator<String> iterator = stringSort.iterator(); iterator.hasNext(); ) {
            performanceSiteCombo.addItem(iterator.next());
        }

        performanceSiteCombo.addItem(SiteConstants.UNSPECIFIED_SITE.getSiteName());

        // Restores the last stored site, defaulting to All Sites, before any listener is attached,
        // so this selection is not written back again.
        String previouslySelectedSite = services.getClientPreferences().getCustomStringPreference(SELECTED_SITE, ALL_SITE_STRING);

        performanceSiteCombo.setSelectedItem(previouslySelectedSite);

        // Reattaches a fresh listener, which saves later choices under SELECTED_SITE and notifies
        // the site performance group.
        performanceSiteCombo.addActionListener(new ComboChangedListener(this, performanceSiteCombo, services.getClientPreferences(), SELECTED_SITE, sitePerformanceGroupPanel));
    }

    /**
     * Builds the three performance groups. For each configured chart the same pattern is used: a
     * table listener, a chart listener whose flex search never adds the SD WAN filter, and a click
     * listener registered both for time events and for chart events.
     */
    private JPanel createPerformancePanel() {
        SitePerformanceChartClickProcessor siteChartClickProcessor = new SitePerformanceChartClickProcessor(this);
        sitePerformanceGroupPanel = new DashboardGroupPanel("Site", "Waiting for dashboard data...", 3, this.configManager, TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SITE_PERFORMANCE_AVG, process, this.services, true);

        List<FlexComponentConfiguration> configs = this.configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SITE_PERFORMANCE_AVG);
        for (FlexComponentConfiguration config : configs) {
            sitePerformanceGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(), this.services, false));
            sitePerformanceGroupPanel.addChartPanelListener(config, new Pfrv3DashboardChartPanelListener(services, this, new FlexSearchGenerator(false)));
            // The null flex search argument means these click listeners get no SD WAN drilldown
            // generator; drilldown text comes from the site click processor shared by all site
            // performance charts.
            Pfrv3DashboardChartMouseClickListener listener = new Pfrv3DashboardChartMouseClickListener(config, this.services, this, null, siteChartClickProcessor);
            sitePerformanceGroupPanel.addTimeListener(listener);
            sitePerformanceGroupPanel.addChartPanelListener(config, listener);
            // Charts without a report type are still wired to the UI but are left out of the
            // performance query set.
            ReportTypeDto reportTypeDto = config.getChartConfiguration().getReportTypeDto();
            if (reportTypeDto != null) {
                reportsOnPerformance.add(reportTypeDto);
            }
        }

        // This DSCP processor is given this panel, unlike the one on the Dashboard view, so it can
        // read this panel's state.
        DscpDashboardChartClickProcessor dscpChartClickProcessor = new DscpDashboardChartClickProcessor(this.services, this);
        applicationPerformanceGroupPanel = new DashboardGroupPanel("App Group (DSCP)", "Waiting for dashboard data...", 3, this.configManager, TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_APP_GROUP_PERFORMANCE_AVG, process, this.services, false);

        configs = this.configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_APP_GROUP_PERFORMANCE_AVG);
        for (FlexComponentConfiguration config : configs) {
            applicationPerformanceGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(), this.services, false));
            applicationPerformanceGroupPanel.addChartPanelListener(config, new Pfrv3DashboardChartPanelListener(services, this, new FlexSearchGenerator(false)));
            Pfrv3DashboardChartMouseClickListener listener = new Pfrv3DashboardChartMouseClickListener(config, this.services, this, null, dscpChartClickProcessor);
            applicationPerformanceGroupPanel.addTimeListener(listener);
            applicationPerformanceGroupPanel.addChartPanelListener(config, listener);
            ReportTypeDto reportTypeDto = config.getChartConfiguration().getReportTypeDto();
            if (reportTypeDto != null) {
                reportsOnPerformance.add(reportTypeDto);
            }
        }


        ServiceProviderDashboardChartClickProcessor serviceProviderChartClickProcessor = new ServiceProviderDashboardChartClickProcessor(this);
        servicePerformanceProviderGroupPanel = new DashboardGroupPanel("Service Provider", "Waiting for dashboard data...", 3, this.configManager, TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SP_PERFORMANCE_AVG, process, this.services, false);

        configs = this.configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SP_PERFORMANCE_AVG);
        for (FlexComponentConfiguration config : configs) {
            servicePerformanceProviderGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(), this.services, false));
            servicePerformanceProviderGroupPanel.addChartPanelListener(config, new Pfrv3DashboardChartPanelListener(services, this, new FlexSearchGenerator(false)));
            Pfrv3DashboardChartMouseClickListener listener = new Pfrv3DashboardChartMouseClickListener(config, this.services, this, null, serviceProviderChartClickProcessor);
            servicePerformanceProviderGroupPanel.addTimeListener(listener);
            servicePerformanceProviderGroupPanel.addChartPanelListener(config, listener);
            ReportTypeDto reportTypeDto = config.getChartConfiguration().getReportTypeDto();
            if (reportTypeDto != null) {
                reportsOnPerformance.add(reportTypeDto);
            }
        }

        // Stacks the three performance groups vertically, each stretched to the full width.
        JPanel performanceDashPanel = new JPanel(new MigLayout("fillx, wrap 1", "0000", "0[]"));
        performanceDashPanel.setBackground(Color.white);
        performanceDashPanel.setBackground(Color.white);
        performanceDashPanel.add(sitePerformanceGroupPanel, "growx");
        performanceDashPanel.add(applicationPerformanceGroupPanel, "growx");
        performanceDashPanel.add(servicePerformanceProviderGroupPanel, "growx");

        // Kept empty; togglePerformance places it in the options panel and toggleDashboard takes
        // it out again.
        performanceOptionsPanel = new JPanel();
        performanceOptionsPanel.setBackground(Color.white);

        return performanceDashPanel;
    }

    /**
     * Builds the Dashboard view: alerts, site, DSCP app group and service provider groups, the
     * Utilization inbound/outbound selector, and the report set used when this view is visible.
     */
    private JPanel createDashboardPanel() {

        // Charts listed under the utilization configuration are the only ones whose drilldowns and
        // queries may get the SD WAN control filter.
        List<FlexComponentConfiguration> utilizationConfigs = configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFR_UTILIZATION);
        alertsGroupPanel = new DashboardGroupPanel("Alerts", "Waiting for dashboard data...", 3, this.configManager, TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_ALERTS, process, this.services, true);

        List<FlexComponentConfiguration> configs = this.configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_ALERTS);
        for (final FlexComponentConfiguration config : configs) {

            alertsGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(), this.services, false));
            alertsGroupPanel.addChartPanelListener(config, new Pfrv3DashboardChartPanelListener(services, this, new FlexSearchGenerator(false)));

            ChartDoubleClickFlexSearchProcessor alertSiteProcessor = null;


            final ReportTypeDto reportTypeDto = config.getChartConfiguration().getReportTypeDto();
            // Site-pair alert charts use their own double-click processor. Every other alert chart
            // uses an anonymous one that ignores the clicked category and series and returns the
            // base flex search without the SD WAN filter.
            switch (config.getChartConfiguration().getReportTypeDto()) {
                case PFR_TCA_BY_SITE_PAIR:
                    alertSiteProcessor = new SitePairChartClickProcessor();
                    break;
                default:
                    alertSiteProcessor = new ChartDoubleClickFlexSearchProcessor() {
                        @Override
                        public String processDoubleClick(String category, String series) {
                            return getBaseFlexSearchString(reportTypeDto, false);
                        }
                    };
            }

            Pfrv3DashboardChartMouseClickListener listener = new Pfrv3DashboardChartMouseClickListener(config, this.services, this, null, alertSiteProcessor);
            alertsGroupPanel.addTimeListener(listener);
            alertsGroupPanel.addChartPanelListener(config, listener);

            // Alert report types are added without a null check, unlike the other groups.
            reportsOnDashboard.add(reportTypeDto);
        }


        ChartDoubleClickFlexSearchProcessor siteChartClickProcessor = new SiteDashboardChartClickProcessor(this);
        siteGroupPanel = new DashboardGroupPanel("Site", "Waiting for dashboard data...", 3, this.configManager, TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SITE, process, this.services, false);

        configs = this.configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SITE);
        for (FlexComponentConfiguration config : configs) {
            siteGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(), this.services, false));

            // contains relies on FlexComponentConfiguration equality to decide whether this chart
            // is a utilization chart; the generator chosen here is shared by the chart listener
            // and the click listener.
            NFFlexSearch sdWanControlDrilldownFlexSearch = null;
            if (utilizationConfigs.contains(config)) {
                sdWanControlDrilldownFlexSearch = new FlexSearchGenerator(true);
            } else {
                sdWanControlDrilldownFlexSearch = new FlexSearchGenerator(false);
            }

            siteGroupPanel.addChartPanelListener(config, new Pfrv3DashboardChartPanelListener(services, this, sdWanControlDrilldownFlexSearch));

            Pfrv3DashboardChartMouseClickListener listener = new Pfrv3DashboardChartMouseClickListener(config, this.services, this, sdWanControlDrilldownFlexSearch, siteChartClickProcessor);
            siteGroupPanel.addTimeListener(listener);
            siteGroupPanel.addChartPanelListener(config, listener);
            ReportTypeDto reportTypeDto = config.getChartConfiguration().getReportTypeDto();
            if (reportTypeDto != null) {
                reportsOnDashboard.add(reportTypeDto);
            }
        }

        // Constructed with services only, unlike the performance view's DSCP processor, which also
        // receives this panel.
        ChartDoubleClickFlexSearchProcessor dscpChartClickProcessor = new DscpDashboardChartClickProcessor(this.services);
        applicationGroupPanel = new DashboardGroupPanel("App Group (DSCP)", "Waiting for dashboard data...", 3, this.configManager, TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_APPLICATION_GROUP, process, this.services, false);

        configs = this.configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_APPLICATION_GROUP);
        for (FlexComponentConfiguration config : configs) {
            applicationGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(), this.services, false));


            NFFlexSearch sdWanControlDrilldownFlexSearch = null;
            if (utilizationConfigs.contains(config)) {
                sdWanControlDrilldownFlexSearch = new FlexSearchGenerator(true);
            } else {
                sdWanControlDrilldownFlexSearch = new FlexSearchGenerator(false);
            }

            applicationGroupPanel.addChartPanelListener(config, new Pfrv3DashboardChartPanelListener(services, this, sdWanControlDrilldownFlexSearch));
            Pfrv3DashboardChartMouseClickListener listener = new Pfrv3DashboardChartMouseClickListener(config, this.services, this, sdWanControlDrilldownFlexSearch, dscpChartClickProcessor);
            applicationGroupPanel.addTimeListener(listener);
            applicationGroupPanel.addChartPanelListener(config, listener);
            ReportTypeDto reportTypeDto = config.getChartConfiguration().getReportTypeDto();
            if (reportTypeDto != null) {
                reportsOnDashboard.add(reportTypeDto);
            }
        }

        // The Dashboard service provider processor uses the no-argument constructor, unlike the
        // performance one, which is given this panel.
        ChartDoubleClickFlexSearchProcessor serviceProviderChartClickProcessor = new ServiceProviderDashboardChartClickProcessor();

        serviceProviderGroupPanel = new DashboardGroupPanel("Service Provider", "Waiting for dashboard data...", 3, this.configManager, TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SERVICE_PROVIDER, process, this.services, false);

        configs = this.configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFRV3_SERVICE_PROVIDER);
        for (FlexComponentConfiguration config : configs) {
            serviceProviderGroupPanel.addTablePanelListener(config, new FlowDashboardTableListener(config.getTableConfiguration(), this.services, false));

            NFFlexSearch sdWanControlDrilldownFlexSearch = null;
            if (utilizationConfigs.contains(config)) {
                sdWanControlDrilldownFlexSearch = new FlexSearchGenerator(true);
            } else {
                sdWanControlDrilldownFlexSearch = new FlexSearchGenerator(false);
            }

            serviceProviderGroupPanel.addChartPanelListener(config, new Pfrv3DashboardChartPanelListener(services, this, sdWanControlDrilldownFlexSearch));
            Pfrv3DashboardChartMouseClickListener listener = new Pfrv3DashboardChartMouseClickListener(config, this.services, this, sdWanControlDrilldownFlexSearch, serviceProviderChartClickProcessor);
            serviceProviderGroupPanel.addTimeListener(listener);
            serviceProviderGroupPanel.addChartPanelListener(config, listener);
            ReportTypeDto reportTypeDto = config.getChartConfiguration().getReportTypeDto();
            if (reportTypeDto != null) {
                reportsOnDashboard.add(reportTypeDto);
            }
        }

        // inbound/outbound
        this.inboundOutboundPanel = new JPanel(new MigLayout("al right"));
        this.inboundOutboundPanel.setBackground(Color.WHITE);

        // Names are set so addButtonListener can tell these two from the time buttons, which all
        // use the same handler.
        this.inboundButton = createUtilizationButton(INBOUND_BUTTON_TEXT);
        this.inboundButton.setName(INBOUND_BUTTON_NAME);
        this.inboundOutboundPanel.add(this.inboundButton);

        this.outboundButton = createUtilizationButton(OUTBOUND_BUTTON_TEXT);
        this.outboundButton.setName(OUTBOUND_BUTTON_NAME);
        this.inboundOutboundPanel.add(this.outboundButton);

        JLabel utilizationTag = new JLabel("Utilization");
        utilizationTag.setFont(ReportViewConstants.TIME_LABEL_FONT);
        this.inboundOutboundPanel.add(utilizationTag);

        // These handlers run the direction change; the handler added in createUtilizationButton
        // only updates fonts.
        addButtonListener(inboundButton);
        addButtonListener(outboundButton);


        // this will pull the inbound/outbound selection from user preferences and highlight the corresponding button
        String inboundOutbound = services.getClientPreferences().getCustomStringPreference(SELECTED_INBOUND_OUTBOUND, OUTBOUND_BUTTON_TEXT);
        // Only the exact Inbound text selects inbound; any other stored value, including the
        // default, selects outbound.
        if (INBOUND_BUTTON_TEXT.equals(inboundOutbound)) {
            selectInboundOutboundButton(inboundButton);
            outboundButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        } else {
            selectInboundOutboundButton(outboundButton);
            inboundButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        }

        // The Utilization selector sits between the alerts group and the three utilization groups,
        // aligned to the right.
        JPanel dashboardPanel = new JPanel(new MigLayout("fillx, wrap 1", "", "0[][][]"));
        dashboardPanel.setBackground(Color.white);
        dashboardPanel.add(alertsGroupPanel, "growx");
        dashboardPanel.add(this.inboundOutboundPanel, "growx, al right");

        dashboardPanel.add(siteGroupPanel, "growx");
        dashboardPanel.add(applicationGroupPanel, "growx");
        dashboardPanel.add(serviceProviderGroupPanel, "growx");

        return dashboardPanel;

    }

    /**
     * Changes only fonts; the direction itself is read from the button text in processButton, and
     * nfDataDirectionMatchType is not touched here.
     */
    protected void selectInboundOutboundButton(JideButton button) {
        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);

        if (inboundButton.equals(button)) {
            outboundButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        } else {
            inboundButton.setFont(ReportViewConstants.TIME_LABEL_FONT);

        }
    }

    /**
     * Marks the given button selected and bold and clears the other one, then saves its text.
     * Non-selected state of both buttons makes getFlexStringForPerformanceDash return null and
     * getSiteDirection report SRC.
     */
    protected void selectSrcDstSiteButton(JideButton button) {
        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);

        if (fromSiteButton.equals(button)) {
            toSiteButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
            toSiteButton.setSelected(false);
            fromSiteButton.setSelected(true);
        } else {
            fromSiteButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
            fromSiteButton.setSelected(false);
            toSiteButton.setSelected(true);
        }
        // Called during construction from createFilterPanel as well, so the preference is written
        // even before the user clicks anything.
        this.services.getClientPreferences().putCustomStringPreference(SELECTED_SITE_BUTTON, button.getText().toString());
    }

    /**
     * The first setFont is immediately overridden, so new direction buttons start with the plain
     * font until one is selected.
     */
    JideButton createUtilizationButton(String displayString) {
        final JideButton button = new JideButton();
        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);

        button.setFont(ReportViewConstants.TIME_LABEL_FONT);

        button.setButtonStyle(JideButton.HYPERLINK_STYLE);
        button.setText(displayString);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                selectInboundOutboundButton(button);
            }
        });
        return button;
    }

    /**
     * Builds a From/To site button. After a click the request is removed and added again, so a new
     * query is built with the site filter using the new source or destination field.
     */
    JideButton createSiteButton(String displayString) {
        final JideButton button = new JideButton();
        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);

        button.setFont(ReportViewConstants.TIME_LABEL_FONT);

        button.setButtonStyle(JideButton.HYPERLINK_STYLE);
        button.setText(displayString);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                selectSrcDstSiteButton(button);
                // force the listeners to trigger
                removeListeners();
                addListeners();
            }
        });
        return button;
    }

    /**
     * Action buttons for switching views; each works on the contentPanel passed in at
     * construction.
     */
    private JideButton createDashboardButton(final JPanel contentPanel) {
        final JideButton button = new JideButton();
        button.setButtonStyle(JideButton.HYPERLINK_STYLE);
        button.setText("Dashboard");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                toggleDashboard(contentPanel);
            }
        });
        return button;
    }

    private JideButton createPerformanceButton(final JPanel contentPanel) {
        final JideButton button = new JideButton();
        button.setButtonStyle(JideButton.HYPERLINK_STYLE);
        button.setText("Performance");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                togglePerformance(contentPanel);
            }
        });
        return button;
    }

    /**
     * Shows the Dashboard view and hides the From/To toggle, which only affects the Performance
     * filter. The request is then rebuilt, because isShowingDashboard now picks reportsOnDashboard
     * for the query.
     */
    private void toggleDashboard(JPanel contentPanel) {
        toggleDashboardButton.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
        togglePerformanceButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        toggleDashboardButton.setSelected(true);
        togglePerformanceButton.setSelected(false);
        // Container.remove does nothing for a component that is not a child, so these calls are
        // harmless on the first call or when this view is already shown.
        optionsPanel.remove(performanceOptionsPanel);
        contentPanel.add(dashboardPanel, "growx");
        contentPanel.remove(performancePanel);

        srcDstSiteTogglePanel.setVisible(false);

        removeListeners();
        addListeners();
    }

    /**
     * Shows the Performance view, places the performance options panel in the first cell of the
     * options row, shows the From/To toggle and rebuilds the request for the performance report
     * set.
     */
    private void togglePerformance(JPanel contentPanel) {
        toggleDashboardButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        togglePerformanceButton.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
        toggleDashboardButton.setSelected(false);
        togglePerformanceButton.setSelected(true);
        optionsPanel.add(performanceOptionsPanel, "cell 0 0, al left, gapleft 20");
        contentPanel.remove(dashboardPanel);
        contentPanel.add(performancePanel, "growx");

        srcDstSiteTogglePanel.setVisible(true);

        removeListeners();
        addListeners();
    }

    @Override
    protected void activate() {
        super.activate();
    }

    /**
     * Adds the shared handler for time-interval and direction buttons. A click is turned into a
     * (duration text, direction text) pair, with the missing half taken from current state, and a
     * new query is sent only when either setting changed.
     */
    private void addButtonListener(final JideButton button) {
        ValidationUtils.checkNull(button);

        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // Direction buttons supply only the direction text, and time buttons supply only
                // the duration text; processButton fills in the other one.
                if (OUTBOUND_BUTTON_NAME.equals(button.getName()) || INBOUND_BUTTON_NAME.equals(button.getName())) {
                    processButton(null, button.getText());
                } else {
                    processButton(button.getText(), null);
                }
            }

            private void processButton(String durationButtonText, String inboundOutboundButtonText) {
                // Clicks during construction are ignored, matching the startup guards in
                // addListeners and removeListeners.
                if (isStartup) {
                    return;
                }

                // Fills in the direction from current state: INGRESS maps to Inbound, anything
                // else non-null to Outbound, so a time click keeps the current direction
                // unchanged.
                if (inboundOutboundButtonText == null) {
                    if (nfDataDirectionMatchType != null) {
                        inboundOutboundButtonText = (NFDataDirectionMatchType.INGRESS.equals(nfDataDirectionMatchType) ? INBOUND_BUTTON_TEXT : OUTBOUND_BUTTON_TEXT);
                    }
                }

                if (durationButtonText == null) {
                    if (nfSystemDashboardDuration != null) {
                        durationButtonText = nfSystemDashboardDuration.getDisplayName();
                    }
                }

                boolean isNewRequest = false;

                // The link panel receives the matching alerts interval for every click, even when
                // nothing else changed.
                Interval newAlertsDashboardInterval = AlertsDashboardInterval.getEnumFromDisplayName(durationButtonText);
                flowLinkPanel.setSelectedInterval(newAlertsDashboardInterval);

                // If no duration was ever set, falls back to fifteen minutes and registers a
                // request without removing one first.
                if (nfSystemDashboardDuration == null) {
                    nfSystemDashboardDuration = NFSystemDashboardDuration.MINUTES_15;
                    addListeners();
                    isNewRequest = true;
                } else {
                    NFSystemDashboardDuration newDuration = NFSystemDashboardDuration.getEnumFromDisplayName(durationButtonText);
                    // The field is updated between removeListeners and addListeners because
                    // addListeners builds the new registered request from the current field
                    // values.
                    if (newDuration != nfSystemDashboardDuration) {
                        removeListeners();
                        nfSystemDashboardDuration = newDuration;

                        addListeners();
                        isNewRequest = true;
                    }
                }

                // Text matching neither label leaves the new direction null, which counts as a
                // change whenever a direction is currently set.
                NFDataDirectionMatchType newDataDirection = null;
                if (INBOUND_BUTTON_TEXT.equals(inboundOutboundButtonText)) {
                    newDataDirection = NFDataDirectionMatchType.INGRESS;
                } else if (OUTBOUND_BUTTON_TEXT.equals(inboundOutboundButtonText)) {
                    newDataDirection = NFDataDirectionMatchType.EGRESS;
                }

                if (newDataDirection != nfDataDirectionMatchType) {
                    removeListeners();
                    nfDataDirectionMatchType = newDataDirection;
                    addListeners();
                    isNewRequest = true;
                }

                // Sends the query for whichever view is visible, with flex search text built per
                // report, and shows the waiting message on all groups until results arrive.
                if (isNewRequest) {
                    LOGGER.debug("requesting: {}, {}", nfSystemDashboardDuration, nfDataDirectionMatchType);
                    Set<ReportTypeDto> reportsForQuery = reportsOnPerformance;
                    if (isShowingDashboard()) {
                        reportsForQuery = reportsOnDashboard;
                    }
                    Map<ReportTypeDto, String> flexSearchMap = createFlexSearchMap(reportsForQuery);
                    ServerFlowDashboardRequest serverFlowDashboardRequest = new ServerFlowDashboardRequest(nfSystemDashboardDuration, null, nfDataDirectionMatchType, reportsForQuery, flexSearchMap);

                    setPanelMessage("Waiting for dashboard data...");
                    services.getNFSystemDashboardService().executeQuery(serverFlowDashboardRequest, listener);
                }

                // Persist the selected time interval.
                services.getClientPreferences().putCustomStringPreference(SELECTED_INTERVAL, nfSystemDashboardDuration.getDisplayName());
            }
        });
    }

    /**
     * Maps each queried report type to its flex search text; only reports that appear in the
     * utilization configuration get the SD WAN filter. For example, a utilization report with the
     * checkbox on and All Sites selected gets its hard-coded search followed by " & flow.app !=
     * rtp-audio-smartprobe".
     */
    private Map<ReportTypeDto, String> createFlexSearchMap(Set<ReportTypeDto> reportsForQuery) {

        List<FlexComponentConfiguration> utilizationConfigs = configManager.getDashboardComponentConfigs(TechnologyType.PFRV3, DashboardConfigurationManager.PFR_UTILIZATION);
        Set<ReportTypeDto> utilizationReports = utilizationConfigs.stream()
                .map(config -> config.getChartConfiguration().getReportTypeDto()).collect(Collectors.toSet());


        // Sized to the query set, and each report gets exactly one entry.
        Map<ReportTypeDto, String> flexSearchMap = new HashMap<>(reportsForQuery.size());

        for (ReportTypeDto reportTypeDto : reportsForQuery) {

            boolean shouldConsiderSdWanControlFilter = utilizationReports.contains(reportTypeDto);
            String flexSearch = getBaseFlexSearchString(reportTypeDto, shouldConsiderSdWanControlFilter);

            flexSearchMap.put(reportTypeDto, flexSearch);
        }

        return flexSearchMap;
    }

    /**
     * Builds a request from the visible view's report set, the current duration and direction and
     * a fresh flex search map, registers it for updates and runs it once right away. Nothing
     * happens during startup.
     */
    @Override
    public void addListeners() {
        if (isStartup) {
            return;
        }

        // The service registration and the query use the same request object that is stored in
        // lastServerFlowDashboardRequest, so removeListeners can later unregister it.
        if (lastServerFlowDashboardRequest == null) {
            Set<ReportTypeDto> reportsForQuery = reportsOnPerformance;
            if (isShowingDashboard()) {
                reportsForQuery = reportsOnDashboard;
            }

            Map<ReportTypeDto, String> flexSearchMap = createFlexSearchMap(reportsForQuery);

            lastServerFlowDashboardRequest = new ServerFlowDashboardRequest(nfSystemDashboardDuration, null, nfDataDirectionMatchType, reportsForQuery, flexSearchMap);
            this.services.getNFSystemDashboardService().addListener(lastServerFlowDashboardRequest, listener);

            setPanelMessage("Waiting for dashboard data...");
            this.services.getNFSystemDashboardService().executeQuery(lastServerFlowDashboardRequest, listener);
        } else {
            // If a request is still registered, it is removed first; that clears the field, so the
            // recursive call then takes the branch above and stops after one level.
            LOGGER.warn("Adding without removing");
            removeListeners();
            addListeners();
        }
    }

    /**
     * Unregisters the stored request and clears it, so a later addListeners builds a fresh one; it
     * does nothing when no request is registered or during startup.
     */
    @Override
    public void removeListeners() {
        if (isStartup) {
            return;
        }

        if (lastServerFlowDashboardRequest != null) {
            this.services.getNFSystemDashboardService().removeListener(lastServerFlowDashboardRequest, listener);
            lastServerFlowDashboardRequest = null;
        }
    }

    /**
     * This will return a base FlexSearch string based on the report chart that was double-clicked. This will also add
     * on the currently selected site from the site combo box if it's not "All Sites".
     *
     * @return base FlexSearch string based on the current state of the dashboard that can be used for drill-downs
     */
    private String getBaseFlexSearchString(ReportTypeDto reportTypeDto, boolean considerSdWanControlFilter) {
        // Stays null when no report type is given or its configuration has no chart configuration,
        // leaving only the site filter and possibly the SD WAN term.
        String hardCodedFlexSearch = null;

        if (reportTypeDto != null) {
            FlexComponentConfiguration flexComponentConfiguration = this.configManager.getFlexComponentConfiguration(reportTypeDto);
            DashboardChartConfiguration chartConfiguration = flexComponentConfiguration.getChartConfiguration();

            if (chartConfiguration != null) {
                hardCodedFlexSearch = chartConfiguration.getHardCodedFlexSearch();

                // drop the "pfr" tag filter when no entity carries that tag
                if ("tag=pfr".equals(hardCodedFlexSearch)) {
                    // A null tag set keeps the tag filter; only a set that exists but is empty
                    // removes it.
                    Set<EntityId> entityIdsForTag = this.services.getUserDefinedEntityProperties().getEntityIdsForTag(EntityTag.newStringInstance("pfr"));
                    if (entityIdsForTag != null && entityIdsForTag.size() == 0) {
                        hardCodedFlexSearch = null;
                    }
                }
            }
        }

        // Puts the hard-coded search first. For example, a hard-coded search "tag=pfr" with All
        // Sites selected gives "tag=pfr", because the site part is empty.
        String flexSearch = getCurrentSelectedSiteFlexSearch();
        flexSearch = combineFlexSearchStrings(hardCodedFlexSearch, flexSearch);

        // Only apply the SD WAN control filter to select charts
        if (considerSdWanControlFilter && isSdWanControlFilterEnabled()) {
            // For example, "tag=pfr" becomes "tag=pfr & flow.app != rtp-audio-smartprobe"; with no
            // other filter the result is just the SD WAN term.
            flexSearch = combineFlexSearchStrings(flexSearch, HIDE_SMART_PROBES_FLEX_SEARCH);
        }

        return flexSearch;
    }

    /**
     * Flex search source handed to chart and click listeners; it fixes, per chart, whether the SD
     * WAN filter may be applied, and builds the text from current panel state each time it is
     * asked.
     */
    private class FlexSearchGenerator implements NFFlexSearch {
        private final boolean considerSdWanControlInput;

        public FlexSearchGenerator(boolean val) {
            this.considerSdWanControlInput = val;
        }

        @Override
        public String getFlexSearchString(ReportTypeDto reportTypeDto, boolean getApp) {
            // The getApp flag is ignored; the text depends only on the report type, the fixed flag
            // and the panel's current selections.
            return getBaseFlexSearchString(reportTypeDto, considerSdWanControlInput);
        }

    }

    /**
     * Chooses the site filter for the current view. All Sites gives an empty string; the Dashboard
     * view filters on the site entity; the Performance view filters on the source or destination
     * site field according to the From/To toggle.
     */
    private String getCurrentSelectedSiteFlexSearch() {
        String flexSearch = null;

        String selectedSite = this.performanceSiteCombo.getSelectedItem().toString();
        // if they're selecting all sites, then don't set the site filter
        if (selectedSite.equals(ALL_SITE_STRING)) {
            flexSearch = "";
        } else if (isShowingDashboard()) {
            flexSearch = getFlexStringForDash(selectedSite);
        } else {
            flexSearch = getFlexStringForPerformanceDash(selectedSite);

        }

        return flexSearch;
    }

    /**
     * Joins two filters with " & ", treating null or blank on either side as absent. For example,
     * ("a", " ") gives "a", (null, "b") gives "b" and ("a", "b") gives "a & b"; both absent
     * returns the second argument unchanged.
     */
    private static String combineFlexSearchStrings(String existingFlexSearch, String newFlexSearch) {
        if ((existingFlexSearch == null) || existingFlexSearch.trim().isEmpty()) {
            return newFlexSearch;
        } else {
            if ((newFlexSearch == null) || (newFlexSearch.trim().length() <= 0)) {
                return existingFlexSearch;
            } else {
                return existingFlexSearch + " & " + newFlexSearch;
            }
        }
    }

    /**
     * Builds a single show-element filter on the entity site syntax with the selected site name as
     * its only value.
     */
    private String getFlexStringForDash(String selectedSite) {
        final ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
        flexSearchBuilder.addShowElement(FlexSearchStringUtils.ENTITY_SITE_FLEX_SYNTAX, new String[]{selectedSite});

        ComposedFilter composedFilter = flexSearchBuilder.build();

        return composedFilter.getFlexSearchString();
    }

    /**
     * Uses the destination-site syntax when To Site is selected, otherwise the source-site syntax
     * when From Site is selected. With neither selected it logs and returns null, which
     * combineFlexSearchStrings treats as no filter.
     */
    private String getFlexStringForPerformanceDash(String selectedSite) {
        final ComposedFilter.Builder flexSearchBuilder = ComposedFilter.getBuilder();
        if (toSiteButton.isSelected()) {
            flexSearchBuilder.addShowElement(FlexSearchStringUtils.SITE_DESTINATION_FLEX_SYNTAX, new String[]{selectedSite});
        } else {
            if (fromSiteButton.isSelected()) {
                flexSearchBuilder.addShowElement(FlexSearchStringUtils.SITE_SOURCE_FLEX_SYNTAX, new String[]{selectedSite});
            } else {
                LOGGER.warn("Neither 'to site' nor 'from site' selected");
                return null;
            }
        }
        ComposedFilter composedFilter = flexSearchBuilder.build();

        return composedFilter.getFlexSearchString();
    }

    /**
     * Receives query results for the registered request and sends each report type's data to the
     * group panel that shows it, then updates the interval label on all groups.
     */
    private class FlexNFSystemDashboardListener implements NFSystemDashboardListener {

        public void updateFlexTimeSeries(ReportTypeDto reportTypeDto, long startTime, long endTime, NFTimeSeriesGrabResult nfTimeSeriesGrabResult) {
            // time series updates are not shown on this dashboard
        }


        /**
         * Keyed result variant. Besides sending data, it updates the link panel's date range and
         * shows the reported time window as the label text.
         */
        public void updateFlexResult(final ReportTypeDto reportTypeDto, long startTime, long endTime, FlexFlowOptionsManager flexFlowOptionsManager, Map<InfoElementId, List<SystemFlexEntry>> dataSets) {

            // Dates are set before the configuration check, so the link panel's range changes even
            // for reports this dashboard does not show.
            flowLinkPanel.setStartDate(new Date(startTime));
            flowLinkPanel.setEndDate(new Date(endTime));

            FlexComponentConfiguration flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);

            DashboardGroupPanel panel = null;
            // Alert types go to the alerts group; utilization types go to the site, app group or
            // service provider group by their leading entity; delay, jitter, loss and reachability
            // types go to the matching performance group.
            switch (reportTypeDto) {
                case PFR_TCA_BY_SITE_PAIR:
                case PFR_TCA_ALL:
                    panel = alertsGroupPanel;
                    break;
                case PFR_TCA_BY_SITE:
                case SITE_UTILIZATION_BY_APP_GROUP:
                case SITE_UTILIZATION_BY_SP:
                    panel = siteGroupPanel;
                    break;
                case PFR_TCA_BY_APP_GROUP:
                case APP_GROUP_BY_SITE:
                case APP_GROUP_BY_SP:
                    panel = applicationGroupPanel;
                    break;
                case PFR_TCA_BY_SERVICE_PROVIDER:
                case SP_UTILIZATION_BY_APP_GROUP:
                case SP_UTILIZATION_BY_SITE:
                    panel = serviceProviderGroupPanel;
                    break;
                case PFR_DELAY_BY_SITE:
                    panel = sitePerformanceGroupPanel;
                    break;
                case PFR_JITTER_BY_SITE:
                    panel = sitePerformanceGroupPanel;
                    break;
                case PFR_LOSS_BY_SITE:
                    panel = sitePerformanceGroupPanel;
                    break;
                case PFR_DELAY_BY_APP_GROUP:
                case PFR_JITTER_BY_APP_GROUP:
                case PFR_LOSS_BY_APP_GROUP:
                    panel = applicationPerformanceGroupPanel;
                    break;
                case PFR_DELAY_BY_SP:
                case PFR_JITTER_BY_SP:
                case PFR_LOSS_BY_SP:
                    panel = servicePerformanceProviderGroupPanel;
                    break;
                case PFR_REACHABILITY_BY_SITE:
                    panel = sitePerformanceGroupPanel;
                    break;
                case PFR_REACHABILITY_BY_APP_GROUP:
                    panel = applicationPerformanceGroupPanel;
                    break;
                case PFR_REACHABILITY_BY_SP:
                    panel = servicePerformanceProviderGroupPanel;
                    break;
                default:
                    LOGGER.warn("Uncaught pfrv3 update: " + reportTypeDto);
            }

            // A report with no configuration is dropped here, after its panel has been chosen.
            if (flowConfig == null) {
                return;
            }

            panel.updateData(flowConfig, flexFlowOptionsManager, dataSets, startTime, endTime);

            final String msg;
            // Both times zero mean no data window yet; only a real window is queued to the labels.
            if (startTime == 0 && endTime == 0) {
                msg = "Waiting for dashboard data...";
            } else {
                msg = getInterval(startTime, endTime);

                // setPanelMessage changes Swing labels, so it is queued on the event dispatch
                // thread with invokeLater.
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        setPanelMessage(msg);
                    }
                });
            }
        }

        /**
         * List result variant for alerts and the six utilization reports. The matching list, top
         * bytes or top flows, is wrapped in a single-entry map so the group panel's keyed
         * updateData can be reused.
         */
        public void updateFlexResult(final ReportTypeDto reportTypeDto, long startTime, long endTime, FlexFlowOptionsManager flexFlowOptionsManager, List<SystemFlexEntry> topBytes, List<SystemFlexEntry> topFlows) {

            flowLinkPanel.setStartDate(new Date(startTime));
            flowLinkPanel.setEndDate(new Date(endTime));

            FlexComponentConfiguration flowConfig = null;

            DashboardGroupPanel panel = null;
            // Holds at most one entry, keyed by the info element the chart expects for that report
            // type.
            Map<InfoElementId, List<SystemFlexEntry>> dataSets = new HashMap<InfoElementId, List<SystemFlexEntry>>();

            // Alerts and service-provider-by-app-group use topBytes; the other utilization types
            // use topFlows.
            if (reportTypeDto == ReportTypeDto.PFR_TCA_ALL) {
                flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                panel = alertsGroupPanel;

                dataSets.put(SnmpInfoElements.TOTAL_FLOWS_EXP.getId(), topBytes);
            } else if (reportTypeDto == ReportTypeDto.SITE_UTILIZATION_BY_APP_GROUP) {
                flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                panel = siteGroupPanel;


                dataSets.put(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(), topFlows);
            } else if (reportTypeDto == ReportTypeDto.SITE_UTILIZATION_BY_SP) {
                flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                panel = siteGroupPanel;


                dataSets.put(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId(), topFlows);
            } else if (reportTypeDto == ReportTypeDto.APP_GROUP_BY_SITE) {
                flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                panel = applicationGroupPanel;


                dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topFlows);
            } else if (reportTypeDto == ReportTypeDto.APP_GROUP_BY_SP) {
                flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                panel = applicationGroupPanel;


                dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topFlows);
            } else if (reportTypeDto == ReportTypeDto.SP_UTILIZATION_BY_APP_GROUP) {
                flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                panel = serviceProviderGroupPanel;


                dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topBytes);
            } else if (reportTypeDto == ReportTypeDto.SP_UTILIZATION_BY_SITE) {
                flowConfig = configManager.getFlexComponentConfiguration(reportTypeDto);
                panel = serviceProviderGroupPanel;


                dataSets.put(SnmpInfoElements.OUT_BYTES.getId(), topFlows);
            }

            // Any report type not handled above leaves the configuration null and is ignored.
            if (flowConfig == null) {
                return;
            }

            panel.updateData(flowConfig, flexFlowOptionsManager, dataSets, startTime, endTime);

            final String msg;
            if (startTime == 0 && endTime == 0) {
                msg = "Waiting for dashboard data...";
            } else {
                msg = getInterval(startTime, endTime);

                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        setPanelMessage(msg);
                    }
                });
            }
        }

    }


    /**
     * Writes the same label text to all seven groups, so the hidden view also shows the current
     * interval or waiting message.
     */
    public void setPanelMessage(String msg) {
        alertsGroupPanel.setIntervalLabelText(msg);
        siteGroupPanel.setIntervalLabelText(msg);
        applicationGroupPanel.setIntervalLabelText(msg);
        serviceProviderGroupPanel.setIntervalLabelText(msg);

        sitePerformanceGroupPanel.setIntervalLabelText(msg);
        applicationPerformanceGroupPanel.setIntervalLabelText(msg);
        servicePerformanceProviderGroupPanel.setIntervalLabelText(msg);
    }

    /**
     * Read by chart click processors to give drilldowns the same direction as the queries.
     */
    @Override
    public NFDataDirectionMatchType getNfDataDirection() {
        return nfDataDirectionMatchType;
    }

    /**
     * Returns the site combo's current item as text, which can be the All Sites entry or the
     * unspecified site.
     */
    @Override
    public String getSite() {
        return performanceSiteCombo.getSelectedItem().toString();
    }

    @Override
    public SiteDirection getSiteDirection() {
        // Reports DST only when To Site is selected; any other state, including neither button
        // selected, reports SRC.
        if (toSiteButton.isSelected()) {
            return SiteDirection.DST;
        } else {
            return SiteDirection.SRC;
        }
    }


    /**
     * The Dashboard button's selected state is the single source of truth for which view is
     * showing; toggleDashboard and togglePerformance keep it in step.
     */
    private boolean isShowingDashboard() {
        return (toggleDashboardButton.isSelected());
    }

    /**
     * Read at query and drilldown time, so toggling the checkbox takes effect on the next request
     * or click.
     */
    private boolean isSdWanControlFilterEnabled() {
        return enableSdWanControlFilterCheckBox.isSelected();
    }

}

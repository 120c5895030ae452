/*
 * Turns right-clicks on a flow table into context menus and turns the menu's "Generate Web Report"
 * choice into a report event for the controller. mouseClicked maps the clicked view cell to a
 * model row and flow UUID. It then builds one of two menus: createPopupWithIpItems when the cell
 * holds an IP address, createStandardMenu otherwise. Both menus add licensed drilldown, report and
 * CSV items, then custom-application, flow-path, Mediatrace, display-filter and ACL items.
 * Drilldown parameters cover a 15-minute window ending at a timestamp whose source the constructor
 * picks from the controller's concrete type. The drilldown manager is shared and gets new
 * parameters on every menu build.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.controller.NFDeviceController;
import com.melritix.lanet.client.core.netflow.controller.NFPlaybackController;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.netflow.data.NFDeviceLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.data.NFPlaybackLastCachedDataTimestampResolver;
import com.melritix.lanet.client.core.netflow.event.NFHistoricalPlaybackStateBean;
import com.melritix.lanet.client.core.netflow.event.NFTopAnalysisTimePagingStateBean;
import com.melritix.lanet.client.core.netflow.filter.display.component.ui.DeviceCreateAclDirectWithoutModelAction;
import com.melritix.lanet.client.core.netflow.flex.AbstractFlexFlowTableModel;
import com.melritix.lanet.client.core.netflow.flex.FlexFlowTable;
import com.melritix.lanet.client.core.netflow.model.device.NFDeviceStateSnapshot;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.ui.customapp.DefineCustomApplicationDlg;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.ipmapping.PopupIpActionOptions;
import com.melritix.lanet.client.ui.menus.DisplayFilterMenuUtils;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.menus.NFMenuUtils;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.client.ui.netflow.event.NFGenerateReportViewEvent;
import com.melritix.lanet.client.ui.netflow.reporting.NetFlowDrillDownUtils2;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownBasicPopupFactory;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexDrilldownOptions;
import com.melritix.lanet.client.ui.netflow.reporting.drilldowns.FlexFlowDrilldownManager;
import com.melritix.lanet.client.ui.netflow.system.MediatraceDialogAction;
import com.melritix.lanet.common.core.netflow.report.NetFlowReportParameters;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.netflow.DataDirection;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.report.ChartType;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFDirection;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFIpAddress;
import com.melritix.lanet.commons.core.nfstore.flex.entry.field.FFPort;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.metadata.FlexMetadata;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.util.TimestampResolver;
import com.melritix.lanet.commons.util.TimestampResolvers;
import com.melritix.lanet.server.core.nfstore.query.aggregation.flex.metadata.FlexMetadataProcessorImpl;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Registered both as the table's mouse listener and as the action listener of the "Generate Web
 * Report" item, so one instance handles the click and the later report request.
 */
@SuppressWarnings("deprecation")
public class NFTableListener extends MouseAdapter implements ActionListener {

    private final static Logger LOGGER = LogManager.getLogger();

    // determines the flow technology type of an entry
    private final FlowTechnologyTypeEntryMatcher entryMatcher = new FlowTechnologyTypeEntryMatcher(FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());

    // GUI Elements
    private FlexFlowTable table;
    /**
     * Rows are looked up here by flow UUID rather than by view row, so menus act on the flow that
     * was clicked even when the view shows rows in a different order.
     */
    private AbstractFlexFlowTableModel model;
    /**
     * Replaced with a freshly built menu on every right-click that shows one, so it only ever
     * holds the most recent menu.
     */
    private JPopupMenu popUp = new JPopupMenu();

    // Param
    private final NFViewId viewId;
    /**
     * Passed as the owner frame to the dialogs and actions the menu items open.
     */
    private final JFrame componentToFocus;
    private final boolean allowGenerateReport;
    private final boolean drilldownToNewReportFrame;
    private final boolean allowMediatrace;
    /**
     * Set once from the license in the constructor; when false, the drilldown, report and CSV
     * items are left out of both menus.
     */
    private final boolean allowHistoricalItems;
    private final ClientServices services;

    // For Drilldowns
    private final FlexFlowDrilldownManager drilldownManager;

    // Preferences
    private final ClientPreferences preferences;

    // For Generating Report
    private final DeviceSerial serial;
    /**
     * Its concrete type decides the timestamp resolver, the flow-path timestamp source and the
     * playback checks; for historical playback views it must be an NFPlaybackController, or the
     * casts in isPlaybackPaused throw.
     */
    private final NFController controller;

    // Time used to build the default report parameters
    private final TimestampResolver queryTimeResolver;

    /**
     * May be null, in which case getFlexSearchString yields an empty string.
     */
    private FlexSearchVendor flexSearchVendor;

    /**
     * When non-null, generateDrilldownOptions uses these parameters instead of building the
     * default 15-minute ones.
     */
    private NetFlowReportParameters reportParameters_optional;

    /**
     * Stores the collaborators, configures the shared drilldown manager, reads the historical-flow
     * license flag and chooses the resolver that later supplies the end of the default report
     * window.
     */
    public NFTableListener(FlexFlowTable table, AbstractFlexFlowTableModel model, FlexSearchVendor flexSearchVendor, DeviceSerial serial, NFController controller, NFViewId viewId, JFrame componentToFocus, boolean allowGenerateReport, boolean drilldownToNewReportFrame, boolean allowMediatrace, ClientServices services) {
        this.table = table;
        this.model = model;
        this.flexSearchVendor = flexSearchVendor;
        this.serial = serial;
        this.controller = controller;
        this.viewId = viewId;
        this.componentToFocus = componentToFocus;
        this.allowGenerateReport = allowGenerateReport;
        this.drilldownToNewReportFrame = drilldownToNewReportFrame;
        this.allowMediatrace = allowMediatrace;
        this.services = services;
        // The drilldown manager is created once per listener and reused for every menu, with
        // pivots off, the flex filter field option on, and the same new-frame and search settings
        // as this listener.
        this.drilldownManager = new FlexFlowDrilldownManager(this.controller, this.services);
        this.drilldownManager.setIncludePivots(false);
        this.drilldownManager.setDrilldownToNewReportFrame(this.drilldownToNewReportFrame);
        this.drilldownManager.setIncludeFlexFilterFieldOption(true);
        this.drilldownManager.setFlexSearchVendor(flexSearchVendor);
        // A missing license-features object counts as no historical support, so the historical
        // items are hidden rather than failing on null.
        this.allowHistoricalItems = services.getClientLicensePropertiesService().getLicenseFeatures() != null && services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported();
        this.preferences = this.services.getClientPreferences();
        TimeService timeService = this.services.getTimeService();
        // Device controllers end the window at the device view's last cached data time, and
        // playback controllers at the playback's last cached data time; any other controller falls
        // back to the time service's clock.
        if (controller instanceof NFDeviceController) {
            queryTimeResolver = new NFDeviceLastCachedDataTimestampResolver(NFViewId.getInstance(NFViewId.Type.DEVICE), (NFDeviceController) controller, timeService);
        }
        else if (controller instanceof NFPlaybackController) {
            queryTimeResolver = new NFPlaybackLastCachedDataTimestampResolver((NFPlaybackController) controller);
        }
        else {
            queryTimeResolver = TimestampResolvers.getTimeServiceTimestampResolver(timeService);
        }
    }

    /**
     * True only when the view's type is HISTORICAL_PLAYBACK.
     */
    private boolean isHistoricalPlayBack() {
        if ((NFViewId.Type.HISTORICAL_PLAYBACK == viewId.getType())) {
            return true;
        }
        return false;
    }

    /**
     * Also returns true for every non-playback view, so "running playback" has to be tested as
     * isHistoricalPlayBack() && !isPlaybackPaused().
     */
    private boolean isPlaybackPaused() {
        if (isHistoricalPlayBack()) {
            NFHistoricalPlaybackStateBean playbackState = ((NFPlaybackController) controller).getHistoricalPlaybackState();
            if (playbackState.isPlaying()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handle right clicks
     * - Show appropriate popup if valid column/row
     * - flowId indicates which flow is associated with mouse event
     * - infoElementId indicates which infoElement column is selected on click
     */
    @Override
    public void mouseClicked(MouseEvent e) {

        // Events without a point cannot be mapped to a cell and are ignored.
        if (e == null || e.getPoint() == null) {
            return;
        }

        // Get coordinates - if not valid row, return
        int col = table.columnAtPoint(e.getPoint());
        int row = table.rowAtPoint(e.getPoint());
        // rowAtPoint gives -1 below the last row, which shows no menu.
        if (row == -1) {
            return;
        }

        // convert to model indexes
        int modelRowIndex = table.getActualRowAt(row);
        int modelColIndex = table.convertColumnIndexToModel(col);

        // Extract flowId from rowIndex
        UUID flowId = model.getFlowIdAt(modelRowIndex);

        // Check if right mouse button clicked
        if (SwingUtilities.isRightMouseButton(e)) {

            // use the model column index, not the view index
            FlexFlowTemplateField ffTemplateField = model.getFlexFlowTemplateFieldFor(modelColIndex);
            // Columns with no template field get no menu at all.
            if (ffTemplateField == null) {
                // not a valid column
                return;
            }
            InfoElementId infoElementId = ffTemplateField.getInfoElementId();

            // If viewing historical playback and playback is running, don't show popup menu
            if (isHistoricalPlayBack() && !isPlaybackPaused()) {
                return;
            }

            // extract value from cell
            Object value = table.getValueAt(row, col);

            // if value not IP Address, just do default popup
            if (!(value instanceof FFIpAddress)) {

                // determine if ipv4 present in row
                boolean ipv4Compatible = false;
                // Scans every column of the clicked row and stops at the first IPv4-compatible
                // address; that flag later decides whether the ACL item is added to the standard
                // menu.
                for (int i = 0; i < table.getColumnCount(); i++) {
                    Object address = table.getValueAt(row, i);
                    if (address != null && address instanceof FFIpAddress) {
                        FFIpAddress ffIpAddress = (FFIpAddress) address;
                        IpAddress ipAddress = ffIpAddress.getObjectValue();
                        if (ipAddress != null && ipAddress.isIpv4Compatible()) {
                            ipv4Compatible = true;
                            break;
                        }
                    }
                }

                // default, non-ip popup
                popUp = createStandardMenu(flowId, ipv4Compatible, infoElementId, value);

                // show popup
                popUp.show(table, e.getX(), e.getY());

                return;
            }

            // cast as IpAddress
            FFIpAddress ipWrapper = (FFIpAddress) value;
            IpAddress ipAddress = ipWrapper.getObjectValue();

            // If ip address is null, return
            if (ipAddress == null) {
                return;
            }

            // Create menu
            popUp = createPopupWithIpItems(e, value, ipAddress, infoElementId, flowId);

            // Show popup
            popUp.show((Component) e.getSource(), e.getX(), e.getY());
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // Reached only through the "Generate Web Report" item; the event carries this listener and
        // the view id, and the controller forwards it to its view subscribers.
        NFGenerateReportViewEvent viewEvent = new NFGenerateReportViewEvent(this, viewId);
        this.controller.updateViewSubscribers(viewEvent);
    }

    /**
     * Create Menu with IP Items.
     */
    private JPopupMenu createPopupWithIpItems(MouseEvent e, Object value, IpAddress ipAddress, InfoElementId infoElementId, UUID flowId) {

        // Builds the menu in sections: licensed historical items, address actions, custom
        // application, flow path and Mediatrace, then display filters and ACL, with a separator
        // between sections.
        JPopupMenu popup = new JPopupMenu();

        LOGGER.debug("creating popups with ip items");

        // An address that is neither version skips the address-action section but still gets the
        // rest of the menu.
        boolean isIpv4Address = ipAddress.getVersion().equals(IpAddress.IpAddressVersion.IPV4);
        boolean isIpv6Address = ipAddress.getVersion().equals(IpAddress.IpAddressVersion.IPV6);

        // Historical items
        if (allowHistoricalItems) {

            // convert the info element id to match the version of the address
            int rowIndex = model.getRowIndexFor(flowId);
            NetFlowEntry entry = model.getFlowAtRowIndex(rowIndex);

            // Maps the column's element id to the clicked address's family, for example an IPv6
            // value in the IPV4_SRC_ADDR column becomes IPV6_SRC_ADDR; only the drilldown options
            // below see the changed id.
            if (isIpv6Address && SnmpInfoElements.IPV4_SRC_ADDR.getId().equals(infoElementId)) {
                // if v6 but col id is v4 src, convert to v6 src
                infoElementId = SnmpInfoElements.IPV6_SRC_ADDR.getId();
            }
            else if (isIpv6Address && SnmpInfoElements.IPV4_DST_ADDR.getId().equals(infoElementId)) {
                // if v6 but col id is v4 dst, convert to v6 dst
                infoElementId = SnmpInfoElements.IPV6_DST_ADDR.getId();
            }
            else if (isIpv4Address && SnmpInfoElements.IPV6_SRC_ADDR.getId().equals(infoElementId)) {
                // if v4 but col id is v6 src, convert to v4 src
                infoElementId = SnmpInfoElements.IPV4_SRC_ADDR.getId();
            }
            else if (isIpv4Address && SnmpInfoElements.IPV6_DST_ADDR.getId().equals(infoElementId)) {
                // if v4 but col id is v6 dst, convert to v4 dst
                infoElementId = SnmpInfoElements.IPV4_DST_ADDR.getId();
            }

            // add drill down options with no pivots
            generateDrilldownOptions(popup, infoElementId, value, entry);

            // Generate Report option
            if (allowGenerateReport) {
                popup.add(createGenerateReportItem());
            }

            // Generate CSV option
            popup.add(createGenerateCsvItem());

            // separator
            popup.addSeparator();
        }

        // IP address items
        if (isIpv4Address || isIpv6Address) {
            // Adds the address-based action items for the formatted address string.
            PopupIpActionOptions options = new PopupIpActionOptions(componentToFocus, popup, controller, services);
            String addressString;
            if (isIpv6Address) {
                // The cast relies on every IPV6-version address being an Ipv6Address; zero runs
                // are compressed in the shown text.
                addressString = ((Ipv6Address) ipAddress).format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
            }
            else {
                addressString = ipAddress.format();
            }
            options.addItems(addressString);
            popup.addSeparator();
        }

        // custom application
        int rowIndex = model.getRowIndexFor(flowId);
        NetFlowEntry netFlowEntry = model.getFlowAtRowIndex(rowIndex);
        IpAddress sourceIp = NFEntryUtil.getSourceIp(netFlowEntry);
        IpAddress destinationIp = NFEntryUtil.getDestinationIp(netFlowEntry);
        FFPort srcPort = netFlowEntry.getSrcPort();
        FFPort dstPort = netFlowEntry.getDstPort();
        // -1 marks a missing port, whether the port field is absent or holds a null value; the
        // custom application and Mediatrace checks below test for it.
        int sourcePort = -1;
        int destinationPort = -1;
        if (srcPort != null) {
            sourcePort = srcPort.getObjectValue() == null ? -1 : NFEntryUtil.getSourcePort(netFlowEntry);
        }
        if (dstPort != null) {
            destinationPort = dstPort.getObjectValue() == null ? -1 : NFEntryUtil.getDestinationPort(netFlowEntry);
        }
        StandardIpProtocol ipProtocol = NFEntryUtil.getStandardIpProtocol(netFlowEntry);
        // Always added, so the menu is never empty from this point on.
        popup.add(createCustomApplicationItem(destinationIp, destinationPort, sourceIp, sourcePort, ipProtocol));
        popup.addSeparator();

        // show flow path analysis
        JMenuItem flowPathAnalysisItem = createShowFlowPathAnalysisItem(flowId);
        if (flowPathAnalysisItem != null) {
            popup.add(flowPathAnalysisItem);
        }

        // mediatrace
        if (allowMediatrace) {
            // Mediatrace needs both addresses and both ports; for example a flow with no source
            // port gets no Mediatrace item, and a separator only if the flow-path item sits above
            // it.
            if (sourceIp == null || destinationIp == null || sourcePort == -1 || destinationPort == -1) {
                // only add a separator if there is a menu item before it
                if (flowPathAnalysisItem != null) {
                    popup.addSeparator();
                }
            }
            else {
                popup.add(createMediatraceItem(netFlowEntry));
                popup.addSeparator();
            }
        }
        else {
            if (flowPathAnalysisItem != null) {
                popup.addSeparator();
            }
        }

        // add display filters and add acl
        List<JMenuItem> displayFilterMenuItems = DisplayFilterMenuUtils.getDeviceRightClickFlowFilterMenuItems(componentToFocus, services, controller, viewId, flowId);
        // Here the ACL item depends on the clicked address being IPv4 itself, and it is disabled
        // for monitor-only devices.
        if (isIpv4Address) {
            JMenuItem aclItem = MenuUtils.addAclItem();
            aclItem.addActionListener(new DeviceCreateAclDirectWithoutModelAction(componentToFocus, services, controller, viewId, netFlowEntry));
            aclItem.setEnabled(!services.getSdfConfigManager().isMonitorOnlyDevice(getDeviceSerial()));
            displayFilterMenuItems.add(aclItem);
        }
        MenuUtils.populateMenu(displayFilterMenuItems, popup);

        // pause/resume the timer while the popup is open
        if (popup.getComponentCount() > 0) {
            NFMenuUtils.attachNFTimerPauseResume(popup.getComponent(0), this.controller, getDeviceSerial(), this.viewId, this.services);
        }

        return popup;
    }

    /*
     * Create 'Show Flow Path Analysis'
     */
    private JMenuItem createShowFlowPathAnalysisItem(UUID flowUuid) {
        // Parent window handed to the flow path analysis item.
        Window parent = SwingUtilities.getWindowAncestor(table);

        // extract row from model
        int rowIndex = model.getRowIndexFor(flowUuid);
        NetFlowEntry entry = model.getFlowAtRowIndex(rowIndex);

        // A null descriptor means the entry cannot be used for path analysis.
        FlowDescriptor pathAnalysisFlowDescriptor = FlowDescriptorFactory.getPathAnalysisFlowDescriptor(entry);
        if (pathAnalysisFlowDescriptor != null) {

            // get time to use - use the controller's time, else fall back to the NFEntry timestamp
            Long flowTimestamp = null;
            if (controller instanceof NFPlaybackController) {
                NFHistoricalPlaybackStateBean playbackState = ((NFPlaybackController) controller).getHistoricalPlaybackState();
                flowTimestamp = playbackState.getCurrentPlaybackTime();
            }
            else if (controller instanceof NFDeviceController) {
                NFDeviceStateSnapshot deviceState = ((NFDeviceController) controller).getDeviceState();
                if (deviceState.hasQueryTimeRange()) {
                    flowTimestamp = deviceState.getQueryTimeRange().getEnd();
                }
            }
            else if (controller instanceof NFTopAnalysisController) {
                NFTopAnalysisTimePagingStateBean topAnalysisState = ((NFTopAnalysisController) controller).getTopAnalysisTimePagingState();
                if (topAnalysisState.hasQueryTimeRange()) {
                    flowTimestamp = topAnalysisState.getQueryTimeRange().getEnd();
                }
            }
            if (flowTimestamp == null) {
                flowTimestamp = NFEntryUtil.getLastSwitchTimeLocalized(entry);
            }

            // create menu item
            LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
            NFSystemController nfSystemController = services.getNFSystemController();
            HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
            HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
            AlertsManagerService alertsManager = services.getAlertsManager();
            ThreadManager threadManager = services.getThreadManager();
            ClientPreferences clientPreferences = services.getClientPreferences();
            TimeService timeService = services.getTimeService();
            QosQueryEngine qosQueryEngine = services.getQosQueryEngine();
            QosQueryEngineAsync qosQueryEngineAsync = services.getQosQueryEngineAsync();
            return NFMenuUtils.getShowFlowPathAnalysisMenuItem(getClass().getName(), parent, flowTimestamp, pathAnalysisFlowDescriptor, licenseFeatures, nfSystemController, monitorModel, services, historicalDeviceInfoService, alertsManager, threadManager, clientPreferences, timeService, qosQueryEngine, qosQueryEngineAsync);
        }
        else {
            return null;
        }
    }

    /**
     * Exposes the shared drilldown manager so its owner can adjust or read it.
     */
    public FlexFlowDrilldownManager getFlexFlowDrilldownManager() {
        return this.drilldownManager;
    }

    /**
     * Generates and adds Drill Down distributions to the bottom of the JPopupMenu.
     *
     * @param popup         The JPopupMenu to add the Drill Down distribution options to.
     * @param infoElementId Determines what drill down options are available (takes into account TYPE and CODE for ICMP)
     * @param value         The value of the cell that was clicked.
     * @param entry         The flow entry of the clicked row.
     */
    private void generateDrilldownOptions(JPopupMenu popup, InfoElementId infoElementId, Object value, NetFlowEntry entry) {

        // get flow technology type definition
        FlowTechnologyTypeDefinition flowTechType = entryMatcher.getType(entry);
        if (flowTechType != null) {
            // Metadata is derived from this single flow's flex record and passed to the drilldown
            // options.
            FlexMetadata metadata = FlexMetadataProcessorImpl.processSingleFlow(entry.getFlexDataRecord());

            // create base parameters - unless optional params are present
            NetFlowReportParameters defaultParams = getReportParameters_optional();
            if (defaultParams == null) {
                defaultParams = buildBaseReportParams(entry, flowTechType);
            }
            else {
                // optional parameters are present, so add the device header label here
                MenuUtils.addDevicePopupMenuHeaderLabel(defaultParams.getDeviceInfo().getDeviceSystemName(), popup);
            }

            // set params
            drilldownManager.setCurrentParameters(defaultParams);

            // hand the options manager to the drilldown manager
            drilldownManager.setFlexFlowOptionsManager(model.getFlexFlowOptionsManager());

            // do basic popups
            List<FlexDrilldownOptions> drilldownOptions = drilldownManager.createDrilldownOptions(infoElementId, value, entry, metadata);
            FlexDrilldownBasicPopupFactory.addBasicDrilldownPopups(popup, drilldownOptions);
        }
    }

    /**
     * Create the basic popup with options common to every type of popup menu
     */
    private JPopupMenu createStandardMenu(UUID flowId, boolean ipv4Compatible, InfoElementId infoElementId, Object value) {

        // Same layout as the IP menu minus the address-action section and the element-id
        // remapping; the ACL rule differs, see below.
        JPopupMenu popup = new JPopupMenu();

        // Historical items
        if (allowHistoricalItems) {

            // extract value
            int rowIndex = model.getRowIndexFor(flowId);
            NetFlowEntry entry = model.getFlowAtRowIndex(rowIndex);

            // add drill down options with no pivots
            generateDrilldownOptions(popup, infoElementId, value, entry);

            // Generate Report option
            if (allowGenerateReport) {
                popup.add(createGenerateReportItem());
            }

            // Generate CSV option
            popup.add(createGenerateCsvItem());

            // separator
            popup.addSeparator();
        }

        // extract value
        int rowIndex = model.getRowIndexFor(flowId);
        NetFlowEntry netFlowEntry = model.getFlowAtRowIndex(rowIndex);
        IpAddress sourceIp = NFEntryUtil.getSourceIp(netFlowEntry);
        IpAddress destinationIp = NFEntryUtil.getDestinationIp(netFlowEntry);
        // Same -1 convention for missing ports as in the IP menu.
        int sourcePort = netFlowEntry.getSrcPort() == null || netFlowEntry.getSrcPort().getObjectValue() == null ? -1 : NFEntryUtil.getSourcePort(netFlowEntry);
        int destinationPort = netFlowEntry.getDstPort() == null || netFlowEntry.getDstPort().getObjectValue() == null ? -1 : NFEntryUtil.getDestinationPort(netFlowEntry);
        StandardIpProtocol ipProtocol = NFEntryUtil.getStandardIpProtocol(netFlowEntry);
        popup.add(createCustomApplicationItem(destinationIp, destinationPort, sourceIp, sourcePort, ipProtocol));
        popup.addSeparator();

        // show flow path analysis
        JMenuItem flowPathAnalysisItem = createShowFlowPathAnalysisItem(flowId);
        if (flowPathAnalysisItem != null) {
            popup.add(flowPathAnalysisItem);
        }

        // mediatrace
        if (allowMediatrace) {
            if (sourceIp == null || destinationIp == null || sourcePort == -1 || destinationPort == -1) {
                // only add a separator if there is a menu item before it
                if (flowPathAnalysisItem != null) {
                    popup.addSeparator();
                }
            }
            else {
                popup.add(createMediatraceItem(netFlowEntry));
                popup.addSeparator();
            }
        }
        else {
            if (flowPathAnalysisItem != null) {
                popup.addSeparator();
            }
        }

        // add display filters and add acl
        List<JMenuItem> displayFilterMenuItems = DisplayFilterMenuUtils.getDeviceRightClickFlowFilterMenuItems(componentToFocus, services, controller, viewId, flowId);
        // Uses the row-wide IPv4 scan from mouseClicked instead of the clicked cell's address.
        if (ipv4Compatible) {
            JMenuItem aclItem = MenuUtils.addAclItem();
            aclItem.addActionListener(new DeviceCreateAclDirectWithoutModelAction(componentToFocus, services, controller, viewId, netFlowEntry));
            // Besides the monitor-only check, the item stays disabled unless the flow has both a
            // source and a destination address.
            aclItem.setEnabled(!services.getSdfConfigManager().isMonitorOnlyDevice(getDeviceSerial()) && sourceIp != null && destinationIp != null);
            displayFilterMenuItems.add(aclItem);
        }
        MenuUtils.populateMenu(displayFilterMenuItems, popup);

        // pause/resume the timer while the popup is open
        if (popup.getComponentCount() > 0) {
            NFMenuUtils.attachNFTimerPauseResume(popup.getComponent(0), this.controller, getDeviceSerial(), this.viewId, this.services);
        }

        return popup;
    }

    /**
     * Builds the base report parameters for this right-click menu, covering the last 15 minutes.
     *
     * @return the report params.
     */
    public NetFlowReportParameters buildBaseReportParams(NetFlowEntry entry, FlowTechnologyTypeDefinition flowTechType) {

        // create base parameters map
        long endTime = this.queryTimeResolver.getTimestamp();
        Date endDate = new Date(endTime);
        Date startDate = new Date(endDate.getTime() - (1000 * 60 * 15));

        // switch direction
        final FFDirection ffDirection = entry.getDirection();
        // The entry's stored direction is converted into the report's direction setting.
        DataDirection direction = NetFlowDrillDownUtils2.getDataDirection(ffDirection);

        // Build parameters map
        NetFlowReportParameters defaultParams = new NetFlowReportParameters(entry.getDeviceSerial(), startDate, endDate);
        defaultParams.setChartType(ChartType.TIME_SERIES);
        defaultParams.setReportRange(ReportRange.CUSTOM);
        defaultParams.setDirection(direction);
        defaultParams.setFlowTechnologyType(flowTechType.getTechnologyType());
        // The current flex search text, or an empty string without a vendor, is carried into the
        // report.
        defaultParams.setFlexSearchString(getFlexSearchString());
        return defaultParams;
    }

    /**
     * Create menu item for 'Generate Report'.
     */
    private JMenuItem createGenerateReportItem() {
        // Registers this listener, so choosing the item runs actionPerformed and publishes the
        // report event.
        JMenuItem item = new JMenuItem("Generate Web Report");
        item.addActionListener(this);
        return item;
    }

    /*
     * Create menu item for 'Generate CSV'.
     */
    private JMenuItem createGenerateCsvItem() {
        JMenuItem item = new JMenuItem("Export Flow Data");
        // The export action is built from the preferences and this table model, and focus returns
        // to componentToFocus.
        ExportToCSVAction action = new ExportToCSVAction(this.preferences, this.model, "Export Flow Data");
        action.setComponentToFocus(this.componentToFocus);
        item.addActionListener(action);
        return item;
    }

    /**
     * Create menu item for 'Mediatrace'.
     */
    private JMenuItem createMediatraceItem(NetFlowEntry entry) {
        JMenuItem item = new JMenuItem("Execute Mediatrace");
        // The Mediatrace action gets the whole flow entry; callers add this item only after
        // checking that both addresses and both ports exist.
        MediatraceDialogAction action = new MediatraceDialogAction(this.services, entry, this.componentToFocus);
        item.addActionListener(action);
        return item;

    }

    /**
     * Create menu item for 'Define Custom Application Based on Flow'.
     */
    private JMenuItem createCustomApplicationItem(final IpAddress destinationIp, final int destinationPort, final IpAddress sourceIp, final int sourcePort, final StandardIpProtocol ipProtocol) {
        // The listener captures the endpoint values from menu-build time, so the dialog reflects
        // the row as it was when the menu opened.
        JMenuItem item = new JMenuItem("Define Custom Application Based on Flow...");
        item.addActionListener(new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                IpAddressRange ipAddressRange = null;
                Port port = null;
                // Prefers the destination, then the source, as address plus port; then either
                // address alone; then a port alone. Addresses that are not IPv4-compatible are
                // skipped, so an IPv6 destination with port 443 falls through to the source.
                if (destinationIp != null && destinationIp.isIpv4Compatible() && destinationPort != -1 && ipProtocol != null) {
                    ipAddressRange = IpAddressRange.newIpAddressInstance(destinationIp);
                    port = new Port(destinationPort, ipProtocol);
                }
                else if (sourceIp != null && sourceIp.isIpv4Compatible() && sourcePort != -1 && ipProtocol != null) {
                    ipAddressRange = IpAddressRange.newIpAddressInstance(sourceIp);
                    port = new Port(sourcePort, ipProtocol);
                }
                else if (destinationIp != null && destinationIp.isIpv4Compatible()) {
                    ipAddressRange = IpAddressRange.newIpAddressInstance(destinationIp);
                }
                else if (sourceIp != null && sourceIp.isIpv4Compatible()) {
                    ipAddressRange = IpAddressRange.newIpAddressInstance(sourceIp);
                }
                else if (destinationPort != -1 && ipProtocol != null) {
                    port = new Port(destinationPort, ipProtocol);
                }
                else if (sourcePort != -1 && ipProtocol != null) {
                    // If nothing qualifies, the dialog opens with both range and port null.
                    port = new Port(sourcePort, ipProtocol);
                }
                Window parent = null;
                // The dialog's parent is the table's own window when its root pane sits directly
                // in one, otherwise the client main frame.
                if (table.getRootPane().getParent() instanceof Window) {
                    parent = (Window) table.getRootPane().getParent();
                }
                else {
                    parent = services.getClientActions().getMainFrame();
                }
                DefineCustomApplicationDlg.showDialog(parent, services, ipAddressRange, port);
            }
        });
        return item;
    }

    /**
     * Serial passed to the monitor-only check and the timer pause hook; the report parameters use
     * the entry's serial instead.
     */
    public DeviceSerial getDeviceSerial() {
        return this.serial;
    }

    /**
     * Null means generateDrilldownOptions builds the default 15-minute parameters.
     */
    public NetFlowReportParameters getReportParameters_optional() {
        return this.reportParameters_optional;
    }

    /**
     * Returns an empty string when no vendor was supplied.
     */
    public String getFlexSearchString() {
        return flexSearchVendor != null ? flexSearchVendor.getSearchString() : "";
    }
}

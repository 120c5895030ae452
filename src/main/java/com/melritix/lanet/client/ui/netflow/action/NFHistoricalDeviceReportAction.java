/*
 * Creates a historical NetFlow device report for one specific view. When an
 * NFGenerateReportViewEvent arrives carrying the view id given to the constructor, it asks for a
 * folder, starting from the stored report directory. A valid folder is saved as the new default
 * and used for an asynchronous GENERATE_HISTORICAL_DEVICE_REPORT request. With no valid folder,
 * nothing is sent.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.jidesoft.grid.SortableTable;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.ui.netflow.event.NFGenerateReportViewEvent;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceReportRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the parent window directly, whereas the live report action looks up the window from the
 * table.
 */
public class NFHistoricalDeviceReportAction implements ViewSubscriber
{
    private final Window parent;
    private final Layout<Object, Object> topologyLayout;
    private final NFController controller;
    private final SortableTable table;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;
    private final NFViewId viewId;
    private final ClientPreferences preferences;

    public NFHistoricalDeviceReportAction(Window parent,
                                          Layout<Object, Object> topologyLayout,
                                          NFController controller,
                                          SortableTable table,
                                          NFViewId viewId,
                                          String deviceInfoSystemName,
                                          String deviceInfoIpAddress,
                                          ClientPreferences preferences)
    {
        // No arguments are null-checked here, so a null controller or preferences only fails once
        // an event is handled.
        this.parent = parent;
        this.topologyLayout = topologyLayout;
        this.controller = controller;
        this.table = table;
        this.viewId = viewId;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        this.preferences = preferences;
    }

    @Override
    public void update(ViewEvent event)
    {
        // Uses instanceof, so subclasses of NFGenerateReportViewEvent are accepted too.
        if (event instanceof NFGenerateReportViewEvent)
        {
            NFGenerateReportViewEvent viewEvent = (NFGenerateReportViewEvent) event;
            // Compares view ids by reference, so the event has to carry the very NFViewId instance
            // passed to the constructor.
            if (viewEvent.getViewId() == viewId)
            {
                List<String> columnNames = getColumns();
                File defaultDir = preferences.getDirectoryPreference(DefaultDirectory.DIR_NAME_REPORT.name());
                File reportDir = ReportUtils.browseForDirectory(parent, defaultDir, "Choose Report Location");
                // The new directory is stored only once it passes isValidDir, so cancelling keeps
                // the earlier default.
                if (ReportUtils.isValidDir(reportDir))
                {
                    preferences.putDirectoryPreference(DefaultDirectory.DIR_NAME_REPORT.name(), reportDir);
                    fireReportRequest(reportDir, columnNames);
                }
            }
        }
    }

    private void fireReportRequest(File reportFolder, List<String> columnNames)
    {
        // Identifies the device by the controller's serial plus the name and address captured at
        // construction.
        DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(controller.getDeviceSerial(), deviceInfoSystemName,
                deviceInfoIpAddress);

        // Historical reports are requested without a topology layout
        Layout<Object, Object> newTopologyLayout = null;

        // Sends through the same request type as live reports, told apart only by the historical
        // command id; the blacklist flag is read from preferences at this moment.
        NFDeviceReportRequest request = new NFDeviceReportRequest(this, NFCommands.GENERATE_HISTORICAL_DEVICE_REPORT, params,
                newTopologyLayout, reportFolder, columnNames,
                preferences.getGeneralBooleanPreference("useIpBlacklist"));
        controller.executeAsync(request);
    }

    /**
     * Always returns a new empty list, so the request lists no columns.
     */
    private List<String> getColumns()
    {
        List<String> columnNames = new ArrayList<>();

        return columnNames;
    }
}

/*
 * Creates a NetFlow device report when the DEVICE view asks for one. On an
 * NFGenerateReportViewEvent for the device view, it prompts for a folder, starting from the stored
 * report directory. A valid choice is saved as the new default and used for an asynchronous
 * GENERATE_DEVICE_REPORT request through the controller. Choosing no valid folder sends no
 * request.
 */
package com.melritix.lanet.client.ui.netflow.action;

import com.jidesoft.grid.SortableTable;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.event.NFGenerateReportViewEvent;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceReportRequest;
import com.melritix.lanet.reporting.ui.ReportUtils;

import edu.uci.ics.jung.algorithms.layout.Layout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subscribes to view events; update is the single entry point and decides whether a report is
 * requested.
 */
public class NFDeviceReportAction implements ViewSubscriber
{
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices clientServices;
    private final Layout<Object, Object> topologyLayout;
    private final NFController controller;
    private final SortableTable table;
    private final String deviceInfoSystemName;
    private final String deviceInfoIpAddress;
    private final ClientPreferences preferences;

    public NFDeviceReportAction(ClientServices clientServices,
                                Layout<Object, Object> topologyLayout,
                                NFController controller,
                                SortableTable table,
                                String deviceInfoSystemName,
                                String deviceInfoIpAddress,
                                ClientPreferences preferences)
    {
        // Only clientServices, controller and table are checked for null; the other arguments are
        // stored as given.
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(table);

        this.clientServices = clientServices;
        this.topologyLayout = topologyLayout;
        this.controller = controller;
        this.table = table;
        this.deviceInfoSystemName = deviceInfoSystemName;
        this.deviceInfoIpAddress = deviceInfoIpAddress;
        this.preferences = preferences;
    }

    @Override
    public void update(ViewEvent event)
    {
        // Compares exact classes, so subclasses of NFGenerateReportViewEvent do not trigger a
        // report here.
        if (event.getClass() == NFGenerateReportViewEvent.class)
        {
            NFGenerateReportViewEvent viewEvent = (NFGenerateReportViewEvent) event;
            // Compares view ids with equals, so any DEVICE view id instance matches.
            if (viewEvent.getViewId().equals(NFViewId.getInstance(NFViewId.Type.DEVICE)))
            {
                List<String> columnNames = getColumns();
                File defaultDir = preferences.getDirectoryPreference(DefaultDirectory.DIR_NAME_REPORT.name());
                // The table is used only to find the parent window of the folder dialog.
                File reportDir = ReportUtils.browseForDirectory(SdfUiUtils.getParentWindow(table), defaultDir, "Choose Report Location");
                // The directory preference is updated only after the folder passes isValidDir, so
                // a cancelled dialog keeps the old default.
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
        // Uses the controller's device serial together with the system name and address given to
        // the constructor.
        DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(controller.getDeviceSerial(), deviceInfoSystemName,
                deviceInfoIpAddress);

        Layout<Object, Object> newTopologyLayout = null;

        // The request is built with a null topology layout, and the blacklist flag is read from
        // the general preferences at the moment the request is built.
        NFDeviceReportRequest request = new NFDeviceReportRequest(this, NFCommands.GENERATE_DEVICE_REPORT, params,
                newTopologyLayout, reportFolder, columnNames,
                preferences.getGeneralBooleanPreference("useIpBlacklist"));
        controller.executeAsync(request);
    }

    /**
     * Returns a new, empty list on every call, so requests carry no column names.
     */
    private List<String> getColumns()
    {
        List<String> columnNames = new ArrayList<>();

        return columnNames;
    }
}

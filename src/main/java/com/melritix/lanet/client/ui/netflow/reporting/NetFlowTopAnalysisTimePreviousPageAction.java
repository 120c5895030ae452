/*
 * Handles a click on the Previous button of the top-analysis time paging bar by requesting,
 * asynchronously, the page before the current one from the controller. It gathers the same inputs
 * as the next-page action: the window end and query options from the paging bar, the display
 * filter selected in the view settings, and a start time from the controller's paging state. A
 * display filter that cannot be found is logged, and no request goes out.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFTopAnalysisController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.netflow.NFViewSettingsManager;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.NFViewSettings;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.FilterDoesNotExistException;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilter;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.report.NFTopAnalysisGrabCachePageRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Bound to one device through the serial, system name and address passed to NFAction; the paging
 * bar replaces it when the device changes.
 */
public class NetFlowTopAnalysisTimePreviousPageAction extends NFAction<JButton> implements ActionListener {

    private static final Logger LOGGER = LogManager.getLogger();

    private final NFViewId viewId;
    private final ClientServices clientServices;
    private final NFTopAnalysisController controller;
    private final DeviceSerial deviceSerial;
    private final NetFlowTopAnalysisTimePagingBar reportPagingBar;

    /**
     * All arguments except the button and the two device strings go through
     * ValidationUtils.checkNull.
     */
    public NetFlowTopAnalysisTimePreviousPageAction(NFViewId viewId, JButton jButton, ClientServices clientServices,
                                                    NFTopAnalysisController controller, DeviceSerial deviceSerial, String deviceInfoSystemName,
                                                    String deviceInfoIpAddress, NetFlowTopAnalysisTimePagingBar reportPagingBar) {
        super(jButton, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);

        ValidationUtils.checkNull(viewId);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(reportPagingBar);

        this.viewId = viewId;
        this.clientServices = clientServices;
        this.controller = controller;
        this.deviceSerial = deviceSerial;
        this.reportPagingBar = reportPagingBar;
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // read the interval start and end times from the reporting bar
        reportPagingBar.getStartTime();
        // Only the end time is used; it caps the requested window, while the start comes from the
        // stored page state.
        long longEnd = reportPagingBar.getEndTime();

        NFViewSettingsManager viewSettingsManager = clientServices.getNFViewSettingsManager();
        NFViewSettings viewSettings = viewSettingsManager.getViewSettings(viewId);
        NFDisplayFilterClientManager displayFilterManager = clientServices.getNFDisplayFilterManager();
        // A missing filter leaves this null, which skips the request after the error is logged.
        NFDisplayFilter displayFilter = null;
        try {
            displayFilter = displayFilterManager.getUnresolvedDisplayFilter(viewSettings.getSelectedDisplayFilterUuid());
        } catch (FilterDoesNotExistException fdnee) {
            displayFilter = null;
            LOGGER.error("Filter " + viewSettings.getSelectedDisplayFilterUuid() + " does not exist.", fdnee);
        }

        if (displayFilter != null) {
            // Serial and system name are the values handed to NFAction at construction.
            DeviceInfoRequestParameters params = new DeviceInfoRequestParameters(getDeviceSerial(), getDeviceSystemName());
            // The start is the first entry of page currentPage - 1, so a page state for that page
            // must already be stored. Because the bar disables Previous on page 1, the button
            // never asks for page 0. No anchor entry is passed. Example: on page 3 this asks for
            // page 2, from its first entry's time up to longEnd.
            NFRequest request;

            // the previous page starts at the first entry of the page before the current one
            request = new NFTopAnalysisGrabCachePageRequest(this.getClass().getName(), NFCommands.HISTORICAL_GRAB_CACHE_DATA, params,
                    controller.getTopAnalysisTimePagingState().getPageState(controller.getTopAnalysisTimePagingState().getCurrentPage() - 1).getFirstEntry().getTime(), null, longEnd, null, displayFilter,
                    reportPagingBar.getInterfaceType(), reportPagingBar.getDirectionType(), controller.getTopAnalysisTimePagingState()
                    .getCurrentPage() - 1, reportPagingBar.getFlowTechnologyTypeDefinition(), reportPagingBar.getNFTopAnalysisDisplayType(),
                    reportPagingBar.getFlexSearchString(), reportPagingBar.shouldWaitForDnsResolution());

            // Hands off the request and returns without waiting for the reply.
            controller.executeAsync(request);
        }

    }
}

/*
 * Swing action labeled Refresh that reruns flow path analysis for one flow descriptor and shows
 * the result. The constructor stores the collaborators and derives the flow technology type from
 * the descriptor; setFlowDescriptor swaps the descriptor and derives the type again. When fired,
 * the action picks a parent window and runs a cancellable statistics query under a progress
 * window. If the query returns a result, it opens the analysis frame with those statistics and the
 * stored type.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.FlowPathAnalysisUtils;
import com.melritix.lanet.client.core.netflow.command.system.FlowPathAnalysisCancellableQuery;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.frame.FlowPathAnalysisFrame;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowPathAnalysisRefreshAction extends AbstractAction {
    private static final Logger LOGGER = LogManager.getLogger();

    private final String source;
    /**
     * Not null-checked; it is used only to find an owner window when no analysis frame exists yet.
     */
    private final Container parent;
    /**
     * Volatile, so a descriptor set from another thread is seen by the next actionPerformed.
     */
    private volatile FlowDescriptor flowDescriptor;
    private volatile FlowTechnologyType flowTechType;
    /**
     * A null timestamp makes each run use the current time from timeService, while a non-null one
     * pins every refresh to that instant.
     */
    private final Long timestamp;
    private final LicenseFeatures licenseFeatures;
    private final NFSystemController nfSystemController;
    private final HierarchyMonitorModel monitorModel;
    private final ClientServices clientServices;
    private final HistoricalDeviceInfoService historicalDeviceInfoService;
    private final AlertsManagerService alertsManager;
    private final ThreadManager threadManager;
    private final ClientPreferences clientPreferences;
    private final TimeService timeService;
    private final QosQueryEngine qosQueryEngine;
    private final QosQueryEngineAsync qosQueryEngineAsync;

    public FlowPathAnalysisRefreshAction(String source,
                                         Container parent,
                                         FlowDescriptor flowDescriptor,
                                         Long timestamp,
                                         LicenseFeatures licenseFeatures,
                                         NFSystemController nfSystemController,
                                         HierarchyMonitorModel monitorModel,
                                         ClientServices clientServices,
                                         HistoricalDeviceInfoService historicalDeviceInfoService,
                                         AlertsManagerService alertsManager,
                                         ThreadManager threadManager,
                                         ClientPreferences clientPreferences,
                                         TimeService timeService,
                                         QosQueryEngine qosQueryEngine,
                                         QosQueryEngineAsync qosQueryEngineAsync) {
        // Every collaborator except parent and timestamp must be non-null.
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(flowDescriptor);
        ValidationUtils.checkNull(licenseFeatures);
        ValidationUtils.checkNull(nfSystemController);
        ValidationUtils.checkNull(monitorModel);
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(historicalDeviceInfoService);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(threadManager);
        ValidationUtils.checkNull(clientPreferences);
        ValidationUtils.checkNull(timeService);
        ValidationUtils.checkNull(qosQueryEngine);
        ValidationUtils.checkNull(qosQueryEngineAsync);
        this.source = source;
        this.parent = parent;
        this.flowDescriptor = flowDescriptor;
        // Must follow the descriptor assignment, since the type is computed from the current
        // flowDescriptor field.
        setFlowTechnologyType();
        this.timestamp = timestamp;
        this.licenseFeatures = licenseFeatures;
        this.nfSystemController = nfSystemController;
        this.monitorModel = monitorModel;
        this.clientServices = clientServices;
        this.historicalDeviceInfoService = historicalDeviceInfoService;
        this.alertsManager = alertsManager;
        this.threadManager = threadManager;
        this.clientPreferences = clientPreferences;
        this.timeService = timeService;
        this.qosQueryEngine = qosQueryEngine;
        this.qosQueryEngineAsync = qosQueryEngineAsync;
        putValue(Action.NAME, "Refresh");
    }

    public void setFlowDescriptor(FlowDescriptor flowDescriptor) {
        ValidationUtils.checkNull(flowDescriptor);
        this.flowDescriptor = flowDescriptor;
        // Derives the type again so the frame opens with a type that matches the new descriptor.
        setFlowTechnologyType();
    }

    private void setFlowTechnologyType() {
        // Asks FlowPathAnalysisUtils for the most specific technology type of the descriptor.
        flowTechType = FlowPathAnalysisUtils.getMostSpecificFlowTechnologyType(flowDescriptor);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            Window parentWindow;
            // An open analysis frame is restored, brought forward and used as the progress
            // window's owner; otherwise the window that holds parent is used.
            if (FlowPathAnalysisFrame.hasInstance()) {
                FlowPathAnalysisFrame.restoreAndBringToFront();
                parentWindow = FlowPathAnalysisFrame.getInstance();
            } else {
                parentWindow = UiUtils.getParentWindow(parent);
            }

            // The local timestamp shadows the field: it takes the fixed value if one was given,
            // and otherwise timeService's current time at the moment of the click.
            long timestamp = this.timestamp != null ? this.timestamp : timeService.getCurrentTimeMillis();
            // The query receives the source and descriptor, which the frame does not get, while
            // clientServices and timeService go only to the frame.
            FlowPathAnalysisCancellableQuery cancelable = new FlowPathAnalysisCancellableQuery(source, timestamp,
                    flowDescriptor, licenseFeatures, monitorModel, nfSystemController, historicalDeviceInfoService,
                    alertsManager, threadManager, clientPreferences, qosQueryEngine, qosQueryEngineAsync);

            // Runs the query behind a progress window titled "Gathering statistics...", owned by
            // the chosen window.
            FlowStatisticsUiData flowStatistics = UiUtils.runWithProgressWindow(cancelable,
                    parentWindow, "Gathering statistics...");

            LOGGER.debug("flowStatistics={}", flowStatistics);

            // A null result opens no frame.
            if (flowStatistics != null) {
                FlowPathAnalysisFrame.showFrame(flowTechType, flowStatistics, licenseFeatures, monitorModel,
                        clientServices, nfSystemController, historicalDeviceInfoService, alertsManager, threadManager,
                        clientPreferences, timeService, qosQueryEngine, qosQueryEngineAsync);
            }
        } catch (Exception ex) {
            // Any Exception from the window lookup, the query or the frame display is logged with
            // an empty message instead of being thrown to the caller.
            LOGGER.error("", ex);
        }
    }
}

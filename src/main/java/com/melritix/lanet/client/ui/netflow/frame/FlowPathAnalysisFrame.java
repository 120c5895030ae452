/*
 * Shows a single flow path analysis window, created on first request and reused while it is still
 * displayable. showFrame, hasInstance, getInstance and closeDialog coordinate through
 * INSTANCE_LOCK. A disposed frame is treated as absent and replaced, while a live one only gets a
 * new title and new statistics; in both cases the window is then made visible and raised. The
 * frame wraps one FlowPathAnalysisPanel, built with the services passed on creation, and releases
 * that panel when the window is closed.
 */
package com.melritix.lanet.client.ui.netflow.frame;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.FlowPathAnalysisPanel;
import com.melritix.lanet.client.ui.netflow.FlowStatisticsUiData;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class FlowPathAnalysisFrame extends JFrame {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final boolean ENABLE_DEBUG_LOGGING = false;

    private static final Object INSTANCE_LOCK = new Object();

    /**
     * showFrame and closeDialog replace it only while holding INSTANCE_LOCK; a non-null value may
     * still refer to a disposed frame.
     */
    @GuardedBy(value = "INSTANCE_LOCK")
    private static FlowPathAnalysisFrame INSTANCE;

    private FlowPathAnalysisPanel panel;

    private FlowPathAnalysisFrame(String title,
                                  FlowStatisticsUiData flowStatistics,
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
        super(title);
        this.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        // Closing disposes the window, which makes isDisplayable false, so hasInstance stops
        // reporting it and the next showFrame builds a new frame.
        this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setLayout(new GridLayout());
        panel = new FlowPathAnalysisPanel(flowStatistics, licenseFeatures, nfSystemController, monitorModel, clientServices, historicalDeviceInfoService, alertsManager, threadManager, clientPreferences, timeService, qosQueryEngine, qosQueryEngineAsync);
        // windowClosed is delivered once the window has been disposed, so the panel is released
        // only after the frame is gone.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                panel.release();
                FlowPathAnalysisFrame.this.dispose();
            }
        });
        this.add(panel);

        // pack sizes the frame from the panel, which gives showFrame the preferred sizes it uses
        // to derive the minimum size.
        this.pack();
    }

    protected JPanel getFlowStatisticsPanel() {
        return panel;
    }

    public void setFlowStatistics(FlowStatisticsUiData flowStatistics) {
        panel.setFlowStatistics(flowStatistics);
    }

    public static boolean hasInstance() {
        synchronized (INSTANCE_LOCK) {
            // The test is displayability, not visibility: a hidden frame that has not been
            // disposed still counts as an instance.
            return INSTANCE != null && INSTANCE.isDisplayable();
        }
    }

    public static FlowPathAnalysisFrame getInstance() {
        synchronized (INSTANCE_LOCK) {
            // hasInstance also locks INSTANCE_LOCK; Java monitors are reentrant, so this nested
            // call does not block.
            return FlowPathAnalysisFrame.hasInstance() ? INSTANCE : null;
        }
    }

    public static void showFrame(FlowTechnologyType flowTechType,
                                 FlowStatisticsUiData flowStatistics,
                                 LicenseFeatures licenseFeatures,
                                 HierarchyMonitorModel monitorModel,
                                 ClientServices clientServices,
                                 NFSystemController nfSystemController,
                                 HistoricalDeviceInfoService historicalDeviceInfoService,
                                 AlertsManagerService alertsManager,
                                 ThreadManager threadManager,
                                 ClientPreferences clientPreferences,
                                 TimeService timeService,
                                 QosQueryEngine qosQueryEngine,
                                 QosQueryEngineAsync qosQueryEngineAsync) {
        ValidationUtils.checkNull(flowTechType);
        synchronized (INSTANCE_LOCK) {
            // A frame disposed by closing is dropped here so that a new one is built below.
            if (INSTANCE != null && !INSTANCE.isDisplayable()) {
                INSTANCE.dispose();
                INSTANCE = null;
            }

            // NETFLOW gets the plain title; every other type is prefixed with its display name.
            String title = flowTechType == FlowTechnologyType.NETFLOW ? "Flow Path Analysis" : flowTechType.getDisplayName() + " Flow Path Analysis";
            if (INSTANCE == null) {
                INSTANCE = new FlowPathAnalysisFrame(title, flowStatistics, licenseFeatures, nfSystemController, monitorModel, clientServices, historicalDeviceInfoService, alertsManager, threadManager, clientPreferences, timeService, qosQueryEngine, qosQueryEngineAsync);
                Dimension minimumSize = INSTANCE.getFlowStatisticsPanel().getMinimumSize();
                JRootPane rootPane = INSTANCE.getRootPane();
                Dimension rootPanePreferredSize = rootPane.getPreferredSize();
                Dimension preferredSize = INSTANCE.getPreferredSize();
                // Frame preferred size minus root pane preferred size is the space the window
                // decorations take, and adding it keeps the whole panel visible at minimum size.
                // Example: a 1000x700 frame and a 984x661 root pane give 16x39, so an 800x500
                // panel minimum becomes 816x539 for the frame.
                int widthAdjustment = preferredSize.width - rootPanePreferredSize.width;
                int heightAdjustment = preferredSize.height - rootPanePreferredSize.height;
                minimumSize = new Dimension(minimumSize.width + widthAdjustment, minimumSize.height + heightAdjustment);
                INSTANCE.setMinimumSize(minimumSize);
                UiUtils.centerWindow(INSTANCE);
            } else {
                // A reused frame keeps the panel and services it was built with; only the title
                // and statistics change, and the other arguments are ignored.
                INSTANCE.setTitle(title);
                INSTANCE.setFlowStatistics(flowStatistics);
            }

            INSTANCE.setVisible(true);
            INSTANCE.repaint();
            // Runs while INSTANCE_LOCK is still held, so showFrame and closeDialog cannot replace
            // the instance while it is raised.
            FlowPathAnalysisFrame.restoreAndBringToFront();
        }
    }


    public static void restoreAndBringToFront() {
        if (FlowPathAnalysisFrame.hasInstance()) {
            // Masking the ICONIFIED bit catches a minimized window whatever other bits are set:
            // ICONIFIED|MAXIMIZED_BOTH is 7, and 7 & 1 is 1. Setting NORMAL then also drops the
            // maximized state.
            if ((INSTANCE.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED) {
                INSTANCE.setExtendedState(JFrame.NORMAL);
            }
            INSTANCE.toFront();
        }
    }

    public static void closeDialog() {
        synchronized (INSTANCE_LOCK) {
            // Disposes any current frame, displayable or not, and clears the reference so the next
            // showFrame builds a new frame.
            if (INSTANCE != null) {
                INSTANCE.dispose();
                INSTANCE = null;
            }
        }
    }

    private static Object instanceSize() {
        return INSTANCE.getSize();
    }

}

/*
 * Swing action that runs the spanning tree state report for a BaseLanReportPanel. Every Action
 * method delegates to an internal ActionBean whose listener reads StpStateReportParams from the
 * panel, builds a GET_DEVICE_VLAN_STP_QUERY request for one VLAN at the report's timestamp, and
 * runs it through the controller's invoker inside a cancellable progress window. Successful
 * results and their time range are pushed back into the panel, and a shared volatile canceled flag
 * lets cancel() stop the remote call and discard a late result.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.lang.LongRange;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.LanController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.lan.LanJobListResult;
import com.melritix.lanet.commons.core.lan.StpPort;
import com.melritix.lanet.commons.core.lan.reporting.BaseLanReportParams;
import com.melritix.lanet.commons.core.lan.reporting.StpStateReportParams;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.remote.request.LanJobType;
import com.melritix.lanet.commons.remote.request.LanRequest;
import com.melritix.lanet.commons.remote.request.LanTimeRangeDeviceVlanParams;
import com.melritix.lanet.remote.lan.LanSyncServiceInvoker;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StpStateReportExecuteAction implements Action {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ActionBean action;
    /**
     * Shared by the listener and the Cancellable: reset at the start of each run, set by cancel(),
     * and checked before and after the remote call. It is volatile because cancel() and call() may
     * run on threads other than the listener's.
     */
    private volatile boolean canceled = false;

    /**
     * parent is not null-checked; it is used to find the progress window's owner and as the error
     * dialog's parent.
     */
    public StpStateReportExecuteAction(Container parent, BaseLanReportPanel reportPanel, LanController controller, HistoricalDeviceInfoService historicalDeviceInfoService, NodeManager nodeManager) {

        ValidationUtils.checkNull(reportPanel);
        ValidationUtils.checkNull(controller);
        ValidationUtils.checkNull(nodeManager);

        action = new ActionBean()
                .setName("Execute Report")
                .setActionListener(new ActionListener() {

                    // Guards against re-entry, so a second press while a run is in progress
                    // returns at once. It is reset in the finally block so a failure cannot leave
                    // the action stuck.
                    private volatile boolean isExecuting = false;

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (isExecuting) {
                            return;
                        }
                        try {
                            canceled = false;
                            isExecuting = true;

                            logInvocationMessage(() -> "Execute button pressed.");

                            // Old results are cleared first, so a failed or cancelled run leaves
                            // the panel empty instead of showing the previous data.
                            reportPanel.clearReportResults();

                            BaseLanReportParams baseReportParams = reportPanel.getReportParams();
                            // The panel must hold StpStateReportParams; any other params type
                            // throws ClassCastException out of the listener.
                            StpStateReportParams reportParams = (StpStateReportParams) baseReportParams;

                            List<DeviceSerial> deviceSerials = new ArrayList<>();
                            // When all devices are requested the list stays empty; otherwise it
                            // holds only the selected device.
                            if (!reportParams.shouldQueryAllDevices()) {
                                deviceSerials.add(reportParams.getDeviceToQuery());
                            }

                            List<Short> vlanIndexes = new ArrayList<>();
                            vlanIndexes.add(reportParams.getVlanIndex());

                            LanTimeRangeDeviceVlanParams requestParams = new LanTimeRangeDeviceVlanParams(
                                    new LongRange(reportParams.getTimestamp()), deviceSerials, vlanIndexes);

                            // Advisories are shown in the panel before the query is sent.
                            List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(nodeManager);

                            reportPanel.updateReportAdvisoryFrame(advisories);

                            // Invoke the service.
                            LanRequest<LanTimeRangeDeviceVlanParams> lanJobRequest =
                                    new LanRequest<>(LanReportingFrame.class.getName(), LanJobType.GET_DEVICE_VLAN_STP_QUERY,
                                            deviceSerials, requestParams);
                            LanSyncServiceInvoker invoker = controller.getInvoker();

                            // The job passed to the progress window; its cancel() both raises the
                            // flag and asks the invoker to stop.
                            Cancellable<LanJobListResult<StpPort>> cancelable = new Cancellable<LanJobListResult<StpPort>>() {
                                @Override
                                public void cancel() {
                                    canceled = true;
                                    logInvocationMessage(() -> "cancel() invoked.");
                                    invoker.cancel();
                                }

                                @Override
                                public LanJobListResult<StpPort> call() throws Exception {

                                    logInvocationMessage(() -> "call() invoked.");
                                    // Checked first so a cancel that arrives before the call
                                    // starts skips the remote request entirely.
                                    if (canceled) {
                                        throw new CancellationException();
                                    }

                                    LanJobListResult<StpPort> results = (LanJobListResult<StpPort>) invoker.getRemote(lanJobRequest);

                                    // Checked again after the call so a result that arrives after
                                    // cancel() is dropped as a CancellationException.
                                    if (!canceled) {
                                        return results;
                                    } else {
                                        throw new CancellationException();
                                    }
                                }
                            };

                            try {
                                final Window window = UiUtils.getParentWindow(parent);
                                // Returns call()'s result once the job finishes; cancellation or a
                                // failure inside call() surfaces as an exception in the catch
                                // below.
                                LanJobListResult<StpPort> results = UiUtils.runWithProgressWindow(cancelable, window, "Gathering data...");

                                // That job is done ...
                                if (!results.isErrorResult()) {
                                    // Error results are only logged; the panel stays cleared and
                                    // no dialog is shown.
                                    reportPanel.setReportResults(results);
                                    LongRange timeRange = lanJobRequest.getRequestParams().getTimeRange();
                                    reportPanel.setReportDate(timeRange);
                                } else {
                                    LOGGER.error("An error occurred while executing the spanning tree state report", results.getThrowable());
                                }
                            } catch (Exception ex) {
                                // Cancellation ends the run silently, while every other failure
                                // shows a dialog naming the report.
                                if (!(ex instanceof CancellationException)) {
                                    JOptionPane.showMessageDialog(parent, "A problem occured while creating the "
                                            + reportPanel.getReport().getName() + " report", "Report Error", JOptionPane.ERROR_MESSAGE);
                                    LOGGER.debug("A problem occured while creating the report", ex);
                                }
                            }
                        } finally {
                            isExecuting = false;
                        }
                    }
                });
    }

    private void logInvocationMessage(Supplier<String> message) {
    }

    /**
     * This and the following Action methods forward to the ActionBean, which holds the name,
     * enabled state and property listeners.
     */
    @Override
    public Object getValue(String key) {
        return action.getValue(key);
    }

    @Override
    public void putValue(String key, Object value) {
        action.putValue(key, value);
    }

    @Override
    public void setEnabled(boolean b) {
        action.setEnabled(b);
    }

    @Override
    public boolean isEnabled() {
        return action.isEnabled();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        action.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        action.removePropertyChangeListener(listener);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        action.actionPerformed(e);
    }
}

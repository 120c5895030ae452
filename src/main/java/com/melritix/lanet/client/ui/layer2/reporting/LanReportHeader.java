/*
 * Builds and drives the header of a LAN report view. It holds device and direction combo boxes,
 * time-range buttons with a custom-time popup, and an execute button, and it writes their state
 * into the live LanReport as range and params. setComponents pushes saved params back into those
 * controls. While it does so it detaches their listeners, so that restoring does not rebuild or
 * cache params. The execute action turns the current selection into a LanReportRequest, runs it
 * through a progress window and publishes either the result or an error event. close restores a
 * non-canned report's params from a copy taken when the header was built.
 */
package com.melritix.lanet.client.ui.layer2.reporting;

import com.jidesoft.swing.JideButton;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.client.ui.reporting.ReportHeader;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.lan.ILanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportEvent;
import com.melritix.lanet.commons.core.lan.LanReportGroupNames;
import com.melritix.lanet.commons.core.lan.LanReportRequest;
import com.melritix.lanet.commons.core.lan.SystemLanReportEvent;
import com.melritix.lanet.commons.core.lan.reporting.LanReport;
import com.melritix.lanet.commons.core.lan.reporting.LanReportParams;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportParams;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.remote.reporting.request.ReportAdvisory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.pubsub.BasicPublisher;
import com.melritix.lanet.reporting.ui.ReportUtils;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings({"rawtypes", "unchecked"})
public class LanReportHeader extends ReportHeader {

    private static final Logger LOGGER = LogManager.getLogger();
    // Receives every query outcome, either the result event or an error event wrapping the
    // exception.
    private final BasicPublisher publisher;
    // report is the live object the controls edit; originalReport is the copy taken in the
    // constructor and read only by resetReport.
    private LanReport report, originalReport;
    private final LanReportPanel reportPanel;

    // Every argument must be non-null. A report that is not a LanReport is rejected with
    // IllegalArgumentException, and the copy is taken before any control can edit the report.
    public LanReportHeader(ClientServices services, BasicPublisher publisher, CustomReport report, LanReportPanel reportPanel) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(publisher);
        ValidationUtils.checkNull(report);
        ValidationUtils.checkNull(reportPanel);
        this.services = services;
        this.publisher = publisher;
        this.reportPanel = reportPanel;
        if (report instanceof LanReport) {
            this.report = (LanReport) report;
            this.originalReport = this.report.copy();
        } else {
            throw new IllegalArgumentException("Wrong report type. Expected a LAN report.");
        }
    }

    private void logDebugMessage(Supplier<String> message) {
    }

    @Override
    public void buildHeader(ReportParams reportParams) {
        // All Devices is added before createDeviceComboBox runs. setComponents depends on this: it
        // scans from index 1 and falls back to index 0.
        setupLayout();
        createTimeButtons();

        // "All Devices" is always the first device entry
        deviceCombo.addItem(HistoricalDeviceInfo2.ALL_DEVICE_INFO);

        // One listener is shared by the device and direction combos, so a change to either
        // rebuilds the params through setLanReportParams.
        ActionListener reportParamsListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setLanReportParams();
            }
        };
        createDeviceComboBox(reportParamsListener);
        createDirectionComboBox(reportParamsListener);

        // add report labels and buttons on right of panel
        addReportLabels(report.getReportTitle());
        addExecuteReportButton(new ExecuteReportAction());
    }

    @Override
    protected void setComponents(ReportParams reportParams) {
        // Params with no device serial skip device matching and keep the current combo selection.
        if (reportParams.getDeviceSerial() != null) {
            // confirm report device is in the current combo box
            boolean isDeviceSelected = false;
            // For example, with items [All Devices, A, B] and a saved serial of B, the loop checks
            // A, then matches B and selects index 2.
            for (int i = 1; i < deviceCombo.getItemCount(); i++) {
                HistoricalDeviceInfo2 info = (HistoricalDeviceInfo2) deviceCombo.getItemAt(i);
                if (info.getDeviceSerial().equals(reportParams.getDeviceSerial())) {
                    // The listener returned here is re-added after the selection change, so
                    // restoring a selection does not run setLanReportParams.
                    ActionListener l = removeActionListener(deviceCombo);
                    deviceCombo.setSelectedIndex(i);
                    if (l != null) {
                        deviceCombo.addActionListener(l);
                    }
                    isDeviceSelected = true;
                    break;
                }
            }
            // device cannot be found, put All Devices in its place
            if (!isDeviceSelected && deviceCombo.getItemCount() > 0) {
                ActionListener l = removeActionListener(deviceCombo);
                deviceCombo.setSelectedIndex(0);
                if (l != null) {
                    deviceCombo.addActionListener(l);
                }

                // The warning is shown only for a real device serial, not for the all-devices
                // sentinel.
                if (reportParams.getDeviceSerial() != null && !ReportingConstants.ALL_DEVICES_SERIAL.equals(reportParams.getDeviceSerial())) {
                    String title = "Custom Report Device Cannot Be Found";
                    String message = "The device selected for this custom report cannot be found. " +
                            "Either the node containing data for this device has not connected to the server " +
                            "or the data for this device has been completely purged. " +
                            "\"All Devices\" will be selected instead. " +
                            "To permanently save this setting, resave the custom report.";
                    Window w = UiUtils.getParentWindow(headerPanel);
                    SdfUiUtils.showMessage(w, title, message, JOptionPane.WARNING_MESSAGE);
                }
                // The params are rebuilt with a null device, so the report stores All Devices
                // instead of the missing serial.
                reportParams = new LanReportParams(reportParams.getReportRange(), null, reportParams.getDirection(), reportParams.getStartDate(), reportParams.getEndDate());
            }
        }

        // set time range
        report.setReportRange(reportParams.getReportRange());
        // Finds the time button whose text equals the saved range's display name, highlights it
        // without writing params, then clicks it with its first action listener removed.
        for (JComponent cmpt : timeComponents) {
            if (cmpt instanceof JideButton) {
                JideButton b = (JideButton) cmpt;
                if (b.getText().equals(reportParams.getReportRange().getDisplayName())) {
                    highlightTimeButton(b, false);

                    // remove existing listener on time button
                    ActionListener l = null;
                    if (b.getActionListeners().length > 0) {
                        l = b.getActionListeners()[0];
                        b.removeActionListener(l);
                    }
                    b.doClick();
                    // Only a CUSTOM range carries dates; they are copied into the fields and the
                    // popup, and the label is redrawn from them.
                    if (reportParams.getReportRange().equals(ReportRange.CUSTOM)) {
                        startDate = reportParams.getStartDate();
                        endDate = reportParams.getEndDate();
                        popup.setStartDate(startDate);
                        popup.setEndDate(endDate);
                        setCustomTimeLabel();
                    }
                    if (l != null) {
                        b.addActionListener(l);
                    }
                }
            }
        }
        // Direction is restored the same way, with the combo's listener detached for the change.
        ActionListener l = removeActionListener(directionCombo);
        directionCombo.setSelectedItem(reportParams.getDirection());
        if (l != null) {
            directionCombo.addActionListener(l);
        }

        // The cast requires the incoming params to be LanReportParams, including the rebuilt ones
        // from the device fallback.
        report.setReportParams((LanReportParams) reportParams);
    }

    // A null selectedDeviceSerial stands for All Devices. An item that is not a
    // HistoricalDeviceInfo2 is logged and also leaves it null.
    private void setSelectedDeviceSerial() {
        selectedDeviceSerial = null;
        if (deviceCombo.getSelectedItem() != null) {
            Object selectedDevice = deviceCombo.getSelectedItem();
            if (selectedDevice instanceof HistoricalDeviceInfo2) {
                HistoricalDeviceInfo2 selection = (HistoricalDeviceInfo2) selectedDevice;
                if (!selection.equals(HistoricalDeviceInfo2.ALL_DEVICE_INFO)) {
                    selectedDeviceSerial = ((HistoricalDeviceInfo2) deviceCombo.getSelectedItem()).getDeviceSerial();
                }
            } else {
                LOGGER.warn("Device combo item is not HistoricalDeviceInfo2 object!" + selectedDevice);
            }
        }
    }

    private void setSelectedDirection() {
        // Falls back to "Inbound" when nothing is selected.
        selectedDirection = "Inbound";
        if (directionCombo.getSelectedItem() != null) {
            selectedDirection = directionCombo.getSelectedItem().toString();
        }
    }

    // For a canned report, rebuilds params from the controls; start and end dates are included
    // only for a CUSTOM range. The result is stored on the report and cached in the enclosing
    // LanReportingFrame. Other reports return at once.
    private void setLanReportParams() {

        // only set report params if this is a saved canned report
        if (!report.isCannedReport()) {
            return;
        }

        setSelectedDeviceSerial();
        setSelectedDirection();

        LanReportParams reportParams;
        if (report.getReportRange().equals(ReportRange.CUSTOM)) {
            reportParams = new LanReportParams(report.getReportRange(), selectedDeviceSerial, selectedDirection, startDate, endDate);
        } else {
            reportParams = new LanReportParams(report.getReportRange(), selectedDeviceSerial, selectedDirection);
        }
        report.setReportParams(reportParams);

        LanReportingFrame frame = LanReportingUtils.getReportFrame(headerPanel);
        frame.cacheReportParams(reportParams);
    }

    // Reads the controls the same way as setLanReportParams, but returns new params without
    // storing or caching them.
    public LanReportParams getReportParams() {

        setSelectedDeviceSerial();
        setSelectedDirection();

        if (report.getReportRange().equals(ReportRange.CUSTOM)) {
            return new LanReportParams(report.getReportRange(), selectedDeviceSerial, selectedDirection, startDate, endDate);
        } else {
            return new LanReportParams(report.getReportRange(), selectedDeviceSerial, selectedDirection);
        }
    }

    // isExecuting stops a second run while one is in progress. isCancelled is volatile because the
    // task's call and cancel read and write it.
    private class ExecuteReportAction extends AbstractAction {

        private LanReportRequest request;
        private volatile boolean isCancelled;
        private volatile boolean isExecuting = false;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (isExecuting) {
                return;
            }

            try {

                // Both flags are reset at the start of each run, so an earlier cancellation does
                // not abort this one.
                isCancelled = false;
                isExecuting = true;

                setEnabled(false);
                logDebugMessage(()-> "Execute button pressed");

                // set time range params
                setTimeRange(report);

                // set the availability advisory state
                final List<ReportAdvisory> advisories = ReportUtils.generatePrequeryReportAdvisories(services.getNodeManager());
                reportPanel.updateReportAdvisoryFrame(advisories);

                // Direction and the all-devices flag are read before the task is built and
                // captured as finals for call.
                final String direction = directionCombo.getSelectedItem().toString();
                final boolean isAllDevicesQuery = deviceCombo.getSelectedItem().equals(HistoricalDeviceInfo2.ALL_DEVICE_INFO);
                // call checks isCancelled before each remote step and throws a bare Exception to
                // abort. That exception reaches the catch below, which then logs it as a
                // cancellation rather than an error.
                Cancellable<ILanReportEvent> task = new Cancellable<ILanReportEvent>() {

                    private String queryId;

                    @Override
                    public ILanReportEvent call() throws Exception {

                        if (isCancelled) throw new Exception();
                        queryId = services.getLanReportService().generateId();

                        if (isCancelled) throw new Exception();
                        // An all-devices query sends every historical serial under the SYSTEM
                        // group; a single-device query sends a one-element list under the DEVICE
                        // group.
                        if (isAllDevicesQuery) {
                            HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
                            List<DeviceSerial> allDeviceSerials = new ArrayList<>(historicalDeviceInfoService.getAllHistoricalDeviceSerials());
                            request = new LanReportRequest(queryId, LanReportGroupNames.SYSTEM, report.getReportType(), allDeviceSerials, direction, startDate, endDate);
                        } else {
                            DeviceSerial serial = ((HistoricalDeviceInfo2) deviceCombo.getSelectedItem()).getDeviceSerial();
                            request = new LanReportRequest(queryId, LanReportGroupNames.DEVICE, report.getReportType(), Collections.singletonList(serial), direction, startDate, endDate);
                        }
                        logDebugMessage(()-> "LAN UI report query initiated for queryId=" + queryId);

                        if (isCancelled) throw new Exception();

                        final ILanReportEvent result = services.getLanReportService().queryLanData(request);
                        return result;
                    }

                    @Override
                    public void cancel() {

                        isCancelled = true;
                        if (queryId != null) {
                            // stop the running query
                            services.getLanReportServiceAsync().stopQuery(queryId, null);
                        }
                        logDebugMessage(()-> "LAN UI report query canceled for queryId=" + queryId);
                    }
                };

                final Window parent = SwingUtilities.getWindowAncestor(deviceCombo);
                try {
                    // A result is published only if the run was not cancelled while the progress
                    // window was open.
                    ILanReportEvent result = UiUtils.runWithProgressWindow(task, parent, "Gathering data...");

                    if (isCancelled) throw new Exception();
                    publisher.updateModelSubscribers(result);
                } catch (Exception ex) {
                    // publish an error event carrying the exception
                    if (isAllDevicesQuery) {
                        publisher.updateModelSubscribers(new SystemLanReportEvent(this, ex));
                    } else {
                        publisher.updateModelSubscribers(new LanReportEvent(this, ex));
                    }
                    // User cancellation is logged only at debug level, while other failures are
                    // logged as errors.
                    if (isCancelled) {
                        logDebugMessage(() -> "Query for LAN data cancelled by user.");
                    } else {
                        LOGGER.error(ex.getMessage(), ex);
                    }
                }
                setEnabled(true);
            } finally {
                // Runs even when an exception escapes, so the re-entry guard is always cleared.
                isExecuting = false;
            }
        }
    }

    @Override
    protected void highlightTimeButton(JButton button, boolean setReportParams) {
        for (JComponent cmpt : timeComponents) {
            if (!cmpt.equals(button)) {
                cmpt.setFont(ReportViewConstants.TIME_LABEL_FONT);
                cmpt.setForeground(Color.LIGHT_GRAY);
            }
        }

        String buttonText = button.getText();
        report.setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));

        if (buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
            setTime(popup.getStartTime(), popup.getStartDate().getTime(), startDate);
            setTime(popup.getEndTime(), popup.getEndDate().getTime(), endDate);
            setCustomTimeLabel();
        } else {
            customTimeLabel.setText("");
        }

        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
        button.setForeground(Color.WHITE);

        if (setReportParams) {
            setLanReportParams();
        }
    }

    @Override
    protected void createTimePopup(final JButton customTimeButton) {
        popup = new CustomTimePopup(services);
        popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                highlightTimeButton(customTimeButton, true);
            }
        });
    }

    public JComboBox getDeviceCombo() {
        return deviceCombo;
    }

    // Runs ExecuteReportAction the same way a user click would, including its re-entry guard.
    public void clickExecuteButton() {
        executeButton.doClick();
    }

    // Only non-canned reports are restored on close; canned reports keep their edited params.
    public void close() {
        if (!report.isCannedReport()) {
            // reset the original values
            resetReport();
        }
    }

    private void resetReport() {
        // copy() keeps only the params, so the range is taken from them, as setComponents does.
        report.setReportParams(originalReport.getReportParams());
        // If the copy had no params, the current range is left unchanged.
        if (report.hasReportParams()) {
            report.setReportRange(report.getReportParams().getReportRange());
        }
    }
}

/*
 * Builds the Swing header panel of a QoS report: a title, a custom-time label, a row of time-range
 * links, and a row with device and interface pickers, a device filter button and an execute
 * button. The constructor builds every widget, then loads the report's stored parameters into
 * them, and only then lets widget events write the choices back through saveFields. Selecting a
 * device refills the interface list from either the live config manager or the historical device
 * service. Device, interface and time-range changes copy the chosen values into the report's
 * parameters. A copy of the parameters is taken at construction so close can restore it for
 * non-canned reports.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.reporting.DeviceInfoComboRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps references to the report and to its parameter object; listeners write straight into those
 * parameters, and isLoading and disableAutoSave decide when such writes may happen.
 */
public class QosReportDeviceInterfaceHeader implements QosReportHeaderInterface {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared formatters used by setCustomTimeLabel; for example, half past two in the afternoon
     * renders as 02:30:00 PM.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");

    private final ClientServices services;
    private final String reportLabel;
    private final Class<?> clazz;
    private final QosReportHeaderConfig qosReportHeaderConfig;

    private final QosReport qosReport;
    private final QosReportParams qosReportParams;

    private JPanel headerPanel;
    private JComboBox deviceCombo;
    private JComboBox interfaceCombo;
    /**
     * Interfaces of the selected device as fetched, before addInterfaces adds any stored
     * interface; getInterfaces returns this list itself.
     */
    private final List<String> interfaceComboValues = new ArrayList<>();
    private final JLabel customTimeLabel = new JLabel("");
    /**
     * Still unassigned when buildHeaderPanel attaches it, so the button has no action until
     * setExecutionAction is called.
     */
    protected Action executeButtonAction;
    private JButton executeButton;

    /**
     * Time-range buttons in the order of ReportRange.getQosReportRanges(); loadFields relies on
     * that order to find a range's button by index.
     */
    private final List<JButton> timeComponents = new ArrayList<>();
    private CustomTimePopup popup;
    /**
     * Set by loadFields while it pushes stored values into the combos, so the listeners those
     * changes fire do not save.
     */
    private boolean disableAutoSave;
    private JButton openFilterDeviceDialogButton;

    /**
     * True until the constructor has finished loading; saveFields returns at once while it is set,
     * so events fired during construction cannot overwrite the parameters.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(true);

    /**
     * Copy of the parameters taken before the widgets exist; close restores it for non-canned
     * reports.
     */
    private QosReportParams originalReportParameters;

    public QosReportDeviceInterfaceHeader(final QosBaseReportPanel parent, final ClientServices services, final QosReport qosReport, final Class<?> clazz, final String reportLabel, final QosReportHeaderConfig qosReportHeaderConfig) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(reportLabel);

        this.isLoading.set(true);

        this.services = services;
        this.qosReport = qosReport;
        this.clazz = clazz;
        this.reportLabel = reportLabel;
        this.qosReportHeaderConfig = qosReportHeaderConfig;

        this.qosReportParams = qosReport.getQosReportParams();
        // Taken before the panel is built and wired, so it reflects the parameters as they were
        // passed in.
        this.originalReportParameters = new QosReportParams(this.qosReportParams);

        // Every widget, including the custom-time popup, must exist before loadFields reads
        // timeComponents and the popup.
        buildHeaderPanel();
        loadFields();

        this.isLoading.set(false);

        // Canned reports get their parameters written from the widgets at once, such as the device
        // and interface the combos defaulted to.
        if (getReport().isCannedReport()) {
            saveFields(qosReport);
        }
    }

    private void buildHeaderPanel() {
        // Must run first, because every later step adds to headerPanel, which this creates; the
        // background image is looked up through ReportPanel.class.
        setupLayout(ReportPanel.class);

        createDeviceComboBox();

        addReportLabel(reportLabel);
        createTimeButtons(qosReport);

        final ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                saveFields(qosReport);
            }
        };

        // Shares row 3 with the device combo; its first listener is the save listener above, which
        // addInterfaces later removes and replaces.
        this.interfaceCombo = new JComboBox();
        this.interfaceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        this.interfaceCombo.setMinimumSize(new Dimension(10, 20));
        this.interfaceCombo.setPreferredSize(new Dimension(200, 20));
        this.headerPanel.add(interfaceCombo, "cell 0 3,width 150::");
        this.interfaceCombo.addActionListener(actionListener);

        this.executeButton = new JButton();
        this.executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        if (UiUtils.isWindowsXpLnFActive()) {
            this.executeButton.setOpaque(false);
        }
        this.executeButton.setAction(this.executeButtonAction);
        this.headerPanel.add(executeButton, "cell 0 3");

        // Runs last because its device listener fills interfaceCombo and its initial selection
        // fires that listener; the save that follows is skipped while isLoading is true.
        initDeviceCombo();
    }

    private void createDeviceComboBox() {
        this.deviceCombo = new JComboBox();
        this.deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        this.deviceCombo.setRenderer(new DeviceInfoComboRenderer());
        this.deviceCombo.setPreferredSize(new Dimension(300, 20));
        // MigLayout constraints: column 0, row 3, no horizontal growth, width 300.
        final String params = "cell 0 3,growx 0, w 300";
        this.headerPanel.add(deviceCombo, params);
        this.openFilterDeviceDialogButton = new JButton("...");
        this.openFilterDeviceDialogButton.setOpaque(false);
        this.headerPanel.add(this.openFilterDeviceDialogButton, "cell 0 3");
    }


    /**
     * Produces "start date, start time to end date, end time", then four spaces and "Data bin: "
     * with the bin QosBinUtils picks for the range length in milliseconds; a one-hour range passes
     * 3600000.
     */
    public void setCustomTimeLabel() {
        final Date startDate = qosReportParams.getStartDate();
        final Date endDate = qosReportParams.getEndDate();

        final String startDateString = DATE_FORMAT.format(startDate);
        final String endDateString = DATE_FORMAT.format(endDate);

        final String startTimeString = TIME_FORMAT.format(startDate);
        final String endTimeString = TIME_FORMAT.format(endDate);

        String dateString = "" + startDateString + ", ";
        dateString += startTimeString;

        dateString += " to " + endDateString + ", ";
        dateString += endTimeString;

        final long duration = endDate.getTime() - startDate.getTime();
        final String bin = QosBinUtils.getAutoBinDuration(duration);

        this.customTimeLabel.setText(dateString + "    Data bin: " + bin);
    }

    /**
     * popup is null after close, so this must be called before then.
     */
    public void setCustomDatesWithValues() {
        popup.setStartDate(qosReportParams.getStartDate());
        popup.setEndDate(qosReportParams.getEndDate());
    }

    /**
     * Adds one hyperlink-style button per QoS range, flowing left to right in row 2, then
     * highlights the first, which also sets the report's range to it; loadFields later highlights
     * the stored range.
     */
    private void createTimeButtons(final QosReport report) {
        for (final ReportRange reportRange : ReportRange.getQosReportRanges()) {
            final JideButton button = createReportRangeButton(reportRange);
            headerPanel.add(button, "flowx,cell 0 2");
            timeComponents.add(button);
        }

        // Set default time button highlight.
        highlightTimeButton(timeComponents.get(0));
    }

    /**
     * The CUSTOM button toggles the popup, which is created here and so exists only if CUSTOM is
     * among the QoS ranges; every other button highlights itself, sets the parameter range and
     * saves.
     */
    private JideButton createReportRangeButton(final ReportRange reportRange) {
        final JideButton button = new JideButton(reportRange.getDisplayName());
        button.setButtonStyle(JideButton.HYPERLINK_STYLE);
        if (reportRange == ReportRange.CUSTOM) {
            createTimePopup(button);
            button.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(final ActionEvent e) {
                    if (popup.isShowing()) {
                        popup.hidePopup();
                    } else {
                        popup.setOwner(button);
                        popup.packPopup();
                        popup.showPopup();
                    }
                    // Runs on both opening and closing clicks.
                    saveFields(qosReport);
                }
            });
        } else {
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent e) {
                    highlightTimeButton(button);
                    qosReportParams.setReportRange(reportRange);
                    saveFields(qosReport);
                }
            });
        }

        return button;
    }

    /**
     * Orders devices by host name ignoring case, so "alpha" sorts before "Beta".
     */
    private class DeviceSortByName implements Comparator<DeviceInfo> {
        @Override
        public int compare(final DeviceInfo o1, final DeviceInfo o2) {
            return o1.getHostName().toLowerCase().compareTo(o2.getHostName().toLowerCase());
        }
    }

    @SuppressWarnings("unchecked")
    private void initDeviceCombo() {
        final List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(services);
        for (final HistoricalDeviceInfo2 info : devices) {
            this.deviceCombo.addItem(info);
        }

        // Replaces the renderer set in createDeviceComboBox.
        this.deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(), services.getClientPreferences()));
        this.deviceCombo.addActionListener(new ActionListener() {

            // Detaches the current save listener so clearing and refilling the combo don't save a
            // half-built state. When the device is the one stored in the parameters, it adds the
            // stored interface so that a non-editable combo, which ignores values not among its
            // items, can select it later. It then selects the first entry, or none when empty,
            // reattaches a save listener and saves.
            private void addInterfaces(final Set<String> sortedList, final HistoricalDeviceInfo2 device) {
                if (interfaceCombo.getActionListeners().length > 0) {
                    interfaceCombo.removeActionListener(interfaceCombo.getActionListeners()[0]);
                }
                interfaceCombo.removeAllItems();
                interfaceComboValues.clear();
                interfaceComboValues.addAll(sortedList);
                final DeviceSerial originalDeviceSerial = qosReportParams.getDeviceSerial();
                final String originalInterface = qosReportParams.getDeviceInterface();
                if (device != null && originalDeviceSerial != null && originalDeviceSerial.equals(device.getDeviceSerial()) && originalInterface != null) {
                    // Adding to the TreeSet keeps the list sorted and drops the value if it is
                    // already present.
                    sortedList.add(originalInterface);
                }

                for (final String deviceInterface : sortedList) {
                    interfaceCombo.addItem(deviceInterface);
                }

                // -1 clears the selection for an empty list; loadFields later selects the stored
                // interface.
                final int selectedInterfaceIndex = interfaceCombo.getItemCount() > 0 ? 0 : -1;
                interfaceCombo.setSelectedIndex(selectedInterfaceIndex);
                interfaceCombo.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent e) {
                        saveFields(qosReport);
                    }
                });

                saveFields(qosReport);
            }

            @Override
            public void actionPerformed(final ActionEvent e) {
                final HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2) ((JComboBox) e.getSource()).getSelectedItem();
                // A null selection leaves the interface list as it is.
                if (device != null) {
                    if (services.getSdfConfigManager().getDeviceInfo(device.getDeviceSerial()) == null) {
                        final Set<String> interfaces = services.getHistoricalDeviceInfoService().getHistoricalSelectedInterfaceNames(device.getDeviceSerial());
                        addInterfaces(new TreeSet<String>(interfaces), device);
                    } else {
                        final Set<String> interfaces = services.getSdfConfigManager().getDeviceSettings(device.getDeviceSerial()).getSelectedInterfaceNames();
                        addInterfaces(new TreeSet<String>(interfaces), device);
                    }
                }
            }
        });

        this.openFilterDeviceDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // The dialog gets the enclosing Frame as owner, or null when the header is not
                // inside a Frame, and it works on deviceCombo directly.
                final Window window = SwingUtilities.getWindowAncestor(headerPanel);
                final Frame frame = (window != null && window instanceof Frame) ? (Frame) window : null;
                FilterDeviceDialog.showDialog(frame, true, deviceCombo, services);
            }
        });
        this.openFilterDeviceDialogButton.setVisible(true);

        // Preselects the stored device, falling back to the first one when none matches, including
        // a null serial; either selection fires the listener above, filling the interface list.
        final DeviceSerial serial = qosReportParams.getDeviceSerial();
        HistoricalDeviceInfo2 historicalDeviceInfoToSelect = null;
        for (final HistoricalDeviceInfo2 historicalDeviceInfo : devices) {
            if (historicalDeviceInfo.getDeviceSerial().equals(serial)) {
                historicalDeviceInfoToSelect = historicalDeviceInfo;
                break;
            }
        }

        if (historicalDeviceInfoToSelect != null) {
            deviceCombo.setSelectedItem(historicalDeviceInfoToSelect);
        } else if (deviceCombo.getItemCount() > 0) {
            deviceCombo.setSelectedIndex(0);
        }
    }

    /**
     * Keeps the calendar day of timeMillis and takes the hour, minute, second and AM/PM from time,
     * writing the result into date in place; milliseconds stay those of timeMillis. AM_PM must be
     * copied because HOUR is the 12-hour field: timeMillis at midnight and time 2:30:15 PM give
     * HOUR 2 with PM, that day at 2:30:15 PM.
     */
    private void setTime(final Date time, final long timeMillis, final Date date) {
        final Date tempDate = time;
        final Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
        final Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();
        tempCalendar1.setTimeInMillis(timeMillis);
        tempCalendar2.setTime(tempDate);
        tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
        tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
        tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
        tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));
        date.setTime(tempCalendar1.getTimeInMillis());
    }

    /**
     * When the popup closes, its dates and times are merged into the parameter dates through
     * setTime, the label shows the new range, and the range is marked CUSTOM; this handler does
     * not call saveFields itself.
     */
    private void createTimePopup(final JButton customTimeButton) {
        this.popup = new CustomTimePopup(services);
        popup.addPopupMenuListener(new PopupMenuListenerAdapter() {

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                setTime(popup.getStartTime(), popup.getStartDate().getTime(), qosReportParams.getStartDate());
                setTime(popup.getEndTime(), popup.getEndDate().getTime(), qosReportParams.getEndDate());
                setCustomTimeLabel();
                customTimeLabel.setVisible(true);
                qosReportParams.setReportRange(ReportRange.CUSTOM);
                highlightTimeButton(customTimeButton);
            }
        });
    }

    /**
     * The custom time label in row 1 stays empty until a custom range is shown.
     */
    private void addReportLabel(final String reportTitle) {
        // Add the report label.
        final StyledLabel reportLabel = new StyledLabel(reportTitle);
        reportLabel.setForeground(Color.WHITE);
        headerPanel.add(reportLabel, "flowx,cell 0 0");
        reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));

        // Set up the custom time label.
        customTimeLabel.setForeground(Color.WHITE);
        customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        headerPanel.add(customTimeLabel, "cell 0 1");
    }

    /**
     * On a read failure it logs and returns without creating headerPanel. The layout has one
     * growing column and four rows: a 46-high non-growing title row, the time label, the time
     * buttons and the device row.
     */
    private void setupLayout(final Class<?> clazz) {
        Image backgroundImage = null;
        try {
            backgroundImage = ImageIO.read(clazz.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (final IOException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return;
        }

        this.headerPanel = new BackgroundPanel(backgroundImage);
        headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));
    }

    /**
     * Copies the device name and serial when a device is chosen, then the interface, the range and
     * the dates. The interface is the selected item; failing that, the first item; with an empty
     * combo, the first of the device's historical interfaces in the set's iteration order;
     * otherwise the empty string.
     */
    protected void saveFields(final QosReport report) {
        if (disableAutoSave || isLoading.get()) return;

        final HistoricalDeviceInfo2 deviceInfo = QosReportUtils.getDeviceInfoFromComboBox(this.deviceCombo);
        if (deviceInfo != null) {
            report.getQosReportParams().setDeviceName(deviceInfo.getDeviceSystemName());
            report.getQosReportParams().setDeviceSerial(deviceInfo.getDeviceSerial());
        }

        String _interface = "";
        if (interfaceCombo.getItemCount() > 0) {
            if (interfaceCombo.getSelectedItem() == null) {
                _interface = interfaceCombo.getItemAt(0).toString();
            } else {
                _interface = interfaceCombo.getSelectedItem().toString();
            }
        } else if (deviceInfo != null && services.getHistoricalDeviceInfoService().hasHistoricalInterfaces(deviceInfo.getDeviceSerial())) {
            final Set<String> interfaces = services.getHistoricalDeviceInfoService().getHistoricalSelectedInterfaceNames(deviceInfo.getDeviceSerial());
            if (!interfaces.isEmpty()) {
                _interface = (String) interfaces.toArray()[0];
            }
        }

        report.getQosReportParams().setDeviceInterface(_interface);

        // Taken from the report, whose range highlightTimeButton sets from the clicked button's
        // display name.
        report.getQosReportParams().setReportRange(getReport().getReportRange());
        report.setStartDate(report.getQosReportParams().getStartDate());
        report.setEndDate(report.getQosReportParams().getEndDate());
    }

    /**
     * Works in a fixed order: time range, then device, then interface. Selecting a device rebuilds
     * the interface list and selects its first entry, which would override an interface chosen
     * earlier.
     */
    private void loadFields() {
        if (qosReportParams == null) {
            final Exception e = new Exception("Cannot load fields: qosReportParams is null.");
            LOGGER.error(e.getMessage(), e);
            return;
        }

        // Disable auto saving when loading these values so we don't run into an infinte set-get loop.
        this.disableAutoSave = true;

        // Set time fields.
        final ReportRange reportRange = qosReportParams.getReportRange();
        final List<ReportRange> reportRanges = ReportRange.getQosReportRanges();
        // The stored range must be one of the QoS ranges, because indexOf yields -1 otherwise and
        // get(-1) throws; for CUSTOM the popup must already exist.
        final int timeButtonIndex = reportRanges.indexOf(reportRange);

        if (reportRange.equals(ReportRange.CUSTOM)) {
            popup.setStartDate(qosReportParams.getStartDate());
            popup.setStartTime(qosReportParams.getStartTime());
            popup.setEndDate(qosReportParams.getEndDate());
            popup.setEndTime(qosReportParams.getEndTime());
            setCustomTimeLabel();
        }

        highlightTimeButton(timeComponents.get(timeButtonIndex));

        // Set device selection.
        final DeviceSerial serial = qosReportParams.getDeviceSerial();
        // The device changes only if the historical service knows the serial; otherwise the
        // selection made in initDeviceCombo stays.
        if (serial != null && services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
            final HistoricalDeviceInfo2 device = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);
            deviceCombo.setSelectedItem(device);
        }

        // Set interface selection.
        if (qosReportParams.getDeviceInterface() != null) {
            // Takes effect only when the value is among the combo items, which is why
            // addInterfaces adds the stored interface for the stored device.
            interfaceCombo.setSelectedItem(qosReportParams.getDeviceInterface());
        }

        // Set auto saving back so generated reports can update properly.
        this.disableAutoSave = false;
    }

    /**
     * Greys out the other buttons and clears the custom label unless the custom button was chosen.
     * It then sets the report's range by looking up the button's display name, so each display
     * name must map back to its range.
     */
    private void highlightTimeButton(final JButton button) {
        for (final JComponent component : timeComponents) {
            if (!component.equals(button)) {
                component.setFont(ReportViewConstants.TIME_LABEL_FONT);
                component.setForeground(Color.LIGHT_GRAY);
            }
        }

        final String buttonText = button.getText();
        if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
            customTimeLabel.setText("");
        }

        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
        button.setForeground(Color.WHITE);

        getReport().setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));
    }

    @Override
    public QosReport getReport() {
        return qosReport;
    }

    public JPanel getHeaderPanel() {
        return headerPanel;
    }

    public JLabel getCustomTimeLabel() {
        return customTimeLabel;
    }

    public JComboBox getInterfaceCombo() {
        return interfaceCombo;
    }

    /**
     * Null when nothing is selected, as with a device that has no interfaces.
     */
    public String getSelectedInterface() {
        return interfaceCombo.getSelectedItem() != null ? interfaceCombo.getSelectedItem().toString() : null;
    }

    /**
     * Returns the field itself, not a copy, and it excludes any stored interface that
     * addInterfaces added.
     */
    public List<String> getInterfaces() {
        return interfaceComboValues;
    }

    /**
     * executeReport clicks this button, so it runs the action given here.
     */
    public void setExecutionAction(final Action executionAction) {
        this.executeButtonAction = executionAction;
        getExecuteButton().setAction(executeButtonAction);
    }

    public JButton getExecuteButton() {
        return executeButton;
    }

    /**
     * Null when no device is selected, as with an empty device list.
     */
    public DeviceSerial getDeviceSerial() {
        final HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) this.deviceCombo.getSelectedItem();
        if (deviceInfo != null) {
            return deviceInfo.getDeviceSerial();
        }

        return null;
    }

    public JComboBox getDeviceCombo() {
        return deviceCombo;
    }

    /**
     * Non-canned reports get their parameters restored from the construction snapshot, discarding
     * changes made through the header. The popup is released, so setCustomDatesWithValues can't be
     * used afterwards.
     */
    public void close() {
        if (!qosReport.isCannedReport()) {
            resetReport();
        }
        this.popup = null;
    }

    private void resetReport() {
        // Only the report's parameter reference changes; qosReportParams in this header still
        // points at the old object.
        qosReport.setQosReportParams(originalReportParameters);
    }

    @Override
    public void executeReport() {
        // Runs the action set by setExecutionAction as if the user pressed the button.
        this.executeButton.doClick();
    }
}

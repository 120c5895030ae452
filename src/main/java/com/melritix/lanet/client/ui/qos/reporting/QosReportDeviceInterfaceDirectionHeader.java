/*
 * Builds and runs a Swing header panel for a QoS report. The panel holds a title, a custom-time
 * label, a row of report-range buttons, and a row with device, interface and direction combo boxes
 * plus an execute button. The constructor builds the widgets, fills the device list, then loads
 * the report's saved parameters into them while isLoading suppresses saving. After that, each
 * change to a range button, combo or the custom-time popup calls saveFields, which copies the
 * current choices back into the QosReport and its QosReportParams. Choosing a device rebuilds the
 * interface combo from that device's interface names, and close restores the parameter snapshot
 * taken at construction unless the report is canned.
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
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.reporting.ui.ClientReportUtils;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import java.awt.Color;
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

public class QosReportDeviceInterfaceDirectionHeader implements QosReportHeaderInterface {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Shared formatters for setCustomTimeLabel; TIME_FORMAT uses a 12-hour clock with an AM/PM
     * marker, so a time prints like 02:05:09 PM.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");

    private final ClientServices services;

    /**
     * Starts as the saved serial and is then updated by saveFields to the device chosen in the
     * combo; getDeviceSerial returns it.
     */
    private DeviceSerial deviceSerial;
    private final String reportLabel;
    private final Class<?> clazz;
    private final QosReportHeaderConfig qosReportHeaderConfig;
    private final QosBaseReportPanel parent;
    private final QosReport qosReport;

    /**
     * Captured once at construction. saveFields writes through report.getQosReportParams(), which
     * is this same object until close swaps in the snapshot.
     */
    private final QosReportParams qosReportParams;

    private JPanel headerPanel;
    private JComboBox deviceCombo;
    private JComboBox interfaceCombo;
    private JComboBox directionCombo;
    /**
     * Interface names of the current device as copied by addInterfaces; getInterfaces returns this
     * list itself.
     */
    private final List<String> interfaceComboValues = new ArrayList<>();
    /**
     * Shows the custom range and its data bin; highlightTimeButton clears it whenever a non-custom
     * range button is chosen.
     */
    private final JLabel customTimeLabel = new JLabel("");
    /**
     * Null until setExecutionAction is called, so the execute button built in buildHeaderPanel
     * starts without an action.
     */
    protected Action executeButtonAction;
    private JButton executeButton;
    /**
     * Range buttons in the order of ReportRange.getQosReportRanges(); loadFields relies on that
     * order to map the saved range to a button by index.
     */
    private final List<JButton> timeComponents = new ArrayList<>();

    /**
     * Created while the Custom range button is built and set to null by close.
     */
    private CustomTimePopup popup;
    /**
     * True only while loadFields runs; saveFields returns early while it is set.
     */
    private boolean disableAutoSave;

    private JButton openFilterDeviceDialogButton;
    /**
     * A direction waiting to be restored on the next interface rebuild or interface change; it is
     * cleared once restored.
     */
    private volatile String lastSelectedDirection = null;

    /**
     * True from construction until loading ends, so the listener events fired while the widgets
     * are filled do not write into the report.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(true);
    /**
     * Copy taken before any widget touches the params, so close can discard all edits made through
     * this header.
     */
    private QosReportParams originalReportParameters;

    public QosReportDeviceInterfaceDirectionHeader(QosBaseReportPanel parent,
                                                   ClientServices services,
                                                   QosReport qosReport,
                                                   Class<?> clazz,
                                                   String reportLabel,
                                                   QosReportHeaderConfig qosReportHeaderConfig) {
        // The header config is the only argument not checked here and may be null.
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(reportLabel);
        this.parent = parent;
        this.isLoading.set(true);
        this.services = services;
        this.qosReport = qosReport;
        this.clazz = clazz;
        this.reportLabel = reportLabel;
        this.qosReportHeaderConfig = qosReportHeaderConfig;
        this.qosReportParams = qosReport.getQosReportParams();
        this.originalReportParameters = new QosReportParams(this.qosReportParams);
        this.deviceSerial = this.qosReportParams.getDeviceSerial();

        // Building comes first because loadFields needs the popup, the time buttons and the combos
        // to exist.
        this.buildHeaderPanel();
        this.loadFields();
        this.isLoading.set(false);
        // For a canned report, this save runs after loading ends and writes the defaults the
        // combos picked, such as the first device or interface when none was saved, into the
        // report.
        if (this.getReport().isCannedReport()) {
            saveFields(qosReport);
        }
    }

    @SuppressWarnings( "rawtypes" )
    private void buildHeaderPanel() {
        setupLayout(ReportPanel.class);
        createDeviceComboBox();

        addReportLabel(reportLabel);

        createTimeButtons(qosReport);
        ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveFields(qosReport);
            }
        };

        interfaceCombo = new JComboBox<>();
        interfaceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        interfaceCombo.setMinimumSize(new java.awt.Dimension(10, 20));
        interfaceCombo.setPreferredSize(new java.awt.Dimension(200, 20));

        headerPanel.add(interfaceCombo, "cell 0 3,width 150::");
        interfaceCombo.addActionListener(actionListener);

        directionCombo = new JComboBox<>();
        directionCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        directionCombo.setMinimumSize(new java.awt.Dimension(10, 20));
        directionCombo.setPreferredSize(new java.awt.Dimension(200, 20));
        headerPanel.add(directionCombo, "cell 0 3,width 150::");
        directionCombo.addActionListener(actionListener);

        executeButton = new JButton();
        executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        if (UiUtils.isWindowsXpLnFActive()) {
            executeButton.setOpaque(false);
        }
        executeButton.setAction(executeButtonAction);
        headerPanel.add(executeButton, "cell 0 3");

        // Runs before the direction combo has any items, and every save fired by the first device
        // selection is skipped because isLoading is still true.
        initDeviceCombo();

        InterfaceDirectionComboRenderer renderer = new InterfaceDirectionComboRenderer();
        directionCombo.setRenderer(renderer);
        // Adding the first item to the empty combo makes it the selection, so the direction
        // defaults to the first InterfaceDirection constant until loadFields sets the saved one.
        for (InterfaceDirection d : InterfaceDirection.values()) {
            directionCombo.addItem(d);
        }
    }

    private void createDeviceComboBox() {
        deviceCombo = new JComboBox<>();
        deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // This renderer is replaced in initDeviceCombo by the HistoricalDeviceInfo2 renderer; the
        // "..." button is wired there too.
        deviceCombo.setRenderer(new DeviceInfoComboRenderer());
        deviceCombo.setPreferredSize(new java.awt.Dimension(300, 20));

        String params = "cell 0 3,growx 0, w 300";
        headerPanel.add(deviceCombo, params);

        openFilterDeviceDialogButton = new JButton("...");
        openFilterDeviceDialogButton.setOpaque(false);
        headerPanel.add(openFilterDeviceDialogButton, "cell 0 3");
    }

    /**
     * Builds the label from the params' start and end dates and passes the span in milliseconds to
     * QosBinUtils to get the bin text. For example, a one-hour range gives 3,600,000 ms. Both
     * dates must be non-null.
     */
    public void setCustomTimeLabel() {
        Date startDate = qosReportParams.getStartDate();
        Date endDate = qosReportParams.getEndDate();
        String startDateString = DATE_FORMAT.format(startDate);
        String endDateString = DATE_FORMAT.format(endDate);
        String startTimeString = TIME_FORMAT.format(startDate);
        String endTimeString = TIME_FORMAT.format(endDate);
        String dateString = startDateString + ", " + startTimeString;
        dateString += " to " + endDateString + ", " + endTimeString;
        long duration = endDate.getTime() - startDate.getTime();
        String bin = QosBinUtils.getAutoBinDuration(duration);

        this.customTimeLabel.setText(dateString + "    Data bin: " + bin);
    }

    /**
     * Copies only the dates, not the times, into the popup, which is null after close.
     */
    public void setCustomDatesWithValues() {


        this.popup.setStartDate(qosReportParams.getStartDate());
        this.popup.setEndDate(qosReportParams.getEndDate());
    }

    private void createTimeButtons(QosReport report) {
        for (ReportRange reportRange : ReportRange.getQosReportRanges()) {
            final JideButton button = createReportRangeButton(reportRange);
            headerPanel.add(button, "flowx,cell 0 2");
            timeComponents.add(button);

        }
        // The first range is highlighted as a default; loadFields then highlights the saved range,
        // so the list of QoS ranges must not be empty.
        this.highlightTimeButton(this.timeComponents.get(0));
    }

    private JideButton createReportRangeButton(ReportRange reportRange) {
        final JideButton button = new JideButton(reportRange.getDisplayName());
        button.setButtonStyle(3);
        // The Custom button toggles the date popup, while every other button applies its range at
        // once.
        if (reportRange == ReportRange.CUSTOM) {
            createTimePopup(button);
            button.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (popup.isShowing()) {
                        popup.hidePopup();
                    } else {
                        popup.setOwner(button);
                        popup.packPopup();
                        popup.showPopup();
                    }
                    // Dates picked in the popup are written into qosReportParams when it hides;
                    // this save, or any later one, copies them to the report's start and end
                    // dates.
                    saveFields(qosReport);
                }
            });
        } else {
            button.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // highlightTimeButton sets the report's range from the button text, and
                    // saveFields copies that range back into the params, so the two agree.
                    highlightTimeButton(button);
                    qosReportParams.setReportRange(reportRange);
                    saveFields(qosReport);
                }
            });
        }
        return button;
    }

    private class DeviceSortByName implements Comparator<DeviceInfo> {
        @Override
        public int compare(DeviceInfo o1, DeviceInfo o2) {
            // Orders by lowercased host name, so "alpha" sorts before "Beta"; a plain compareTo
            // would put "Beta" first because uppercase letters sort lower.
            return o1.getHostName().toLowerCase().compareTo(o2.getHostName().toLowerCase());
        }
    }

    /**
     * Fills the device combo, wires the interface rebuild that runs on device selection and the
     * filter dialog button, then selects the saved device or the first one.
     */
    private void initDeviceCombo() {
        // Fill Device Combo-box

        List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(services);

        for (HistoricalDeviceInfo2 info : devices) {
            Set<String> interfaceNames = ClientReportUtils.getInterfaceNames(services, info);
            // Devices with no interface names at load time are left out of the combo.
            if (!interfaceNames.isEmpty()) {
                deviceCombo.addItem(info);
            }
        }

        deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(), services.getClientPreferences()));
        deviceCombo.addActionListener(new ActionListener() {

            // Replaces the interface combo's contents with the given device's interfaces, selects
            // the first one, reattaches a fresh change listener and saves.
            private void addInterfaces(Set<String> sortedList, HistoricalDeviceInfo2 device) {
                // Removes one registered listener before a new one is added below, so each rebuild
                // replaces the listener instead of stacking another.
                if (interfaceCombo.getActionListeners().length > 0) {
                    interfaceCombo.removeActionListener(interfaceCombo.getActionListeners()[0]);
                }
                interfaceCombo.removeAllItems();
                interfaceComboValues.clear();
                interfaceComboValues.addAll(sortedList);
                DeviceSerial originalDeviceSerial = qosReportParams.getDeviceSerial();
                String originalInterface = qosReportParams.getDeviceInterface();
                // For the saved device, the saved interface is added so loadFields can select it
                // even if the current name set lacks it. The set keeps it from appearing twice,
                // and because it is added after the copy above, getInterfaces may not include it.
                if (device != null && originalDeviceSerial != null && originalDeviceSerial.equals(device.getDeviceSerial())) {
                    if (originalInterface != null) {
                        sortedList.add(originalInterface);
                    }
                }
                for (String deviceInterface : sortedList) {
                    interfaceCombo.addItem(deviceInterface);
                }
                // Selects the first interface, or -1 when there are none; loadFields selects the
                // saved interface afterwards.
                int selectedInterfaceIndex = interfaceCombo.getItemCount() <= 0 ? -1 : 0;
                interfaceCombo.setSelectedIndex(selectedInterfaceIndex);

                if (lastSelectedDirection != null) {
                    directionCombo.setSelectedItem(lastSelectedDirection);
                    lastSelectedDirection = null;
                    directionCombo.setEnabled(true);
                }

                // On each interface change, restores any pending direction and then saves.
                interfaceCombo.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (getSelectedInterface() != null && getSelectedInterface().equals(0)) {

                            directionCombo.setEnabled(false);
                            lastSelectedDirection = (String) directionCombo.getSelectedItem();
                            directionCombo.setSelectedItem(InterfaceDirection.INPUT);
                        } else if (lastSelectedDirection != null) {
                            directionCombo.setSelectedItem(lastSelectedDirection);
                            lastSelectedDirection = null;
                            directionCombo.setEnabled(true);

                        }
                        saveFields(qosReport);

                    }
                });
                // Does nothing during construction because isLoading is still set then.
                saveFields(qosReport);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                if (e.getSource() == deviceCombo) {
                    HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2) deviceCombo.getSelectedItem();
                    if (device != null) {
                        Set<String> sortedInterfaces = ClientReportUtils.getInterfaceNames(services, device);
                        addInterfaces(sortedInterfaces, device);
                    }
                }
            }
        });
        openFilterDeviceDialogButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog gets a null parent when the header is not inside a Frame.
                Frame frame = null;
                Window window = SwingUtilities.getWindowAncestor(headerPanel);
                if (window != null && window instanceof Frame) {
                    frame = (Frame) window;
                }
                FilterDeviceDialog.showDialog(frame, true, deviceCombo, services);
            }
        });
        openFilterDeviceDialogButton.setVisible(true);

        // Selects the device whose serial matches the saved one, falling back to the first combo
        // entry when the saved serial is null or matches none of the listed devices.
        DeviceSerial serial = qosReportParams.getDeviceSerial();
        HistoricalDeviceInfo2 historicalDeviceInfoToSelect = null;

        for (HistoricalDeviceInfo2 historicalDeviceInfo : devices) {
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
     * Merges the calendar day from timeMillis with the clock time of `time` and writes the result
     * into `date` itself. For example, a day at 00:00:00 with a time of 2:30:15 PM gives that day
     * at 14:30:15. Milliseconds keep the value from timeMillis.
     */
    private void setTime(Date time, long timeMillis, Date date) {
        Date tempDate = time;
        Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
        Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();

        tempCalendar1.setTimeInMillis(timeMillis);

        tempCalendar2.setTime(tempDate);
        // HOUR is the 0–11 field, so it must be copied together with AM_PM; 2 PM copies as HOUR 2
        // with PM.
        tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
        tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
        tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
        tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

        date.setTime(tempCalendar1.getTimeInMillis());
    }

    private void createTimePopup(final JButton customTimeButton) {
        popup = new CustomTimePopup(services);
        popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // When the popup closes, both ends are rewritten in the params' own Date objects,
                // the label is refreshed and Custom becomes the active range.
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
     * Puts the title in row 0 and the custom-time label in row 1, both white on the background
     * image; font style 1 is Font.BOLD.
     */
    private void addReportLabel(String reportTitle) {
        StyledLabel reportLabel = new StyledLabel(reportTitle);
        reportLabel.setForeground(Color.WHITE);
        headerPanel.add(reportLabel, "flowx,cell 0 0");
        reportLabel.setFont(new Font("Verdana", 1, 26));

        customTimeLabel.setForeground(Color.WHITE);
        customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        headerPanel.add(customTimeLabel, "cell 0 1");
    }

    /**
     * Loads the header background from the classpath root and sets a one-column MigLayout whose
     * four rows are a 46-pixel fixed row, a default row, a filling row and a default row.
     */
    private void setupLayout(Class<?> clazz) {
        Image backgroundImage = null;
        try {
            backgroundImage = ImageIO.read(clazz.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (IOException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return;
        }
        headerPanel = new BackgroundPanel(backgroundImage);
        headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));
    }

    /**
     * Copies the combo and range state into the report. It does nothing while loading or auto-save
     * is disabled, and an absent device leaves the saved device fields unchanged.
     */
    protected void saveFields(QosReport report) {
        if (disableAutoSave || isLoading.get()) {
            return;
        }
        HistoricalDeviceInfo2 deviceInfo = QosReportUtils.getDeviceInfoFromComboBox(deviceCombo);
        if (deviceInfo != null) {
            report.getQosReportParams().setDeviceName(deviceInfo.getDeviceSystemName());
            report.getQosReportParams().setDeviceSerial(deviceInfo.getDeviceSerial());
            deviceSerial = deviceInfo.getDeviceSerial();
        }

        String interfaceName = "";
        // Uses the selected interface, or the first one if none is selected. An empty combo falls
        // back to the service's selected interface names for the device, and otherwise to "".
        if (interfaceCombo.getItemCount() > 0) {
            if (interfaceCombo.getSelectedItem() == null) {
                interfaceName = interfaceCombo.getItemAt(0).toString();
            } else {
                interfaceName = interfaceCombo.getSelectedItem().toString();
            }
        } else if (deviceInfo != null && services.getHistoricalDeviceInfoService().hasHistoricalInterfaces(deviceInfo.getDeviceSerial())) {
            Set<String> interfaces = services.getHistoricalDeviceInfoService().getHistoricalSelectedInterfaceNames(deviceInfo.getDeviceSerial());
            if (!interfaces.isEmpty()) {
                // The first element depends on the iteration order of the returned set.
                interfaceName = (String) interfaces.toArray()[0];
            }
        }
        if (directionCombo != null) {
            report.getQosReportParams().setDirection((InterfaceDirection) directionCombo.getSelectedItem());
        }
        report.getQosReportParams().setDeviceInterface(interfaceName);
        // The report's range, set by highlightTimeButton, is the value that wins here.
        report.getQosReportParams().setReportRange(getReport().getReportRange());
        // The report's start and end dates are refreshed from the params so that both carry the
        // popup's latest values.
        report.setStartDate(report.getQosReportParams().getStartDate());
        report.setEndDate(report.getQosReportParams().getEndDate());
    }

    /**
     * Uses the first device when none is selected, so the combo must not be empty.
     */
    protected DeviceInfoRequestParameters getParams() {
        HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2) deviceCombo.getSelectedItem();
        if (device == null) {
            device = (HistoricalDeviceInfo2) deviceCombo.getItemAt(0);
        }
        return new DeviceInfoRequestParameters(device.getDeviceSerial(), device.getDeviceSystemName());
    }

    protected InterfaceDirection getDirection() {
        return (InterfaceDirection) directionCombo.getSelectedItem();
    }

    /**
     * Pushes the saved range, custom times, device, interface and direction into the widgets, in
     * that order, with auto-save off.
     */
    private void loadFields() {
        if (qosReportParams == null) {
            Exception e = new Exception("Cannot load fields: qosReportParams is null.");
            LOGGER.error(e.getMessage(), e);
            return;
        }
        disableAutoSave = true;
        ReportRange reportRange = qosReportParams.getReportRange();
        List<ReportRange> reportRanges = ReportRange.getQosReportRanges();
        // The saved range must be non-null and one of the QoS ranges; otherwise equals or the
        // index lookup below fails.
        int timeButtonIndex = reportRanges.indexOf(reportRange);
        if (reportRange.equals(ReportRange.CUSTOM)) {
            popup.setStartDate(qosReportParams.getStartDate());
            popup.setStartTime(qosReportParams.getStartTime());
            popup.setEndDate(qosReportParams.getEndDate());
            popup.setEndTime(qosReportParams.getEndTime());
            setCustomTimeLabel();
        }
        this.highlightTimeButton(this.timeComponents.get(timeButtonIndex));
        DeviceSerial serial = qosReportParams.getDeviceSerial();
        // Selecting the device fires the rebuild in addInterfaces, which selects the first
        // interface, so the saved interface has to be applied after this step.
        if (serial != null && services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
            HistoricalDeviceInfo2 device = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);
            deviceCombo.setSelectedItem(device);
        }
        if (qosReportParams.getDeviceInterface() != null) {
            // This works for the saved device because addInterfaces put the saved interface into
            // its list.
            interfaceCombo.setSelectedItem(qosReportParams.getDeviceInterface());
        }
        if (qosReportParams.getDirection() != null) {
            directionCombo.setSelectedItem(qosReportParams.getDirection());
        }
        disableAutoSave = false;
    }

    /**
     * Dims every other range button, brightens this one, clears the custom label unless this is
     * the Custom button, and sets the report's range from the button's display text.
     */
    private void highlightTimeButton(JButton button) {
        for (JComponent component : timeComponents) {
            if (!component.equals(button)) {
                component.setFont(ReportViewConstants.TIME_LABEL_FONT);
                component.setForeground(Color.LIGHT_GRAY);
            }
        }
        String buttonText = button.getText();
        if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
            this.customTimeLabel.setText("");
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
        return this.customTimeLabel;
    }

    public JComboBox getInterfaceCombo() {
        return interfaceCombo;
    }

    public String getSelectedInterface() {
        return interfaceCombo.getSelectedItem() != null ? interfaceCombo.getSelectedItem().toString() : null;
    }

    /**
     * Returns the backing list, which is replaced on each device change.
     */
    public List<String> getInterfaces() {
        return interfaceComboValues;
    }

    /**
     * Also swaps the action on the already built execute button.
     */
    public void setExecutionAction(Action executionAction) {
        this.executeButtonAction = executionAction;
        this.getExecuteButton().setAction(executeButtonAction);
    }

    public JButton getExecuteButton() {
        return executeButton;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public JComboBox getDeviceCombo() {
        return deviceCombo;
    }

    /**
     * Reverts the parameters of a non-canned report; the popup is dropped, so the custom range
     * button and setCustomDatesWithValues cannot be used afterwards.
     */
    public void close() {
        if (!this.qosReport.isCannedReport()) {
            resetReport();
        }
        popup = null;
    }

    private void resetReport() {
        // The report gets the snapshot object, while the qosReportParams field still points at the
        // edited one.
        this.qosReport.setQosReportParams(originalReportParameters);
    }

    @Override
    public void executeReport() {
        // Runs the execute button's action as if it were clicked, so it depends on
        // setExecutionAction having been called.
        executeButton.doClick();
    }
}

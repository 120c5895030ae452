/*
 * Builds and drives the Swing header for QoS top-N and CPU/memory reports. The header holds a
 * title, a custom-time label, a row of report-range buttons, report-type-specific combos and a
 * checkbox, a device combo with a filter-dialog button, a flex search bar and an execute button.
 * The constructor builds the widgets and then loads them from the report's parameters while
 * auto-save is suppressed; canned reports write those values back at once. After that, the range
 * buttons and the combo and checkbox controls call saveFields, which copies widget state into the
 * QosReport's parameters. Closing a non-canned report restores a copy of the parameters taken at
 * construction and detaches the combos' action listeners.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchBar;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchListener;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchTextField;
import com.melritix.lanet.client.ui.flexsearch.FlexSearchVendor;
import com.melritix.lanet.client.ui.ipsla.reporting.DeviceInfoComboRenderer;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.HistoricalDeviceInfo2ComboBoxRenderer;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.qos.QosClassDataType;
import com.melritix.lanet.commons.core.qos.QosClassQueryType;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.tech.qos.util.QosBinUtils;

import freemarker.template.Configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
 * Implements FlexSearchVendor so the flex search bar can read and set the search string and start
 * the report by clicking the execute button.
 */
public class QosTopReportHeader implements QosReportHeaderInterface, FlexSearchVendor {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Chart-type values that getSelectedAnalysisType returns and saveFields stores: NBAR reports
     * get AGGREGATION and every other type gets TIME_SERIES.
     */
    protected static final String TIME_SERIES = "Time Series";
    protected static final String AGGREGATION = "Aggregation";

    /**
     * Patterns used only by setCustomTimeLabel: a 12-hour clock with seconds and an AM/PM marker,
     * and month/day/two-digit year.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");

    Configuration freeMarkerConfig;

    protected FlexSearchBar flexSearchBar;
    protected FlexSearchTextField flexSearchTextField;

    private final ClientServices services;

    /**
     * Device chosen in the header. An empty DeviceSerial means "All Devices". It is updated by the
     * device combo's item listener, by initDeviceCombo's canned-report branch and by loadFields.
     */
    private DeviceSerial deviceSerial;

    private final String reportLabel;

    /**
     * Parameters object taken from the report once, in the constructor. The widget loaders read
     * from it, and saveFields writes into the report's current parameters.
     */
    private final QosReportParams qosReportParams;
    private final QosReportHeaderConfig qosReportHeaderConfig;
    private final QosReport qosReport;

    private JPanel headerPanel;

    private JComboBox directionCombo;
    private JComboBox policyCombo;
    private JComboBox deviceCombo;
    private JComboBox classDataTypeCombo;
    private JButton openFilterDeviceDialogButton;

    private final JLabel customTimeLabel = new JLabel("");

    protected Action executeButtonAction;
    private JButton executeButton;
    private JCheckBox defaultClassCheckBox;

    /**
     * Range buttons in the order of ReportRange.getQosReportRanges(), so loadFields can find the
     * button for a range by its index in that list.
     */
    private final List<JButton> timeComponents = new ArrayList<>();
    private CustomTimePopup popup;
    /**
     * True while loadFields pushes parameters into the widgets. Listeners fired by those
     * programmatic selections must not write partly loaded state back through saveFields.
     */
    private boolean disableAutoSave;
    private final AtomicBoolean isLoading = new AtomicBoolean(true);

    /**
     * Copy of the parameters made before any widget touches them; resetReport puts it back when a
     * non-canned report is closed.
     */
    private QosReportParams originalReportParameters;

    public QosTopReportHeader(final ClientServices services, final QosReport qosReport,
                              final ReportTypeDto netFlowReportType, final Class<?> clazz, final String reportLabel,
                              final QosReportHeaderConfig qosReportHeaderConfig) {

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(qosReport);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(reportLabel);

        /*
         * It is important to initialize loading variable.
         */
        isLoading.set(true);

        this.services = services;
        this.qosReport = qosReport;
        this.reportLabel = reportLabel;
        this.qosReportHeaderConfig = qosReportHeaderConfig;
        // The copy is taken before buildHeaderPanel, loadFields and the canned-report save run,
        // because those steps change the shared parameters.
        this.qosReportParams = qosReport.getQosReportParams();

        this.originalReportParameters = new QosReportParams(this.qosReportParams);

        this.deviceSerial = qosReportParams.getDeviceSerial();

        // buildHeaderPanel must come first: loadFields dereferences the popup, timeComponents and
        // the combos that it creates.
        buildHeaderPanel();
        loadFields();

        // Canned reports store the initial field values right away
        if (getReport().isCannedReport()) {
            // loadFields has already cleared disableAutoSave, so this save really copies the
            // freshly loaded widget values into the report.
            saveFields(qosReport);
        }
        isLoading.set(false);

    }

    /**
     * The flex search bar is created for every report type, so flexSearchTextField is non-null
     * afterwards. It is placed on the panel only when the type is not DEVICE_CPU_MEMORY_USAGE.
     * Pressing Enter in its field runs the report through executeReport, which clicks the execute
     * button.
     */
    private void createDeviceComboBox() {
        deviceCombo = new JComboBox<>();
        deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // This renderer is replaced by a HistoricalDeviceInfo2ComboBoxRenderer in initDeviceCombo.
        deviceCombo.setRenderer(new DeviceInfoComboRenderer());
        deviceCombo.setPreferredSize(new Dimension(300, 20));
        String params = "cell 0 3,growx 0, w 300";
        headerPanel.add(deviceCombo, params);

        openFilterDeviceDialogButton = new JButton( "...");
        openFilterDeviceDialogButton.setOpaque(false);
        headerPanel.add(openFilterDeviceDialogButton, "cell 0 3");


        flexSearchBar = new FlexSearchBar(services, true, true);
        flexSearchBar.setMaximumSize(null);
        flexSearchBar.getTextField().setColumns(1);
        flexSearchTextField = flexSearchBar.getTextField();
        flexSearchTextField.addFlexSearchListener(new FlexSearchListener() {
            @Override
            public void enterKeyPushed(final String flexSearchString) {

                QosTopReportHeader.this.executeReport();
            }
        });

        if (qosReport.getReportType() != QosReportType.DEVICE_CPU_MEMORY_USAGE) {
            headerPanel.add(flexSearchBar, "cell 0 5, gapy 5, spanx 4, growx");
        }
    }

    /**
     * Fills the device combo with the viewable historical devices and wires its listener and the
     * filter button, then picks the initial selection. The plain string "All Devices" is added
     * first as a sentinel for every type except DEVICE_CPU_MEMORY_USAGE, and later code compares
     * each item's toString() with it.
     */
    private void initDeviceCombo() {
        List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(services);

        if (qosReport.getReportType() != QosReportType.DEVICE_CPU_MEMORY_USAGE) {
            deviceCombo.addItem("All Devices");
        }

        for (HistoricalDeviceInfo2 info : devices) {
            deviceCombo.addItem(info);
        }

        deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(),
                services.getClientPreferences()));

        // Clears any existing item listeners so the listener below is the only one reacting to
        // device changes.
        final ItemListener[] iterators = deviceCombo.getItemListeners();
        for (int i = 0; i < iterators.length; i++) {
            deviceCombo.removeItemListener(iterators[i]);
        }
        // The listener is attached before the selections made further down, so those selections
        // can update deviceSerial and the flex bar state. Only SELECTED events count: the sentinel
        // enables flex search and sets an empty serial, and a real device disables flex search and
        // takes that device's serial.
        deviceCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (e.getItem().toString().equals("All Devices")) {
                        flexSearchBar.setEnabled(true);
                        deviceSerial = new DeviceSerial("");
                    } else {
                        flexSearchBar.setEnabled(false);
                        deviceSerial =
                                ((HistoricalDeviceInfo2) deviceCombo.getSelectedItem()).getDeviceSerial();
                    }
                }
            }
        });

        openFilterDeviceDialogButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                final Window window = SwingUtilities.getWindowAncestor(headerPanel);
                // The dialog gets a Frame owner only when the header sits inside a Frame;
                // otherwise it is shown with a null owner.
                final Frame frame = (window != null && window instanceof Frame) ? (Frame) window : null;
                FilterDeviceDialog.showDialog(frame, true, deviceCombo, services);
            }
        });

        openFilterDeviceDialogButton.setVisible(true);

        final DeviceSerial serial = qosReportParams.getDeviceSerial();

        // Looks for the device whose serial equals the stored parameter serial, taking the first
        // match in the viewable list.
        HistoricalDeviceInfo2 historicalDeviceInfoToSelect = null;
        for (final HistoricalDeviceInfo2 historicalDeviceInfo : devices) {
            if (historicalDeviceInfo.getDeviceSerial().equals(serial)) {
                historicalDeviceInfoToSelect = historicalDeviceInfo;
                break;
            }
        }
        // Canned reports try to select the sentinel. When the sentinel is absent, as for
        // DEVICE_CPU_MEMORY_USAGE, the combo keeps the first device it auto-selected on the first
        // addItem, and that device's serial is recorded. For other reports the stored device is
        // selected when it is viewable; otherwise the first item is selected.
        if (this.getReport().isCannedReport()) {
            // do not select top device in the list
            deviceCombo.setSelectedItem("All Devices");
            final Object selectedItem = deviceCombo.getSelectedItem();
            if (selectedItem == null || !"All Devices".equals(selectedItem)) {
                if (selectedItem instanceof HistoricalDeviceInfo2) {
                    deviceSerial = ((HistoricalDeviceInfo2) selectedItem).getDeviceSerial();
                } else if (deviceCombo.getItemCount() > 0) {
                    deviceCombo.setSelectedIndex(0);
                }
            }
        } else if (historicalDeviceInfoToSelect != null){
            deviceCombo.setSelectedItem(historicalDeviceInfoToSelect);
        } else if (deviceCombo.getItemCount() > 0) {
                deviceCombo.setSelectedIndex(0);
        }
    }

    /**
     * setupLayout must run first because it creates headerPanel. The range buttons go in row 2,
     * and the type-specific controls are collected into elementsToAdd and placed on row 3 in list
     * order at the end.
     */
    private void buildHeaderPanel() {
        setupLayout(ReportPanel.class);
        addReportLabel(reportLabel);

        createTimeButtons(qosReport);

        // One shared listener: an action on any control it is attached to saves all fields through
        // saveFields.
        final ActionListener actionListener = new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                saveFields(qosReport);
            }
        };

        // Insertion indexes decide the left-to-right order on row 3. For TOP_N_CLASS the list
        // grows to [policy, dataType], then [policy, dataType, checkbox]. Inserting direction at 0
        // gives [direction, policy, dataType, checkbox]. Inserting device at 0 and the filter
        // button at 1 gives [device, filter, direction, policy, dataType, checkbox], and execute
        // is appended last.
        final List<Pair<JComponent, String>> elementsToAdd = new ArrayList<>();

        switch (qosReport.getReportType()) {
            // The class report types deliberately fall through, so each one also gets the controls
            // of the cases below it, down to the interface cases' direction combo.
            case TOP_N_CLASS: {
                policyCombo = new JComboBox<>();
                policyCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
                policyCombo.addItem(QosClassQueryType.PRE_POLICY.getDisplayName());
                policyCombo.addItem(QosClassQueryType.POST_POLICY.getDisplayName());
                elementsToAdd.add(new HeaderPair(policyCombo, "cell 0 3,width 80::"));
                policyCombo.addActionListener(actionListener);

                classDataTypeCombo = new JComboBox<>();
                classDataTypeCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
                classDataTypeCombo.addItem(QosClassDataType.BIT_RATE.getDisplayName());
                classDataTypeCombo.addItem(QosClassDataType.PACKET_RATE.getDisplayName());
                classDataTypeCombo.addActionListener(actionListener);
                elementsToAdd.add(new HeaderPair(classDataTypeCombo, "cell 0 3"));

                // The data-type combo stays visible only for pre-policy queries. JComboBox fires
                // DESELECTED for the old item before SELECTED for the new one. Switching from Post
                // to Pre therefore hides the combo on the first event and shows it on the second,
                // so the final state follows the newly selected item.
                policyCombo.addItemListener(evt -> {
                    QosClassQueryType classQueryType = QosClassQueryType.getQosClassQueryType((String) evt.getItem());
                    classDataTypeCombo.setVisible(classQueryType == QosClassQueryType.PRE_POLICY);
                });
            }
            // Falling through ...
            case TOP_N_CLASS_DROP: {
                // The combo is still null only when the type is TOP_N_CLASS_DROP itself; falling
                // through from TOP_N_CLASS has already created it.
                if (classDataTypeCombo == null) {
                    classDataTypeCombo = new JComboBox<>();
                    classDataTypeCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
                    classDataTypeCombo.addItem(QosClassDataType.BIT_RATE.getDisplayName());
                    classDataTypeCombo.addItem(QosClassDataType.PACKET_RATE.getDisplayName());
                    classDataTypeCombo.addActionListener(actionListener);
                    elementsToAdd.add(new HeaderPair(classDataTypeCombo, "cell 0 3"));
                }

                defaultClassCheckBox = new JCheckBox("Exclude class-default");
                defaultClassCheckBox.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
                defaultClassCheckBox.setOpaque(false);
                defaultClassCheckBox.setForeground(Color.WHITE);
                elementsToAdd.add(new HeaderPair(defaultClassCheckBox, "cell 0 3,width 80::"));
                defaultClassCheckBox.addActionListener(actionListener);
            }

            // Falling through ...
            case TOP_N_INTERFACE:
            case TOP_N_INTERFACE_DROP: {
                directionCombo = new JComboBox<>();
                directionCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
                final InterfaceDirectionComboRenderer renderer = new InterfaceDirectionComboRenderer();
                directionCombo.setRenderer(renderer);

                // Adds one entry per InterfaceDirection constant, in enum order.
                for (final InterfaceDirection d : InterfaceDirection.values()) {
                    directionCombo.addItem(d);
                }

                elementsToAdd.add(0, new HeaderPair(directionCombo, "cell 0 3, width 80::"));
                directionCombo.addActionListener(actionListener);
                break;
            }

            // CPU and memory reports add no controls beyond the device combo and execute button;
            // any other report type is rejected below.
            case TOP_N_CPU_USAGE:
            case TOP_N_MEMORY_USAGE:
            case DEVICE_CPU_MEMORY_USAGE: {
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported type: " + qosReport.getReportType());
        }

        createDeviceComboBox();
        initDeviceCombo();

        // The save listener is added only after initDeviceCombo, so the initial device selection
        // does not trigger saveFields.
        deviceCombo.addActionListener(actionListener);
        // The device combo and filter button were already added to the panel in
        // createDeviceComboBox. Adding a component to the same container again removes it first,
        // so this loop decides their final position and constraints.
        elementsToAdd.add(0, new HeaderPair(deviceCombo, "cell 0 3,width 150::"));


        elementsToAdd.add(1, new HeaderPair(openFilterDeviceDialogButton, "cell 0 3"));

        executeButton = new JButton();
        executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);

        if (UiUtils.isWindowsXpLnFActive()) {
            executeButton.setOpaque(false);
        }

        // executeButtonAction has not been assigned yet during construction; setExecutionAction
        // later installs the real action on this same button.
        executeButton.setAction(executeButtonAction);

        elementsToAdd.add(new HeaderPair(executeButton, "cell 0 3"));

        HeaderPair elementToAdd = null;
        for (int i = 0; i < elementsToAdd.size(); i++) {
            elementToAdd = (HeaderPair) elementsToAdd.get(i);
            headerPanel.add(elementToAdd.getFirst(), elementToAdd.getSecond());
        }

    }

    /**
     * Formats the parameters' start and end as "date, time to date, time". For
     * DEVICE_CPU_MEMORY_USAGE it appends the automatic data bin for the span. For example, a
     * two-hour range passes 7,200,000 ms to QosBinUtils.getAutoBinDuration.
     */
    public void setCustomTimeLabel() {
        final Date startDate = qosReportParams.getStartDate();
        final Date endDate = qosReportParams.getEndDate();
        final String startDateString = DATE_FORMAT.format(startDate);
        final String endDateString = DATE_FORMAT.format(endDate);
        final String startTimeString = TIME_FORMAT.format(startDate);
        final String endTimeString = TIME_FORMAT.format(endDate);
        String dateString = startDateString + ", " + startTimeString;
        dateString += " to " + endDateString + ", " + endTimeString;
        if (qosReport.getReportType() == QosReportType.DEVICE_CPU_MEMORY_USAGE) {

            final long duration = endDate.getTime() - startDate.getTime();
            final String bin = QosBinUtils.getAutoBinDuration(duration);
            customTimeLabel.setText(dateString + "    Data bin: " + bin);
        } else {
            customTimeLabel.setText(dateString);
        }
    }

    /**
     * Pushes the parameters' start and end dates into the custom-time popup; createTimePopup must
     * have created the popup first.
     */
    public void setCustomDatesWithValues() {
        popup.setStartDate(qosReportParams.getStartDate());
        popup.setEndDate(qosReportParams.getEndDate());
    }

    /**
     * Creates one button per QoS report range, flowing along row 2. It then highlights the first
     * one, which also sets the report's range to that first range. At least one range is assumed,
     * because get(0) would fail on an empty list.
     */
    private void createTimeButtons(final QosReport report) {
        for (final ReportRange reportRange : ReportRange.getQosReportRanges()) {
            final JideButton button = createReportRangeButton(reportRange);
            headerPanel.add(button, "flowx,cell 0 2");
            timeComponents.add(button);
        }
        highlightTimeButton(timeComponents.get(0));
    }

    private JideButton createReportRangeButton(final ReportRange reportRange) {
        final JideButton button = new JideButton(reportRange.getDisplayName());
        button.setButtonStyle(3);

        // The CUSTOM button toggles the popup, and its chosen dates are applied when the popup
        // hides (see createTimePopup). Every other button highlights itself, records its range in
        // the parameters and saves.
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
     * Combines the day from timeMillis with the time of day from time, then writes the result into
     * date with setTime. It uses the 12-hour HOUR field together with AM_PM. For example, a day at
     * midnight and a time of 2:30:15 PM give HOUR 2 and AM_PM PM, which yields 14:30:15 on that
     * day. Milliseconds come from timeMillis, and the time service supplies the calendars.
     */
    private void setTime(final Date time, final long timeMillis, final Date date) {
        Date tempDate = time;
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

    private void createTimePopup(final JButton customTimeButton) {
        popup = new CustomTimePopup(services);
        // Any hide of the popup applies its dates and times to the parameters' start and end Date
        // objects. It then refreshes and shows the custom label, switches the range to CUSTOM and
        // highlights the custom button.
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
     * Places the title on row 0 and the custom-time label on row 1. That label stays empty until a
     * custom range is chosen or loaded.
     */
    private void addReportLabel(final String reportTitle) {
        final StyledLabel reportLabel = new StyledLabel(reportTitle);
        reportLabel.setForeground(Color.WHITE);
        headerPanel.add(reportLabel, "flowx,cell 0 0");
        reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));

        customTimeLabel.setForeground(Color.WHITE);
        customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        headerPanel.add(customTimeLabel, "cell 0 1");
    }

    /**
     * Loads the header background image from the classpath. If reading fails, it logs the error
     * and returns before headerPanel is assigned. The layout has one growing column and fixed
     * constraints for the first four rows.
     */
    private void setupLayout(final Class<?> clazz) {
        Image backgroundImage = null;
        try {
            backgroundImage =
                    ImageIO.read(clazz.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (final IOException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return;
        }
        headerPanel = new BackgroundPanel(backgroundImage);
        headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));
    }

    /**
     * Copies widget state into the given report's parameters unless loadFields is running. The
     * range, chart type and dates come from the report and its parameters. The class query type is
     * taken from the policy combo, or set to null when that combo does not exist. Direction, the
     * exclude flag and the device are written only when their controls exist.
     */
    protected void saveFields(final QosReport report) {
        if (disableAutoSave) {
            return;
        }

        report.getQosReportParams().setReportRange(getReport().getReportRange());

        if (this.getSelectedAnalysisType() != null) {
            report.getQosReportParams().setChartType(this.getSelectedAnalysisType());
        }
        report.setStartDate(report.getQosReportParams().getStartDate());
        report.setEndDate(report.getQosReportParams().getEndDate());

        report.getQosReportParams().setReportRange(getReport().getReportRange());

        if (this.getSelectedAnalysisType() != null) {
            report.getQosReportParams().setChartType(this.getSelectedAnalysisType());
        }
        report.setStartDate(report.getQosReportParams().getStartDate());
        report.setEndDate(report.getQosReportParams().getEndDate());

        if (policyCombo != null) {
            report.getQosReportParams().setClassQueryType(
                    QosClassQueryType.getQosClassQueryType(policyCombo.getSelectedItem().toString()));
        } else {
            report.getQosReportParams().setClassQueryType(null);
        }

        // The data type is read from the combo only for TOP_N_CLASS_DROP, or for TOP_N_CLASS with
        // a pre-policy query. A TOP_N_CLASS report on post-policy therefore stores BIT_RATE
        // whatever the combo shows. An unknown display name also falls back to BIT_RATE, with a
        // warning.
        QosClassDataType classDataType = QosClassDataType.BIT_RATE;
        if (report.getReportType() == QosReportType.TOP_N_CLASS_DROP
                || (report.getReportType() == QosReportType.TOP_N_CLASS
                && report.getQosReportParams().getClassQueryType() == QosClassQueryType.PRE_POLICY)) {
            try {
                classDataType = QosClassDataType.getEnumFromDisplayName(classDataTypeCombo
                        .getSelectedItem().toString());
            } catch (NoSuchElementException e) {
                classDataType = QosClassDataType.BIT_RATE;
                LOGGER.warn(String.format("Invalid QoS Class Data Type: %s. Using default \"%s\" setting.",
                        e.getMessage(), classDataType.getDisplayName()));
            }
        }
        report.getQosReportParams().setClassDataType(classDataType);

        if (directionCombo != null) {
            report.getQosReportParams().setDirection((InterfaceDirection) directionCombo.getSelectedItem());
        }

        if (defaultClassCheckBox != null) {
            report.getQosReportParams().setExcludeDefaultClass(defaultClassCheckBox.isSelected());
        }

        if (deviceCombo != null) {
            final Object selectedItem = deviceCombo.getSelectedItem();
            if (selectedItem != null) {
                // The sentinel stores the name "All Devices" with an empty serial; a real device
                // stores its system name and serial.
                if (selectedItem.toString().equals("All Devices")) {
                    report.getQosReportParams().setDeviceName("All Devices");
                    report.getQosReportParams().setDeviceSerial(new DeviceSerial(""));
                } else {
                    final HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) selectedItem;
                    report.getQosReportParams().setDeviceName(deviceInfo.getDeviceSystemName());
                    report.getQosReportParams().setDeviceSerial(deviceInfo.getDeviceSerial());
                }
            }
        }

        // The search text is written into qosReport's parameters, not those of the report
        // argument.
        if (flexSearchTextField != null) {
            final String searchString = flexSearchTextField.getText();
            qosReport.getQosReportParams().setFlexSearchString(searchString);
        }
    }

    /**
     * Records the current search text in the field's history and in the parameters.
     */
    public void updateFlexSearchParamsAndHistory() {
        flexSearchTextField.updateHistory();
        this.qosReportParams.setFlexSearchString(flexSearchTextField.getText());
    }

    /**
     * Returns the inverse of the "Exclude class-default" checkbox. Only the class report types
     * create that checkbox, so this needs TOP_N_CLASS or TOP_N_CLASS_DROP.
     */
    protected boolean isShowDefaultClass() {
        // negate
        return !defaultClassCheckBox.isSelected();
    }

    /**
     * Needs a TOP_N_CLASS report, the only type that creates the policy combo.
     */
    protected QosClassQueryType getClassQueryType() {
        return QosClassQueryType.getQosClassQueryType(policyCombo.getSelectedItem().toString());
    }

    /**
     * Returns the last value stored in the parameters, not the combo's current selection.
     */
    public QosClassDataType getClassDataType() {
        return qosReportParams.getClassDataType();
    }

    /**
     * Returns null when nothing is selected or the sentinel is selected.
     */
    public HistoricalDeviceInfo2 getSelectedDevice() {
        final Object selectedItem = deviceCombo.getSelectedItem();
        if (selectedItem == null || selectedItem.toString().equals("All Devices")) {
            return null;
        } else {
            return (HistoricalDeviceInfo2) selectedItem;
        }
    }

    /**
     * Needs a report type that created the direction combo: the class types or the interface
     * types.
     */
    protected InterfaceDirection getDirection() {
        return (InterfaceDirection) directionCombo.getSelectedItem();
    }


    /**
     * Pushes the stored parameters into the widgets while auto-save is off. The range must be one
     * of the QoS ranges, because indexOf returns -1 for any other value and get(-1) then throws.
     * For CUSTOM, the popup's dates and times and the label are filled in first.
     */
    private void loadFields() {
        if (qosReportParams == null) {
            final Exception e = new Exception("Cannot load fields: qosReportParams is null.");
            LOGGER.error(e.getMessage(), e);
            return;
        }

        disableAutoSave = true;
        final ReportRange reportRange = qosReportParams.getReportRange();
        final List<ReportRange> reportRanges = ReportRange.getQosReportRanges();
        final int timeButtonIndex = reportRanges.indexOf(reportRange);

        if (reportRange.equals(ReportRange.CUSTOM)) {
            popup.setStartDate(qosReportParams.getStartDate());
            popup.setStartTime(qosReportParams.getStartTime());
            popup.setEndDate(qosReportParams.getEndDate());
            popup.setEndTime(qosReportParams.getEndTime());
            setCustomTimeLabel();
        }

        highlightTimeButton(timeComponents.get(timeButtonIndex));


        // Selects the stored device when the history service knows its serial. If the combo
        // rejects it, for example because the device is not in the viewable list, the selection
        // stays as it was and equals fails. The first item is then chosen: for most types that is
        // the sentinel string, which gives an empty serial.
        final DeviceSerial serial = qosReportParams.getDeviceSerial();
        if (serial != null && services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(serial)) {
            final HistoricalDeviceInfo2 device = services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(serial);

            deviceCombo.setSelectedItem(device);

            Object selectedItem = deviceCombo.getSelectedItem();
            if (!device.equals(selectedItem)) {
                if (deviceCombo.getItemCount() > 0) {
                    deviceCombo.setSelectedIndex(0);
                    final Object firstItem = deviceCombo.getSelectedItem();
                    deviceSerial = firstItem instanceof HistoricalDeviceInfo2
                            ? ((HistoricalDeviceInfo2) firstItem).getDeviceSerial() : new DeviceSerial("");
                }
            } else {
                deviceSerial = serial;
            }
        }

        if (directionCombo != null && qosReportParams.getDirection() != null) {
            directionCombo.setSelectedItem(qosReportParams.getDirection());
        }

        if (policyCombo != null && qosReportParams.getClassQueryType() != null) {
            policyCombo.setSelectedItem(qosReportParams.getClassQueryType().getDisplayName());
        }

        // Assumes the parameters hold a non-null class data type whenever this combo exists.
        if (classDataTypeCombo != null) {
            classDataTypeCombo.setSelectedItem(qosReportParams.getClassDataType().getDisplayName());
        }

        if (defaultClassCheckBox != null) {
            defaultClassCheckBox.setSelected(qosReportParams.isExcludeDefaultClass());
        }

        // Non-canned reports select the last used device again. Canned reports always start with
        // the checkbox unchecked, which overrides the value restored just above.
        if (!getReport().isCannedReport()) { // when loading from db select last used device

            HistoricalDeviceInfo2 loadDevice = null;
            if (services.getHistoricalDeviceInfoService().hasHistoricalDeviceInfo(qosReportParams.getDeviceSerial())) {
                loadDevice =
                        services.getHistoricalDeviceInfoService().getHistoricalDeviceInfo(
                                qosReportParams.getDeviceSerial());
            }

            if (loadDevice != null) {
                deviceCombo.setSelectedItem(loadDevice);
            }
        } else { // when loading a canned report ensure defaultClassCheckBox is unchecked
            if (defaultClassCheckBox != null) {
                defaultClassCheckBox.setSelected(false);
            }
        }

        // Only a non-empty stored string replaces the field text; the stored string is assumed
        // non-null.
        if (flexSearchTextField != null) {
            final String flexSearchString = qosReportParams.getFlexSearchString();
            if (!flexSearchString.isEmpty()) {
                flexSearchTextField.setText(flexSearchString);
            }
        }
        disableAutoSave = false;
    }

    /**
     * Dims every other range button and highlights this one. It clears the custom label unless
     * this is the CUSTOM button. It then sets the report's range by looking up the button's text,
     * so the range always follows the highlighted button's display name.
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

    /**
     * Must be called after construction; it installs the action on the execute button that
     * buildHeaderPanel created.
     */
    public void setExecutionAction(final Action executionAction) {
        executeButtonAction = executionAction;
        getExecuteButton().setAction(executeButtonAction);
    }

    public JButton getExecuteButton() {
        return executeButton;
    }

    public ClientServices getServices() {
        return services;
    }

    /**
     * Returns an empty serial while "All Devices" is selected.
     */
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getSelectedAnalysisType() {
        if (this.getReport().getReportType() == QosReportType.NBAR) {
            return QosTopReportHeader.AGGREGATION;
        } else {
            return QosTopReportHeader.TIME_SERIES;
        }
    }

    /**
     * Non-canned reports get their construction-time parameters back. Removing the combos' action
     * listeners stops any further saveFields calls. Afterwards the device combo is null, so
     * getSearchString, setSearchString and getSelectedDevice must not be called.
     */
    public void close() {
        if (qosReport != null && !qosReport.isCannedReport()) {
            this.resetReport();
        }
        if (directionCombo != null) {
            for (ActionListener al : directionCombo.getActionListeners()) {
                directionCombo.removeActionListener(al);
            }
        }
        if (policyCombo != null) {
            for (ActionListener al : policyCombo.getActionListeners()) {
                policyCombo.removeActionListener(al);
            }
        }
        if (deviceCombo != null) {
            for (ActionListener al : deviceCombo.getActionListeners()) {
                deviceCombo.removeActionListener(al);
            }
        }
        if (this.flexSearchBar != null) {
            flexSearchBar.close();
        }
        popup = null;
        deviceCombo = null;
        policyCombo = null;
        directionCombo = null;
    }

    /**
     * Replaces the report's parameters with the copy taken in the constructor.
     */
    private void resetReport() {
        qosReport.setQosReportParams(this.originalReportParameters);
    }

    /**
     * Pairs a header component with the MigLayout constraint string used when buildHeaderPanel
     * adds it to the panel.
     */
    private class HeaderPair implements Pair<JComponent, String> {
        private String style;
        private JComponent component;

        public HeaderPair(final JComponent component, final String style) {
            this.component = component;
            this.style = style;
        }

        @Override
        public JComponent getFirst() {
            return component;
        }

        @Override
        public String getSecond() {
            return style;
        }
    }

    /**
     * Runs whatever action is installed on the execute button, exactly as a user click would.
     */
    @Override
    public void executeReport() {
        executeButton.doClick();
    }


    /**
     * The flex search applies only to "All Devices", so a selected single device yields an empty
     * string.
     */
    @Override
    public String getSearchString() {
        final Object selectedItem = deviceCombo.getSelectedItem();
        if (selectedItem != null && selectedItem.toString().equals("All Devices") && flexSearchTextField != null) {
            return flexSearchTextField.getText();
        } else {
            return "";
        }
    }

    /**
     * A null search string becomes empty. The text is always set, but the search runs only while
     * "All Devices" is selected.
     */
    @Override
    public void setSearchString(String flexSearchString) {
        if (flexSearchTextField != null) {
            if (flexSearchString == null) {
                flexSearchString = "";
            }
            flexSearchTextField.setText(flexSearchString);

            // the flex search is only run when all devices are selected

            final Object selectedItem = deviceCombo.getSelectedItem();
            if (selectedItem != null && selectedItem.toString().equals("All Devices")) {
                flexSearchTextField.updateAndExecute();
            }
        }
    }
}

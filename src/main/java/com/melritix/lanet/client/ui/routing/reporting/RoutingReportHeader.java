/*
 * Builds and drives the header panel of a routing report: the title, a custom-time label, preset
 * and custom time-range buttons, a device combo with a filter dialog, optional sort-by and
 * analysis-type combos, the execute button and the entry-count label. User actions go through
 * listeners that change the shared RoutingReportParams and the report's range, request an entry
 * count, and call saveFields to copy the selections into the report. Construction order matters.
 * Widgets are built first, then loadFields selects the button for the stored range with auto-save
 * off, and canned reports are saved at once. Entry counting runs only after the isLoading flag
 * clears. The execute button has no action until setExecutionAction is called, and close puts back
 * the params captured at construction for non-canned reports.
 */
package com.melritix.lanet.client.ui.routing.reporting;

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
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.routing.report.RoutingReport;
import com.melritix.lanet.commons.core.routing.report.RoutingReportParams;
import com.melritix.lanet.commons.core.routing.report.RoutingReportType;
import com.melritix.lanet.commons.remote.netflow.request.DeviceInfoRequestParameters;
import com.melritix.lanet.remote.netflow.request.device.NFDeviceHistoricalEntryCountRequest;

import freemarker.template.Configuration;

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
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Controller class for the routing report header.
 */
public class RoutingReportHeader implements RoutingReportHeaderInterface {

    private static final Logger LOGGER = LogManager.getLogger();

    // If the report contains aggregation/time series options, these are the
    // labels.
    protected static final String TIME_SERIES = "Time Series";
    protected static final String AGGREGATION = "Aggregation";

    /**
     * The hh pattern is a 12-hour clock, so the a marker (AM or PM) is what tells morning from
     * evening in the custom-time label.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");
    
    Configuration freeMarkerConfig;

    private final ClientServices services;
    /**
     * Captured once from the params at construction; later device selections change the params
     * through saveFields but never this field.
     */
    private final DeviceSerial deviceSerial;
    private final String reportLabel;
    private final Class<?> clazz;
    private final RoutingReportParams routingReportParams;
    private final RoutingReportHeaderConfig routingReportHeaderConfig;
    /**
     * Supplies the view id passed with each entry-count request.
     */
    private final RoutingBaseReportPanel parent;
    private final RoutingReport routingReport;
    /**
     * A separate RoutingReportParams built from the live params at construction; resetReport puts
     * it back on the report when a non-canned report is closed.
     */
    private RoutingReportParams originalReportParams;

    // UI widget vars
    private JPanel headerPanel;
    private JLabel entryCountLabel;
    private JComboBox deviceCombo;
    private final List<String> interfaceComboValues = new ArrayList<>();
    private JComboBox totalDataSortByCombo;
    private JComboBox analysisTypeCombo;
    /**
     * Filled by setCustomTimeLabel for custom ranges and blanked by highlightTimeButton whenever a
     * preset range button is selected.
     */
    private final JLabel customTimeLabel = new JLabel("");
    /**
     * Still null when buildHeaderPanel assigns it to the execute button, so the button does
     * nothing until setExecutionAction supplies a real action.
     */
    protected Action executeButtonAction;
    private JButton executeButton;
    /**
     * Filled by createTimeButtons in a fixed order: 0 last hour, 1 six hours, 2 day, 3 week, 4
     * custom. loadFields looks buttons up by these indices, so adding or reordering buttons must
     * keep the two in step.
     */
    private final List<JComponent> timeComponents = new ArrayList<>();
    /**
     * Created in createTimePopup during buildHeaderPanel, which loadFields and the custom button
     * rely on, and set to null by close.
     */
    private CustomTimePopup popup;

    private TotalDataSortBy selectedDataType;
    private ReportTypeDto baseFilterReportType;
    /**
     * True only while loadFields runs; saveFields returns at once while it is set, so filling the
     * form does not write back into the report.
     */
    private boolean disableAutoSave;
    /**
     * The button loadFields chose for the stored range; it stays null if the stored range matches
     * none of the five cases.
     */
    private JButton timeButton;
    private JButton openFilterDeviceDialogButton;

    /**
     * Set from outside through setEstNumEntries and only read by processLargeDataset against
     * NUM_ENTRIES_THRESHOLD.
     */
    private long estNumEntries;

    // If there are more entries than this, the user is asked to confirm
    // the analysis.
    private static final int NUM_ENTRIES_THRESHOLD = 5000000;

    /**
     * Millisecond spans computed in int arithmetic and widened to long; the largest, ONE_WEEK, is
     * 7 * 86,400,000 = 604,800,000, well inside the int range.
     */
    public static final long ONE_HOUR = 60 * 60 * 1000;
    public static final long SIX_HOURS = 6 * 60 * 60 * 1000;
    public static final long ONE_DAY = 24 * 60 * 60 * 1000;
    public static final long TWO_DAY = 2 * 24 * 60 * 60 * 1000;
    public static final long ONE_WEEK = 7 * 24 * 60 * 60 * 1000;
    public static final RoutingReportParams savedParams = new RoutingReportParams();
    private boolean isFlowDrillDown = false;
    /**
     * Starts true and is cleared at the end of the constructor, so executeEntryCountCommand does
     * nothing while the widgets are being built and loaded.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(true);

    /**
     * The netFlowReportType argument is not used, and routingReportHeaderConfig is not
     * null-checked even though buildHeaderPanel reads it at once.
     */
    public RoutingReportHeader(final RoutingBaseReportPanel parent, final ClientServices services,
            final RoutingReport routingReport, final ReportTypeDto netFlowReportType, final Class<?> clazz,
            final String reportLabel, final RoutingReportHeaderConfig routingReportHeaderConfig) {
        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(routingReport);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(reportLabel);
        this.parent = parent;
        isLoading.set(true);
        this.services = services;
        this.routingReport = routingReport;
        this.clazz = clazz;
        this.reportLabel = reportLabel;
        this.routingReportHeaderConfig = routingReportHeaderConfig;
        this.routingReportParams = routingReport.getRoutingReportParams();
        // Snapshot taken before any widget listener can change the live params, so close can
        // return the report to its state as opened.
        this.originalReportParams = new RoutingReportParams(routingReportParams);
        this.deviceSerial = this.routingReportParams.getDeviceSerial();

        // Order matters: loadFields needs the popup and the timeComponents list that
        // buildHeaderPanel creates, and the save for canned reports needs the device combo filled.
        this.buildHeaderPanel();
        this.loadFields();
        if (this.getReport().isCannedReport()) {
            this.saveFields(routingReport);
        }

        
        isLoading.set(false);
        // The first entry-count request of this header, made only after isLoading is cleared.
        executeEntryCountCommand();
    }

    /**
     * Widgets go into MigLayout cells: row 0 holds the title, row 1 the custom-time label, row 2
     * the time buttons, row 3 the device combo and its filter button, the sort-by combo, the
     * execute button and the entry-count label, and row 4 the optional analysis combo.
     */
    private void buildHeaderPanel() {
        this.setupLayout(ReportPanel.class);
        this.createDeviceComboBox();
        this.addReportLabel(reportLabel);
        this.createTimeButtons(routingReport);

        // Shared by the device and analysis combos so that any change in either is written into
        // the report through saveFields.
        final ActionListener actionListener = new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {

                RoutingReportHeader.this.saveFields(routingReport);
            } // actionPerformed
        };

        // Total Data type sort by combo box w/ save fields action listener
        this.createDataTypeComboBox();

        // Create execute button, etc. Set listeners
        this.executeButton = new JButton();
        this.executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        if (UiUtils.isWindowsXpLnFActive()) {
            this.executeButton.setOpaque(false);
        } // if
        // Sets the still-null action; setExecutionAction later replaces it with the real one.
        this.executeButton.setAction(this.executeButtonAction);
        headerPanel.add(this.executeButton, "cell 0 3");
        this.entryCountLabel = new JLabel();
        this.entryCountLabel.setFont(new Font("Verdana", Font.BOLD, 12));
        this.entryCountLabel.setForeground(Color.WHITE);
        headerPanel.add(this.entryCountLabel, "cell 0 3");

        // Populate the device combo, set listener
        this.initDeviceCombo();
        // Added only after initDeviceCombo has filled and selected the combo, so those first
        // addItem and selection events do not trigger saveFields.
        this.deviceCombo.addActionListener(actionListener);

        // Set up the analysis type combo
        this.analysisTypeCombo = new JComboBox();
        // The combo object always exists, but it is filled and shown only when the config asks for
        // aggregation types; otherwise getSelectedAnalysisType derives the type from the report
        // type.
        if (this.routingReportHeaderConfig.isIncludeAggregationTypes()) {
            this.analysisTypeCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            analysisTypeCombo.addItem(TIME_SERIES);
            analysisTypeCombo.addItem(AGGREGATION);
            analysisTypeCombo.addActionListener(actionListener);
            headerPanel.add(analysisTypeCombo, "cell 0 4");
        } // if

    } // buildHeaderPanel

    /**
     * Works out the time window for the current range and builds an entry-count request for the
     * selected device, or for all devices when getParams returns null.
     */
    private void executeEntryCountCommand() {

        if (isLoading.get()) {
            return;
        }

        // Calculate our start and end time from our time range.
        final RoutingReportParams routingReportParams = this.routingReportParams.copy();
        // Custom ranges keep the dates the user chose in the popup; every other range is measured
        // back from the current time.
        if (routingReportParams.getReportRange() != ReportRange.CUSTOM) {
            if (routingReportParams.getStartDate() == null) {
                routingReportParams.setStartDate(new Date());
            }
            if (routingReportParams.getEndDate() == null) {
                routingReportParams.setEndDate(new Date());
            }

            // Example: with the clock at 10:00, LAST_SIX_HOURS gives a start of 04:00 and an end
            // of 10:00. Ranges not listed below keep their stored or newly created start date and
            // only have the end moved to now.
            final long time = services.getTimeService().getCurrentTimeMillis();
            switch (routingReportParams.getReportRange()) {
            case LAST_HOUR:
                routingReportParams.getStartDate().setTime(time - ONE_HOUR);
                break;
            case LAST_SIX_HOURS:
                routingReportParams.getStartDate().setTime(time - SIX_HOURS);
                break;
            case LAST_DAY:
                routingReportParams.getStartDate().setTime(time - ONE_DAY);
                break;
            case LAST_WEEK:
                routingReportParams.getStartDate().setTime(time - ONE_WEEK);
                break;
            default:
            } // switch

            // For every non-custom range the end is moved to the current time, after the start has
            // been set.
            routingReportParams.getEndDate().setTime(time);
        } // if
        final Date startDate = routingReportParams.getStartDate();
        final Date endDate = routingReportParams.getEndDate();

        // Null when the "All Devices" entry at index 0 is selected.
        final DeviceInfoRequestParameters params = this.getParams();

        // Create the entry count request
        new NFDeviceHistoricalEntryCountRequest(this.getClass().getName(),
                NFCommands.HISTORICAL_ENTRY_COUNT_WITHIN_DAY, this.parent.getViewId(), params,
                startDate.getTime(), startDate.getTime(), endDate.getTime());
    } // executeEntryCountCommand

    /**
     * Returns whether analysis should go ahead. Counts up to NUM_ENTRIES_THRESHOLD pass silently.
     * For example, an estimate of exactly 5,000,000 passes, while 5,000,001 shows an OK/Cancel
     * confirmation.
     */
    public boolean processLargeDataset() {
        if (this.estNumEntries > NUM_ENTRIES_THRESHOLD) {
            String message = "Analyzing " + NFFormats.formatIntegerCommas(this.estNumEntries);
            message += " flows may take several minutes.\n" + "Do you wish to continue?";
            // If the header is not inside a JFrame the ancestor is null, and JOptionPane then uses
            // its default parent frame.
            final int response = JOptionPane.showConfirmDialog(
                    (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, headerPanel), message, "Analysis Confirmation",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            // Any answer other than OK, including closing the dialog, returns false and stops the
            // analysis.
            if (response == JOptionPane.OK_OPTION) {
                return true;
            } else {
                return false;
            }
        } // if
        return true;
    } // processLargeDataset

    /**
     * Create the JComboBox for device filtering
     */
    private void createDeviceComboBox() {
        // The renderer set here is replaced by initDeviceCombo once the devices are loaded.
        deviceCombo = new JComboBox();
        deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        deviceCombo.setRenderer(new DeviceInfoComboRenderer());

        // The 300-pixel preferred size is repeated as the MigLayout width, and growx 0 keeps the
        // combo from stretching across the row.
        deviceCombo.setPreferredSize(new Dimension(300, 20));
        String params = "cell 0 3,growx 0, w " + 300;
        headerPanel.add(deviceCombo, params);

        // Its action listener is attached in initDeviceCombo, which needs the services to open
        // FilterDeviceDialog.
        this.openFilterDeviceDialogButton = new JButton("...");
        this.openFilterDeviceDialogButton.setOpaque(false);
        headerPanel.add(this.openFilterDeviceDialogButton, "cell 0 3");
    } // createDeviceComboBox

    /**
     * Create the data type sort by combo.
     */
    private void createDataTypeComboBox() {
        // With no sort options in the config, the combo field stays null and
        // getSelectedTotalDataSortBy falls back to the config's default.
        if (this.routingReportHeaderConfig.getTotalDataSortBy() == null) {
            return;
        } // if
        this.totalDataSortByCombo = new JComboBox();
        this.totalDataSortByCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        for (final TotalDataSortBy totalDataSortBy : this.routingReportHeaderConfig.getTotalDataSortBy()) {
            this.totalDataSortByCombo.addItem(totalDataSortBy);
        } // for
        // BIT_RATE is chosen before the listener is attached, so this selection does not save. If
        // BIT_RATE is not among the configured items, a non-editable JComboBox keeps its current
        // selection.
        this.totalDataSortByCombo.setSelectedItem(TotalDataSortBy.BIT_RATE);
        // Every sort-by change is written into the report through saveFields.
        this.totalDataSortByCombo.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                RoutingReportHeader.this.saveFields(routingReport);
            } // actionPerformed
        });
        headerPanel.add(this.totalDataSortByCombo, "cell 0 3");
    } // createDataTypeComboBox

    /**
     * Sets the custom time label from the report params.
     */
    public void setCustomTimeLabel() {
        // Set the custom time label
        final String startDateString = DATE_FORMAT.format(routingReportParams.getStartDate());
        // Reads the live params, so the label shows whatever dates the popup listener or
        // loadFields last put there.
        final String endDateString = DATE_FORMAT.format(routingReportParams.getEndDate());

        final String startTimeString = TIME_FORMAT.format(routingReportParams.getStartDate());
        final String endTimeString = TIME_FORMAT.format(routingReportParams.getEndDate());

        // Produces text of the form "MM/dd/yy, hh:mm:ss AM to MM/dd/yy, hh:mm:ss PM" from the
        // start and end dates.
        String dateString = startDateString + ", " + startTimeString;
        dateString += " to " + endDateString + ", " + endTimeString;
        this.customTimeLabel.setText(dateString);

    } // setCustomTimeLabel

    /**
     * Manually set the popup's custom time according to the preselected time
     * button.
     */
    private void setCustomDatesWithValues(final long offset) {
        // Example: with offset SIX_HOURS and the clock at 10:00, the popup shows 04:00 to 10:00.
        // This only fills the popup and does not touch the report params.
        final long time = services.getTimeService().getCurrentTimeMillis();
        final Date startDate = new Date(time - offset);
        this.popup.setStartDate(startDate);
        final Date endDate = new Date(time);
        this.popup.setEndDate(endDate);
    } // setCustomDatesWithValues

    /**
     * Manually changes the date to equal the user's custom dates.
     */
    public void setCustomDatesWithValues() {
        // Puts the params' own dates into the popup, the reverse of what the popup's hide listener
        // does.
        this.popup.setStartDate(routingReportParams.getStartDate());
        this.popup.setEndDate(routingReportParams.getEndDate());
    } // setCustomDatesWithValues

    /**
     * Create the time range buttons and custom time selection popup.
     * 
     * @param report
     */
    private void createTimeButtons(final RoutingReport report) {

        // Create the preselected time range buttons. Save them in an instance
        // data member for later use.
        final JideButton oneHourButton = new JideButton(ReportRange.LAST_HOUR.getDisplayName());
        // flowx makes the cells in row 2 flow left to right, so the five buttons share one
        // horizontal line.
        headerPanel.add(oneHourButton, "flowx,cell 0 2");
        oneHourButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                highlightTimeButton(oneHourButton);

                // Set the params
                RoutingReportHeader.this.routingReportParams.setReportRange(ReportRange.LAST_HOUR);
                executeEntryCountCommand();
                RoutingReportHeader.this.saveFields(routingReport);
            } // actionPerformed
        });
        // The order of these add calls sets the indices loadFields depends on.
        this.timeComponents.add(oneHourButton);
        oneHourButton.setButtonStyle(3);
        oneHourButton.setButtonStyle(3);
        final JideButton sixHourButton = new JideButton(ReportRange.LAST_SIX_HOURS.getDisplayName());
        headerPanel.add(sixHourButton, "cell 0 2");
        sixHourButton.setButtonStyle(3);
        sixHourButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Of the preset buttons, only the six-hour one also prefills the popup with
                // matching dates.
                setCustomDatesWithValues(SIX_HOURS);

                highlightTimeButton(sixHourButton);

                // Set the params
                RoutingReportHeader.this.routingReportParams.setReportRange(ReportRange.LAST_SIX_HOURS);
                executeEntryCountCommand();
                RoutingReportHeader.this.saveFields(routingReport);
            } // actionPerformed
        });
        sixHourButton.setButtonStyle(3);
        this.timeComponents.add(sixHourButton);
        final JideButton oneDayButton = new JideButton(ReportRange.LAST_DAY.getDisplayName());
        headerPanel.add(oneDayButton, "cell 0 2");
        oneDayButton.setButtonStyle(3);
        oneDayButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                highlightTimeButton(oneDayButton);

                // Set the params
                RoutingReportHeader.this.routingReportParams.setReportRange(ReportRange.LAST_DAY);
                executeEntryCountCommand();
                RoutingReportHeader.this.saveFields(routingReport);
            } // actionPerformed
        });
        this.timeComponents.add(oneDayButton);

        final JideButton lastWeekButton = new JideButton(ReportRange.LAST_WEEK.getDisplayName());
        headerPanel.add(lastWeekButton, "cell 0 2");
        lastWeekButton.setButtonStyle(3);
        lastWeekButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                highlightTimeButton(lastWeekButton);

                // Set the params
                RoutingReportHeader.this.routingReportParams.setReportRange(ReportRange.LAST_WEEK);
                executeEntryCountCommand();
                RoutingReportHeader.this.saveFields(routingReport);
            } // actionPerformed
        });
        this.timeComponents.add(lastWeekButton);

        // Its text must equal the CUSTOM display name, because highlightTimeButton uses that text
        // both to keep the custom label and to map the button back to a ReportRange.
        final JideButton customButton = new JideButton(ReportRange.CUSTOM.getDisplayName());
        headerPanel.add(customButton, "cell 0 2");
        customButton.setForeground(Color.GRAY);
        customButton.setButtonStyle(3);
        // The popup must exist before loadFields runs, since a stored custom range fills it from
        // the params.
        this.createTimePopup(customButton);

        customButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(final ActionEvent e) {
                // Each click toggles the popup. The dates are applied by the popup's hide
                // listener, not by this click.
                if (popup.isShowing()) {
                    popup.hidePopup();
                } else {
                    popup.setOwner(customButton);
                    popup.packPopup();
                    popup.showPopup();
                } // else
                RoutingReportHeader.this.saveFields(routingReport);
            } // actionPerformed
        });
        this.timeComponents.add(customButton);

        // Starts with the last-hour button selected, which also sets the report's range to
        // LAST_HOUR; loadFields then re-selects the button for the stored range.
        this.highlightTimeButton(oneHourButton);

    } // createTimeButtons

    private void initDeviceCombo() {
        // Add all devices for the report
        final List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(services);

        // Index 0 is always this string entry, which saveFields and getParams read as "no device
        // filter"; the device entries follow from index 1.
        this.deviceCombo.addItem("All Devices");
        for (final HistoricalDeviceInfo2 info : devices) {
            this.deviceCombo.addItem(info);
        } // for
        // Swaps in the renderer for HistoricalDeviceInfo2 entries now that the items are in place.
        this.deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(),
                services.getClientPreferences()));
        this.openFilterDeviceDialogButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                final Window window = SwingUtilities
                        .getWindowAncestor(RoutingReportHeader.this.headerPanel);
                // The dialog gets the enclosing Frame as owner, or null when the header sits in
                // some other kind of window or in none.
                final Frame frame = (window != null && window instanceof Frame) ? (Frame) window : null;
                FilterDeviceDialog.showDialog(frame, true, deviceCombo,
                        RoutingReportHeader.this.services);
            }
        });
        this.deviceCombo.setVisible(true);

        // Select the histo device in the combo
        final DeviceSerial serial = this.routingReportParams.getDeviceSerial();

        // Select the correct entry in the combo
        HistoricalDeviceInfo2 historicalDeviceInfoToSelect = null;
        // Finds the first device whose serial equals the one stored in the params; a null stored
        // serial matches nothing.
        for (final HistoricalDeviceInfo2 historicalDeviceInfo : devices) {
            if (historicalDeviceInfo.getDeviceSerial().equals(serial)) {
                historicalDeviceInfoToSelect = historicalDeviceInfo;
                break;
            } // if
        } // for
        // Falls back to index 0 ("All Devices") when the stored device is missing or not viewable.
        if (historicalDeviceInfoToSelect != null) {
            this.deviceCombo.setSelectedItem(historicalDeviceInfoToSelect);
        } else {
            this.deviceCombo.setSelectedIndex(0);
        }
    }

    /**
     * Sets the time for the given date from the given default time.
     */
    private void setTime(final Date time, final long timeMillis, final Date date) {
        // Writes into date the calendar day of timeMillis combined with the hour, minute, second
        // and AM/PM taken from time. For example, day D at midnight and a time of 2:30:15 PM give
        // day D at 2:30:15 PM. Milliseconds come from timeMillis.
        Date tempDate = time;
        final Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
        final Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();
        tempCalendar1.setTimeInMillis(timeMillis);
        tempCalendar2.setTime(tempDate);

        // HOUR is the 12-hour field, so AM_PM must be copied as well, or a PM time could land in
        // the morning.
        tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
        tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
        tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
        tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

        // Changes the caller's Date in place, which is how the popup listener updates the params'
        // start and end dates.
        date.setTime(tempCalendar1.getTimeInMillis());
    } // setTime

    /**
     * Creates my popup reference and defines its behavior in terms of a called
     * menu listener.
     */
    private void createTimePopup(final JButton customTimeButton) {
        // The listener below is the only place custom popup dates reach the params.
        popup = new CustomTimePopup(services);
        popup.addPopupMenuListener(new PopupMenuListenerAdapter() {

            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {

                // Command setup
                RoutingReportHeader.this.setTime(popup.getStartTime(), popup.getStartDate().getTime(),
                        RoutingReportHeader.this.routingReportParams.getStartDate());
                // Like the start above, the end date object in the params is changed in place, not
                // replaced.
                RoutingReportHeader.this.setTime(popup.getEndTime(), popup.getEndDate().getTime(),
                        RoutingReportHeader.this.routingReportParams.getEndDate());

                // The label is refreshed from the dates just written, before the range is switched
                // to CUSTOM.
                setCustomTimeLabel();
                RoutingReportHeader.this.customTimeLabel.setVisible(true);

                // Set the params
                RoutingReportHeader.this.routingReportParams.setReportRange(ReportRange.CUSTOM);
                // Runs with the range already set to CUSTOM, so the count uses the popup's dates
                // unchanged.
                executeEntryCountCommand();
                // Highlighting the custom button also sets the report's range to CUSTOM and keeps
                // the new label text.
                highlightTimeButton(customTimeButton);

            } // popupMenuWillBecomeInvisible
        });
    } // createTimePopup

    /**
     * Add the title label to the panel, and the custom timerange label below
     * the title.
     * 
     * @param reportTitle
     */
    private void addReportLabel(final String reportTitle) {
        // flowx in row 0 lets more components share the title's row horizontally.
        final StyledLabel reportLabel = new StyledLabel(reportTitle);
        reportLabel.setForeground(Color.WHITE);
        headerPanel.add(reportLabel, "flowx,cell 0 0");
        reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));

        customTimeLabel.setForeground(Color.WHITE);
        customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        // Row 1 is reserved for the custom range text and is empty for preset ranges.
        headerPanel.add(customTimeLabel, "cell 0 1");
    } // addReportLabel

    /**
     * Sets up my layout.
     * 
     * @param clazz
     */
    private void setupLayout(final Class<?> clazz) {

        // First try to read the background image. If there was an exception,
        // we return now because nothing else is going to work.
        Image backgroundImage = null;
        // The image path is resolved through the class passed in, which buildHeaderPanel gives as
        // ReportPanel.class.
        try {
            backgroundImage = ImageIO.read(clazz.getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (final IOException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return;
        } // try/catch

        headerPanel = new BackgroundPanel(backgroundImage);
        // Only the first row has a fixed 46-pixel height that does not grow; the third row,
        // holding the time buttons, uses fill.
        headerPanel.setLayout(new MigLayout("", // Layout Constraints
                "[grow]", // Column constraints
                "[46.00,grow 0][][fill][]")); // Row constraints

    } // setupLayout

    /**
     * Copies the device selection, the report's range and the params' dates into the report. It is
     * skipped while loadFields runs.
     */
    protected void saveFields(final RoutingReport report) {
        if (this.disableAutoSave) {
            return;
        }
        if (deviceCombo.getSelectedItem() == null) {
            final HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) deviceCombo.getItemAt(0);
            report.getRoutingReportParams().setDeviceName(deviceInfo.getDeviceSystemName());
            report.getRoutingReportParams().setDeviceSerial(deviceInfo.getDeviceSerial());
        } else if (deviceCombo.getSelectedIndex() == 0) {
            final HistoricalDeviceInfo2 deviceInfo = null;
            report.getRoutingReportParams().setDeviceName(null);
            report.getRoutingReportParams().setDeviceSerial(null);
        } else {
            final HistoricalDeviceInfo2 deviceInfo = (HistoricalDeviceInfo2) deviceCombo.getSelectedItem();
            report.getRoutingReportParams().setDeviceName(deviceInfo.getDeviceSystemName());
            report.getRoutingReportParams().setDeviceSerial(deviceInfo.getDeviceSerial());
        }

        // The range comes from the report itself, which highlightTimeButton keeps in step with the
        // selected time button.
        report.getRoutingReportParams().setReportRange(this.getReport().getReportRange());
        // The dates are taken from the params, so a custom range saved here carries the popup's
        // dates.
        report.setStartDate(report.getRoutingReportParams().getStartDate());
        report.setEndDate(report.getRoutingReportParams().getEndDate());
    } // saveFields

    /**
     * Returns null for "All Devices"; otherwise the request parameters name the selected device's
     * serial and system name.
     */
    protected DeviceInfoRequestParameters getParams() {
        if (this.deviceCombo.getSelectedIndex() == 0) {
            return null;
        }
        final HistoricalDeviceInfo2 device = (HistoricalDeviceInfo2) deviceCombo.getSelectedItem();
        return new DeviceInfoRequestParameters(device.getDeviceSerial(), device.getDeviceSystemName());
    }

    // --------------------------------------------------------------------------------
    /**
     * This function loads the fields of the form with the data that has been
     * stored in the report params.
     */
    private void loadFields() {

        // Make sure we have data we can use
        if (this.routingReportParams == null) {
            final Exception e = new Exception("Cannot load fields: routingReportParams is null.");
            LOGGER.error(e.getMessage(), e);
            return;
        } // if

        // Disable the auto-save while we are loading.
        this.disableAutoSave = true;

        // Time Range correction and button selection
        if (routingReportParams.getReportRange().equals(ReportRange.CUSTOM)) {
            // A stored custom range reloads the popup's dates and times from the params, so
            // reopening it shows the saved window.
            this.popup.setStartDate(this.routingReportParams.getStartDate());
            this.popup.setStartTime(this.routingReportParams.getStartTime());
            this.popup.setEndDate(this.routingReportParams.getEndDate());
            this.popup.setEndTime(this.routingReportParams.getEndTime());
            // Index 4 is the custom button in the order set by createTimeButtons.
            this.timeButton = (JButton) this.timeComponents.get(4);
            setCustomTimeLabel();

        } else if (routingReportParams.getReportRange().equals(ReportRange.LAST_HOUR)) {
            this.timeButton = (JButton) this.timeComponents.get(0);

        } else if (routingReportParams.getReportRange().equals(ReportRange.LAST_SIX_HOURS)) {
            this.timeButton = (JButton) this.timeComponents.get(1);

        } else if (routingReportParams.getReportRange().equals(ReportRange.LAST_DAY)) {
            this.timeButton = (JButton) this.timeComponents.get(2);

        } else if (routingReportParams.getReportRange().equals(ReportRange.LAST_WEEK)) {
            this.timeButton = (JButton) this.timeComponents.get(3);

        }
        // Highlighting also writes the matching range back onto the report, so the report and the
        // buttons agree after loading.
        this.highlightTimeButton(timeButton);

        // Device Serial
        this.routingReportParams.getDeviceSerial();

        // Re-enable the auto-save now that we're done loading.
        this.disableAutoSave = false;
    } // loadFields

    // --------------------------------------------------------------------------------
    /**
     * This function highlights one time button with the selected font, and
     * resets the others.
     * 
     * @param button
     *            The said button to be highlighted.
     */
    private void highlightTimeButton(final JButton button) {
        // Every button except the chosen one is reset to the normal font in light gray; identity
        // is checked with equals on the component.
        for (final JComponent component : this.timeComponents) {
            if (!component.equals(button)) {
                component.setFont(ReportViewConstants.TIME_LABEL_FONT);
                component.setForeground(Color.LIGHT_GRAY);
            } // if
        } // for

        // The custom-time label is blanked for preset ranges; for the custom button it keeps
        // whatever setCustomTimeLabel wrote.
        final String buttonText = button.getText();
        if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
            this.customTimeLabel.setText("");
        } // if
        // The chosen button gets the selected font in white, which replaces the gray first given
        // to the custom button.
        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
        button.setForeground(Color.WHITE);

        // Update reportRange to reflect whichever button was selected.
        getReport().setReportRange(ReportRange.getRangeFromDisplayName(button.getText()));
    } // highlightTimeButton

    @Override
    public RoutingReport getReport() {
        return this.routingReport;
    } // getReport

    public void setExecutedTotalDataSortBy(final TotalDataSortBy selectedDataType) {
        this.selectedDataType = selectedDataType;
    } // setExecutedTotalDataSortBy

    public TotalDataSortBy getExecutedTotalDataSortBy() {
        return this.selectedDataType;
    } // getExecutedTotalDataSortBy

    public JComboBox getTotalDataTypeSortByCombo() {
        return this.totalDataSortByCombo;
    } // getTotalDataTypeSortByCombo

    /**
     * Returns the combo's selection when the sort-by combo exists, otherwise the config's default.
     */
    public TotalDataSortBy getSelectedTotalDataSortBy() {
        if (this.totalDataSortByCombo != null) {
            return (TotalDataSortBy) this.totalDataSortByCombo.getSelectedItem();
        } else {
            return this.routingReportHeaderConfig.getDefaultTotalDataSortBy();
        } // if/else
    } // getSelectedTotalDataSortBy

    public JComboBox getAnalysisTypeCombo() {
        return this.analysisTypeCombo;
    } // getAnalysisTypeCombo

    public JPanel getHeaderPanel() {
        return headerPanel;
    } // getHeaderPanel

    public JLabel getCustomTimeLabel() {
        return this.customTimeLabel;
    } // getCustomTimeLabel

    public List<String> getInterfaces() {
        return this.interfaceComboValues;
    }

    /**
     * Replaces the null action assigned while building, so the execute button and executeReport
     * start working from here on.
     */
    public void setExecutionAction(final Action executionAction) {
        this.executeButtonAction = executionAction;
        this.getExecuteButton().setAction(this.executeButtonAction);

    } // setExecutionAction

    public JButton getExecuteButton() {
        return this.executeButton;
    } // getExecuteButton

    public ClientServices getServices() {
        return this.services;
    } // getServices

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    } // getDeviceSerial

    /**
     * With the analysis combo present, the result is whichever label is selected in it.
     */
    public String getSelectedAnalysisType() {
        if (this.routingReportHeaderConfig.isIncludeAggregationTypes()) {
            return this.analysisTypeCombo.getSelectedItem().toString();
        } else {
            // Without the combo, ADJACENCY_CHANGES reports are treated as aggregations and every
            // other report type as a time series.
            if (getReport().getReportType() == RoutingReportType.ADJACENCY_CHANGES) {
                return AGGREGATION;
            } else {
                return TIME_SERIES;
            }
        }
    } // getSelectedAnalysisType

    public JComboBox getDeviceCombo() {
        return deviceCombo;
    }

    public JLabel getEntryCountLabel() {
        return entryCountLabel;
    }

    public JButton getTimeButton() {
        return this.timeButton;
    }

    /**
     * Expected to be set before processLargeDataset runs; until then it is zero and no
     * confirmation is shown.
     */
    public void setEstNumEntries(final long estNumEntries) {
        this.estNumEntries = estNumEntries;
    }

    public long getEstNumEntries() {
        return this.estNumEntries;
    }

    public boolean isFlowDrillDown() {
        return isFlowDrillDown;
    }

    /**
     * Stored only here; this class never reads it except through isFlowDrillDown.
     */
    public void setIsFlowDrillDownFlag(final boolean isFlowDrillDown) {
        this.isFlowDrillDown = isFlowDrillDown;
    }

    /**
     * Prepares for closing.
     */
    public void close() {
        // Only non-canned reports get back the params captured at construction; canned reports
        // keep what saveFields wrote.
        if (this.routingReport != null && !this.routingReport.isCannedReport()) {
            // Restore the original report params
            resetReport();
        }

        // After this the popup is gone, so methods that use it, such as setCustomDatesWithValues,
        // must not be called.
        this.popup = null;
    }

    /**
     * Restores the report params to the original ones saved at constructor
     * time.
     */
    private void resetReport() {
        // Hands the snapshot object itself to the report, replacing the params object the
        // listeners were changing.
        this.routingReport.setRoutingReportParams(this.originalReportParams);
    }

    /**
     * Executes the report by clicking the execute button.
     */
    @Override
    public void executeReport() {
        // doClick runs the Action installed by setExecutionAction, so executing from code follows
        // the same path as a user click.
        this.executeButton.doClick();
    }

    /**
     * Returns the live params object that the listeners change, not a copy.
     */
    public RoutingReportParams getReportParams() {
        return this.routingReportParams;
    }

} // RoutingReportHeader

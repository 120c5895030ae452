/*
 * Builds and runs the Swing header of a QoS site report. The header has a title, a row of
 * time-range buttons with a popup for custom start and end times, and a row with site, direction
 * and WAN-only controls plus an execute button. The constructor builds the panel, then loads the
 * widgets from the report's parameters with auto-save switched off. After that, widget events
 * write their state back into the report through saveFields. highlightTimeButton keeps the
 * report's range in step with the highlighted button, and close puts back the parameters captured
 * at construction for non-canned reports before dropping all references.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.ipsla.reporting.ReportPanel;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.netflow.TotalDataSortBy;
import com.melritix.lanet.commons.core.netflow.report.ReportTypeDto;
import com.melritix.lanet.commons.core.netflow.util.NFFormats;
import com.melritix.lanet.commons.core.qos.report.QosReport;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.tagging.EntityTag;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import freemarker.template.Configuration;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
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
 * Only the SITE report type is accepted; buildHeaderPanel throws for any other type, so the
 * per-type widgets exist once the constructor returns.
 */
public class QosSiteReportHeader implements QosReportHeaderInterface {
    private static final Logger LOGGER = LogManager.getLogger();

    protected static final String TIME_SERIES = "Time Series";

    protected static final String AGGREGATION = "Aggregation";
    /**
     * These shared patterns are used by setCustomTimeLabel: a month/day/two-digit-year date and a
     * 12-hour clock time with an AM/PM marker.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");
    Configuration freeMarkerConfig;
    private ClientServices services;
    private DeviceSerial deviceSerial;
    private String reportLabel;
    private QosReportParams qosReportParams;
    private QosReport qosReport;
    private NFCommandId commandId;
    private JPanel headerPanel;
    private JLabel entryCountLabel;
    private JComboBox directionCombo;
    private List<String> interfaceComboValues = new ArrayList<>();
    private JLabel customTimeLabel = new JLabel("");
    protected Action executeButtonAction;
    private JButton executeButton;
    private JCheckBox wanCheckBox;
    private List<JButton> timeComponents = new ArrayList<>();
    private CustomTimePopup popup;
    private TotalDataSortBy selectedDataType;
    /**
     * Set while loadFields pushes saved values into the widgets, so the listeners' calls to
     * saveFields return at once instead of writing partly loaded state back into the report.
     */
    private boolean disableAutoSave;
    /**
     * Estimated flow count, supplied from outside through setEstNumEntries; processLargeDataset
     * compares it with the threshold below.
     */
    private long estNumEntries;
    // Number of estimated entries above which the user is asked to confirm the analysis.
    private static final int NUM_ENTRIES_THRESHOLD = 5000000;
    public static final QosReportParams savedParams = new QosReportParams();
    private boolean isFlowDrillDown = false;
    /**
     * Starts true and is cleared at the end of the constructor; while it is true,
     * executeEntryCountCommand returns at once, so building and loading the widgets doesn't
     * trigger it.
     */
    private final AtomicBoolean isLoading = new AtomicBoolean(true);
    private CSPSdfConfigManager configManager;

    private JComboBox destinationComboBox;
    /**
     * Snapshot taken in the constructor and put back by resetReport when a non-canned report is
     * closed.
     */
    private QosReportParams originalReportParameters;

    public QosSiteReportHeader(ClientServices ccds, QosReport qosReport, ReportTypeDto netFlowReportType, Class<?> clazz,
            String reportLabel, QosReportHeaderConfig qosReportHeaderConfig) {

        ValidationUtils.checkNull(ccds);
        ValidationUtils.checkNull(qosReport);
        ValidationUtils.checkNull(clazz);
        ValidationUtils.checkNull(reportLabel);

        isLoading.set(true);

        this.services = ccds;
        this.qosReport = qosReport;
        this.reportLabel = reportLabel;

        this.configManager = ccds.getSdfConfigManager();

        // Keep a copy of the original parameters so they can be restored on close.
        this.qosReportParams = qosReport.getQosReportParams();
        this.originalReportParameters = new QosReportParams(qosReportParams);
        this.deviceSerial = qosReportParams.getDeviceSerial();

        // Order matters: buildHeaderPanel creates the time buttons, popup and combos that
        // loadFields then fills, and a canned report then has the loaded widget state written
        // straight back into its parameters.
        buildHeaderPanel();
        loadFields();
        if (getReport().isCannedReport()) {
            saveFields(qosReport);
        }

        isLoading.set(false);

        // Loading is over only from this point, so this is the first call that gets past the
        // isLoading guard.
        executeEntryCountCommand();
    }

    /**
     * setupLayout must run first because it creates headerPanel, which every later add uses; row 2
     * receives the time buttons and row 3 the site controls.
     */
    private void buildHeaderPanel() {
        setupLayout(ReportPanel.class);
        addReportLabel(reportLabel);

        createTimeButtons(qosReport);

        // One listener is shared by the WAN box and both combos, so any change to them is copied
        // into the report's parameters at once.
        ActionListener actionListener = new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                saveFields(qosReport);
            }

        };

        // Only SITE is handled; any other type throws IllegalArgumentException, which aborts the
        // constructor.
        switch (qosReport.getReportType()) {
        case SITE:
            this.destinationComboBox = new JComboBox();
            this.destinationComboBox.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            this.destinationComboBox.setMinimumSize(new Dimension(10, 20));
            this.destinationComboBox.setPreferredSize(new Dimension(200, 20));
            populateDestinationComboBox();
            this.headerPanel.add(this.destinationComboBox, "cell 0 3,width 150::");

            directionCombo = new JComboBox();
            directionCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            directionCombo.setMinimumSize(new Dimension(10, 20));
            directionCombo.setPreferredSize(new Dimension(200, 20));
            InterfaceDirectionComboRenderer renderer = new InterfaceDirectionComboRenderer();
            directionCombo.setRenderer(renderer);
            // Offers every InterfaceDirection constant in declaration order; the first one added
            // stays selected until loadFields applies a stored direction.
            for (InterfaceDirection direction : InterfaceDirection.values()) {
                directionCombo.addItem(direction);
            }
            headerPanel.add(directionCombo, "cell 0 3,width 150::");

            this.wanCheckBox = new JCheckBox();
            this.wanCheckBox.setText("WAN Only");
            this.wanCheckBox.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            this.wanCheckBox.setOpaque(false);
            this.wanCheckBox.setForeground(Color.WHITE);
            this.wanCheckBox.addActionListener(actionListener);
            headerPanel.add(this.wanCheckBox, "cell 0 3");

            executeButton = new JButton();
            executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
            if (UiUtils.isWindowsXpLnFActive()) {
                executeButton.setOpaque(false);
            }
            // executeButtonAction has not been assigned before this point, so the button's working
            // action comes from setExecutionAction.
            executeButton.setAction(executeButtonAction);
            headerPanel.add(executeButton, "cell 0 3");

            entryCountLabel = new JLabel();
            entryCountLabel.setFont(new Font("Verdana", Font.BOLD, 12));
            entryCountLabel.setForeground(Color.WHITE);
            headerPanel.add(entryCountLabel, "cell 0 3");

            // Listeners are attached only after the combos are filled, so filling them doesn't
            // call saveFields.
            directionCombo.addActionListener(actionListener);
            this.destinationComboBox.addActionListener(actionListener);
            break;

        default:
            throw new IllegalArgumentException("Unsupported type: " + qosReport.getReportType());
        }
    }

    /**
     * Fills the site combo with the names of all SITE entity tags, sorted by EntityTag's natural
     * order, then appends extra entries by the rules below. For tags B and A the items become A,
     * then B, then the unspecified-site name, unless a tag already has that name.
     */
    private void populateDestinationComboBox() {

        Set<EntityTag> labelTags = services.getUserDefinedEntityProperties().getAllTags(EntityTag.EntityTagType.SITE);

        List<String> siteNames = new ArrayList<String>();
        List<EntityTag> labels = new ArrayList<EntityTag>(labelTags);
        Collections.sort(labels);
        for (EntityTag label : labels) {
            String siteName = label.getName();
            this.destinationComboBox.addItem(siteName);
            siteNames.add(siteName);
        }

        this.destinationComboBox.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));

        // With no tags, a single placeholder entry is shown, and it is the selection that
        // saveFields then stores as the destination.
        if (this.destinationComboBox.getItemCount() <= 0) {
            this.destinationComboBox.addItem("No sites defined.");
        } else if (!siteNames.contains(SiteConstants.UNSPECIFIED_SITE.getSiteName())) {
            this.destinationComboBox.addItem(SiteConstants.UNSPECIFIED_SITE.getSiteName());
        }

    }

    /**
     * Returns at once while isLoading is set. Otherwise it works on a copy of the parameters; for
     * a preset range it moves the copy's window to end now and start one range duration earlier,
     * while a CUSTOM range keeps the dates chosen in the popup.
     */
    private void executeEntryCountCommand() {
        if (isLoading.get()) {
            return;
        }
        QosReportParams reportParams = qosReportParams.copy();
        ReportRange reportRange = reportParams.getReportRange();
        if (reportRange != ReportRange.CUSTOM) {
            // Missing dates are filled in first because the following steps change the existing
            // Date objects in place rather than assigning new ones.
            if (reportParams.getStartDate() == null) {
                reportParams.setStartDate(new Date());
            }
            if (reportParams.getEndDate() == null) {
                reportParams.setEndDate(new Date());
            }
            long time = Calendar.getInstance().getTimeInMillis();
            // For a range whose getDuration is 3,600,000 ms, the start lands one hour before the
            // current time and the end lands on it.
            reportParams.getStartDate().setTime(time - reportRange.getDuration());
            reportParams.getEndDate().setTime(time);
        }
    }

    /**
     * Asks the user to confirm the analysis when the estimated number of entries exceeds the threshold.
     *
     * @return true if the user chose to continue or no confirmation was needed.
     */
    public boolean processLargeDataset() {
        // The test is strict: exactly 5,000,000 entries needs no prompt, while 5,000,001 does; the
        // default of zero never prompts.
        if (estNumEntries > NUM_ENTRIES_THRESHOLD) {
            String message = "Analyzing " + NFFormats.formatIntegerCommas(estNumEntries);
            message += " flows may take several minutes.\n" + "Do you wish to continue?";

            // The dialog is parented on the JFrame that holds the header, if there is one; closing
            // it without a choice returns CLOSED_OPTION and so counts as cancel.
            int response = JOptionPane.showConfirmDialog(
                    (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, headerPanel), message, "Analysis Confirmation",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

            if (response == JOptionPane.OK_OPTION) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes both ends of the window into the label as the date, a comma and the time, then "to"
     * and the end in the same form; both dates must be non-null.
     */
    public void setCustomTimeLabel() {
        String startDateString = DATE_FORMAT.format(qosReportParams.getStartDate());
        String endDateString = DATE_FORMAT.format(qosReportParams.getEndDate());
        String startTimeString = TIME_FORMAT.format(qosReportParams.getStartDate());
        String endTimeString = TIME_FORMAT.format(qosReportParams.getEndDate());
        String dateString = startDateString + ", " + startTimeString;
        dateString += " to " + endDateString + ", " + endTimeString;

        customTimeLabel.setText(dateString);
    }

    /**
     * Loads the popup with a window that ends at the time service's current time and starts offset
     * milliseconds earlier.
     */
    private void setCustomDatesWithValues(long offset) {
        long time = services.getTimeService().getCurrentTimeMillis();
        Date startDate = new Date(time - offset);

        popup.setStartDate(startDate);

        Date endDate = new Date(time);
        popup.setEndDate(endDate);

    }

    /**
     * Copies the current start and end dates from the parameters into the popup, which is the
     * opposite direction to the popup's close listener.
     */
    public void setCustomDatesWithValues() {
        popup.setStartDate(qosReportParams.getStartDate());
        popup.setEndDate(qosReportParams.getEndDate());

    }

    /**
     * Adds one button per QoS range to row 2, in the order getQosReportRanges returns them;
     * loadFields relies on that order when it looks up a button by index. The first button is
     * highlighted until loadFields highlights the stored range.
     */
    private void createTimeButtons(QosReport report) {

        for (final ReportRange reportRange : ReportRange.getQosReportRanges()) {
            final JideButton button = createReportRangeButton(reportRange);
            this.headerPanel.add(button, "flowx,cell 0 2");
            this.timeComponents.add(button);
        }
        highlightTimeButton(timeComponents.get(0));
    }

    /**
     * The CUSTOM button only toggles the popup; its range, label and highlight are applied by the
     * popup's close listener. Any other button highlights itself, sets its range on the parameters
     * and refreshes the entry count. Both kinds end with saveFields.
     */
    private JideButton createReportRangeButton(final ReportRange reportRange) {
        final JideButton button = new JideButton(reportRange.getDisplayName());
        button.setButtonStyle(3);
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
                    // This runs on every click, including the one that opens the popup, before any
                    // custom dates have been chosen.
                    saveFields(qosReport);
                }

            });
        } else {
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    highlightTimeButton(button);
                    qosReportParams.setReportRange(reportRange);
                    executeEntryCountCommand();
                    saveFields(qosReport);
                }
            });
        }
        return button;
    }

    /**
     * Merges two dates: the day comes from timeMillis, the hour, minute, second and AM/PM come
     * from time, and the result is written into date in place. With a day from timeMillis and a
     * time of 2:30:15 PM, date ends up at 2:30:15 PM on that day; both Date arguments must be
     * non-null.
     */
    private void setTime(Date time, long timeMillis, Date date) {

        Date tempDate = time;
        // Set Time
        Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
        Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();
        tempCalendar1.setTimeInMillis(timeMillis);
        tempCalendar2.setTime(tempDate);
        // HOUR is the 12-hour field, so AM_PM must be copied too, or the result would keep the
        // AM/PM of timeMillis and a 2 PM time could become 2 AM.
        tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
        tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
        tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
        tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

        // Calendar time set in milliseconds
        date.setTime(tempCalendar1.getTimeInMillis());
    }

    /**
     * Creates the popup used by the CUSTOM button. Whenever it hides, its chosen dates and times
     * are merged into the parameters' existing start and end Date objects, the label is shown, the
     * range becomes CUSTOM and the CUSTOM button is highlighted.
     */
    private void createTimePopup(JButton customTimeButton) {
        popup = new CustomTimePopup(services);
        popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

                setTime(popup.getStartTime(), popup.getStartDate().getTime(), qosReportParams.getStartDate());

                setTime(popup.getEndTime(), popup.getEndDate().getTime(), qosReportParams.getEndDate());

                setCustomTimeLabel();
                customTimeLabel.setVisible(true);
                qosReportParams.setReportRange(ReportRange.CUSTOM);
                executeEntryCountCommand();
                // Runs after the label is filled; for the CUSTOM button, highlightTimeButton
                // leaves the label text alone and sets the report's range from the button text.
                highlightTimeButton(customTimeButton);
            }
        });
    }

    /**
     * The title goes in row 0 and the custom-time label in row 1; the label starts empty and is
     * filled only for a CUSTOM range.
     */
    private void addReportLabel(String reportTitle) {
        StyledLabel reportLabel = new StyledLabel(reportTitle);
        reportLabel.setForeground(Color.WHITE);
        this.headerPanel.add(reportLabel, "flowx,cell 0 0");
        reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));

        customTimeLabel.setForeground(Color.WHITE);
        customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        this.headerPanel.add(customTimeLabel, "cell 0 1");
    }

    /**
     * Loads the header background from the class path through clazz. The layout has one growing
     * column and four rows: the title at a fixed height of 46, then the time label, the time
     * buttons and the site controls.
     */
    private void setupLayout(Class<?> clazz) {
        Image img = null;
        try {
            img = ImageIO.read(clazz
                    .getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (IOException ioException) {
            LOGGER.error(ioException.getMessage(), ioException);
            return;
        }
        this.headerPanel = new BackgroundPanel(img);
        this.headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][]"));
    }

    /**
     * Copies the widgets' state into the given report's parameters unless disableAutoSave is set.
     * The range comes from the report itself, which highlightTimeButton keeps in step with the
     * selected button, and the report's own start and end dates are set from the parameters.
     */
    protected void saveFields(QosReport report) {
        if (this.disableAutoSave) {
            return;
        }
        report.getQosReportParams().setReportRange(getReport().getReportRange());
        report.setStartDate(report.getQosReportParams().getStartDate());
        report.setEndDate(report.getQosReportParams().getEndDate());
        // populateDestinationComboBox always adds at least one item, and the first item added
        // becomes selected, so getSelectedItem has a value here.
        report.getQosReportParams().setDestination(this.destinationComboBox.getSelectedItem().toString());
        // A null direction leaves the previously stored direction in place.
        if (directionCombo != null && getDirection() != null) {
            report.getQosReportParams().setDirection(getDirection());
        }
        if (wanCheckBox != null) {
            // The WAN Only box maps to excluding the default class.
            report.getQosReportParams().setExcludeDefaultClass(isWan());
        }
    }

    protected InterfaceDirection getDirection() {
        return (InterfaceDirection) directionCombo.getSelectedItem();
    }

    /**
     * Pushes the stored parameters into the widgets with auto-save off, so the listeners fired by
     * the setters don't write back. The stored range must be one of getQosReportRanges; otherwise
     * the index lookup gives -1 and the get call throws.
     */
    private void loadFields() {
        if (qosReportParams == null) {
            Exception e = new Exception("Cannot load fields: qosReportParams is null.");
            LOGGER.error(e.getMessage(), e);
            return;
        }
        this.disableAutoSave = true;
        ReportRange reportRange = qosReportParams.getReportRange();
        List<ReportRange> reportRanges = ReportRange.getQosReportRanges();
        int timeButtonIndex = reportRanges.indexOf(reportRange);
        // For CUSTOM, the popup and the label are filled from the stored dates so that reopening
        // the popup shows the saved window.
        if (reportRange.equals(ReportRange.CUSTOM)) {

            popup.setStartDate(qosReportParams.getStartDate());
            popup.setStartTime(qosReportParams.getStartTime());
            popup.setEndDate(qosReportParams.getEndDate());
            popup.setEndTime(qosReportParams.getEndTime());
            setCustomTimeLabel();
        }
        highlightTimeButton(timeComponents.get(timeButtonIndex));

        if (directionCombo != null && qosReportParams.getDirection() != null) {
            // setSelectedItem on these non-editable combos keeps the current selection when the
            // stored value is not among the items.
            directionCombo.setSelectedItem(qosReportParams.getDirection());
        }

        if (destinationComboBox != null && qosReportParams.getDestination() != null) {
            destinationComboBox.setSelectedItem(qosReportParams.getDestination());
        }

        if (wanCheckBox != null) {
            wanCheckBox.setSelected(qosReportParams.isExcludeDefaultClass());
        }

        this.disableAutoSave = false;
    }

    /**
     * Dims every other time button, then bolds and whitens this one and sets the report's range
     * from its display name, so the range round-trips through getRangeFromDisplayName. Any button
     * other than CUSTOM also clears the custom-time label.
     */
    private void highlightTimeButton(JButton button) {
        for (JComponent component : this.timeComponents) {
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

    public void setExecutedTotalDataSortBy(TotalDataSortBy selectedDataType) {

        this.selectedDataType = selectedDataType;

    }

    public TotalDataSortBy getExecutedTotalDataSortBy() {
        return this.selectedDataType;
    }

    public NFCommandId getCommandId() {
        return commandId;
    }

    public JPanel getHeaderPanel() {
        return headerPanel;
    }

    public JLabel getCustomTimeLabel() {
        return customTimeLabel;
    }

    public List<String> getInterfaces() {
        return interfaceComboValues;
    }

    /**
     * Must be called after construction, because executeButton is created in buildHeaderPanel; it
     * replaces whatever action was set at that time.
     */
    public void setExecutionAction(Action executionAction) {
        this.executeButtonAction = executionAction;
        executeButton.setAction(executeButtonAction);
    }

    public ClientServices getServices() {
        return services;
    }

    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public JLabel getEntryCountLabel() {
        return entryCountLabel;
    }

    public void setEstNumEntries(long estNumEntries) {
        this.estNumEntries = estNumEntries;
    }

    public long getEstNumEntries() {
        return this.estNumEntries;
    }

    public boolean isFlowDrillDown() {
        return isFlowDrillDown;
    }

    public void setIsFlowDrillDownFlag(boolean isFlowDrillDown) {
        this.isFlowDrillDown = isFlowDrillDown;
    }

    /**
     * Releases the header's references; after this, methods that read these fields can't be used
     * because the fields are null.
     */
    public void close() {
        if (qosReport != null && !qosReport.isCannedReport()) {
            // restore the original parameters, if the current report is not a canned report.
            resetReport();
        }
        this.commandId = null;
        this.configManager = null;
        this.customTimeLabel = null;
        this.destinationComboBox = null;
        this.deviceSerial = null;
        this.directionCombo = null;
        this.entryCountLabel = null;
        this.executeButton = null;
        this.freeMarkerConfig = null;
        this.headerPanel = null;
        this.interfaceComboValues = null;
        this.qosReport = null;
        this.qosReportParams = null;
        this.reportLabel = null;
        this.selectedDataType = null;
        this.services = null;
        this.timeComponents = null;
        this.popup = null;
    }

    private void resetReport() {
        // Puts back the parameters snapshot taken in the constructor as the report's parameters.
        qosReport.setQosReportParams(originalReportParameters);
    }

    public String getSelectedDestination() {
        // Every item added to this combo is a String, so the cast holds.
        return (String) this.destinationComboBox.getSelectedItem();
    }

    public boolean isWan() {
        // wanCheckBox is created for the SITE type, which is the only type the constructor
        // accepts.
        return this.wanCheckBox.isSelected();
    }

    @Override
    public void executeReport() {
        // doClick fires the button's action as if it had been clicked, so the action set through
        // setExecutionAction runs on the calling thread.
        this.executeButton.doClick();
    }

}

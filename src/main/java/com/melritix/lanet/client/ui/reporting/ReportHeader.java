/*
 * Shared base for the header strip of report views: a background-image panel laid out with
 * MigLayout. It holds the report title, a time-range label, quick time-range links, device and
 * direction combo boxes and an execute button. setupLayout must run first, because every other
 * builder adds into headerPanel. Subclasses supply the popup, the link highlighting and the
 * parameter handling through the abstract methods. setTimeRange fills the start and end fields
 * from a report's range and copies them back into the report, and the label methods format those
 * fields as text.
 */
package com.melritix.lanet.client.ui.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dialogs.FilterDeviceDialog;
import com.melritix.lanet.client.ui.ipsla.reporting.DeviceInfoComboRenderer;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportParams;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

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

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ReportHeader {

    /**
     * hh is a 12-hour clock, so the a field supplies the AM/PM marker that tells morning from
     * afternoon.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");
    private static final Logger LOGGER = LogManager.getLogger();

    protected ClientServices services;
    /**
     * Durations in milliseconds: one hour is 60*60*1000 = 3600000, six hours 6*3600000 = 21600000,
     * one day 24*3600000 = 86400000, and one week 7*86400000 = 604800000.
     */
    public static final long ONE_HOUR = 3600000;
    public static final long SIX_HOURS = 21600000;
    public static final long ONE_DAY = 86400000;
    public static final long ONE_WEEK = 604800000;

    /**
     * createTimeButtons fills this list in creation order: one hour, six hours, one day, custom.
     */
    protected final List<JComponent> timeComponents = new ArrayList<JComponent>();
    /**
     * createTimePopup is expected to assign this. The custom link's handler and
     * setCustomDatesWithValues use it without a null check.
     */
    protected CustomTimePopup popup;
    protected final JLabel customTimeLabel = new JLabel("");

    protected final JComboBox deviceCombo = new JComboBox();
    protected final JButton openFilterDeviceDialogButton = new JButton("...");;
    protected final JComboBox directionCombo = new JComboBox();
    protected final JButton executeButton = new JButton("Execute Report");

    protected DeviceSerial selectedDeviceSerial;
    protected String selectedDirection;

    /**
     * Both fields start at construction time and stay equal until setTimeRange or a subclass
     * changes them. The label methods format whatever they hold.
     */
    protected Date startDate = new Date();
    protected Date endDate = new Date();

    protected JPanel headerPanel;

    /**
     * Detaches and returns only the first registered listener, or null if there is none. Any other
     * listeners stay attached, so the caller can change items and then re-add the returned one.
     */
    protected static ActionListener removeActionListener(final JComboBox comboBox) {
        ActionListener listener = null;
        if (comboBox.getActionListeners().length > 0) {
            listener = comboBox.getActionListeners()[0];
            comboBox.removeActionListener(listener);
        }
        return listener;
    }

    protected void setupLayout() {
        Image backgroundImage = null;
        try {
            backgroundImage = ImageIO
                    .read(getClass().getResource("/com/melritix/lanet/reporting/model/resources/images/apn_header.png"));
        } catch (IOException e1) {
            LOGGER.error(e1.getMessage(), e1);
            return;
        }

        headerPanel = new BackgroundPanel(backgroundImage);
        // One growing column, with rows for: the title (46 px, not growing), the time label, the
        // time links (fill), and the controls in cell 0 3. The fifth row is not used by this
        // class.
        headerPanel.setLayout(new MigLayout("", "[grow]", "[46.00,grow 0][][fill][][]"));
    }

    protected void createDeviceComboBox(final ActionListener listener) {
        deviceCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // populateDeviceComboBox later installs a HistoricalDeviceInfo2ComboBoxRenderer, which
        // takes this renderer's place.
        deviceCombo.setRenderer(new DeviceInfoComboRenderer());

        populateDeviceComboBox(listener);
        deviceCombo.setPreferredSize(new Dimension(300, 20));
        // A fixed width of 300 and growx 0 stop the combo stretching across row 3. The filter
        // button, direction combo and execute button follow it in the same cell.
        final String params = "cell 0 3,growx 0, w 300";
        headerPanel.add(deviceCombo, params);

        openFilterDeviceDialogButton.setOpaque(false);
        headerPanel.add(openFilterDeviceDialogButton, "cell 0 3");
    }

    protected void populateDeviceComboBox(ActionListener listener) {
        // Items are added before the listener is attached, so filling the list triggers nothing
        // from it. The combo is not cleared here, so a second call appends the devices and
        // listeners again.
        final List<HistoricalDeviceInfo2> devices = UserDeviceUtils.getViewableHistoricalDevices(services);

        for (final HistoricalDeviceInfo2 info : devices) {
            deviceCombo.addItem(info);
        }
        deviceCombo.addActionListener(listener);
        deviceCombo.setRenderer(new HistoricalDeviceInfo2ComboBoxRenderer(services.getHistoricalDeviceInfoService(),
                services.getClientPreferences()));

        openFilterDeviceDialogButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The dialog's owner is the header's window if that window is a Frame; otherwise
                // null is passed.
                final Window window = SwingUtilities.getWindowAncestor(headerPanel);
                final Frame frame = ((window != null) && (window instanceof Frame)) ? (Frame) window : null;
                FilterDeviceDialog.showDialog(frame, true, deviceCombo, services);
            }
        });

        openFilterDeviceDialogButton.setVisible(true);
    }

    protected void createDirectionComboBox(final ActionListener listener) {
        directionCombo.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // Index 0 is Inbound and index 1 is Outbound. The first addItem selects Inbound before the
        // listener is attached, so it does not fire.
        directionCombo.addItem("Inbound");
        directionCombo.addItem("Outbound");
        directionCombo.addActionListener(listener);
        headerPanel.add(directionCombo, "cell 0 3");
    }

    protected void addExecuteReportButton(final ActionListener listener) {
        executeButton.setFont(ReportViewConstants.DEFAULT_REPORT_FONT);
        // Under the Windows XP look and feel the button stops painting its own background, leaving
        // the header image visible around it.
        if (UiUtils.isWindowsXpLnFActive()) {
            executeButton.setOpaque(false);
        }
        executeButton.addActionListener(listener);
        headerPanel.add(executeButton, "cell 0 3");
    }

    protected void addReportLabels(final String title) {
        final StyledLabel reportLabel = new StyledLabel(title);
        reportLabel.setForeground(Color.WHITE);
        // With flowx, any later component added to cell 0 0 lines up horizontally after the title.
        headerPanel.add(reportLabel, "flowx,cell 0 0");
        reportLabel.setFont(new Font("Verdana", Font.BOLD, 26));

        customTimeLabel.setForeground(Color.WHITE);
        customTimeLabel.setFont(ReportViewConstants.TIME_LABEL_FONT);
        headerPanel.add(customTimeLabel, "cell 0 1");
    }

    protected void setTimeRange(final CustomReport report) {
        // Rolling ranges end at the time service's current date and start one fixed duration
        // earlier. For LAST_SIX_HOURS, an end of T gives a start of T - 21600000 ms. CUSTOM keeps
        // the dates already in the fields, and any other value throws before the report is
        // touched.
        switch (report.getReportRange()) {
        case LAST_HOUR:
            endDate = services.getTimeService().getCurrentDate();
            startDate = new Date(endDate.getTime() - ONE_HOUR);
            break;
        case LAST_SIX_HOURS:
            endDate = services.getTimeService().getCurrentDate();
            startDate = new Date(endDate.getTime() - SIX_HOURS);
            break;
        case LAST_DAY:
            endDate = services.getTimeService().getCurrentDate();
            startDate = new Date(endDate.getTime() - ONE_DAY);
            break;
        case CUSTOM:
            break;
        default:
            final String msg = "Unsupported report range: " + report.getReportRange();
            throw new IllegalArgumentException(msg);
        }

        // The report is always written back, so for CUSTOM it receives the header's current
        // fields, not the dates it held before.
        report.setStartDate(startDate);
        report.setEndDate(endDate);
    }

    /**
     * Combines the calendar day of timeMillis with the clock time of time, writing into date in
     * place instead of returning a value. For example, timeMillis at 00:00:00.000 on some day and
     * time at 2:15:30 PM leave date at 2:15:30.000 PM that day. Milliseconds come from timeMillis.
     */
    protected void setTime(final Date time, final long timeMillis, final Date date) {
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

    protected void createTimeButtons() {

        // Each quick-range link writes now-minus-duration and now into the popup, then asks the
        // subclass to highlight it. The startDate and endDate fields are not changed here.
        final JideButton oneHourButton = new JideButton(ReportRange.LAST_HOUR.getDisplayName());
        headerPanel.add(oneHourButton, "flowx,cell 0 2");
        oneHourButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCustomDatesWithValues(ONE_HOUR);
                highlightTimeButton(oneHourButton, true);
            }
        });
        timeComponents.add(oneHourButton);
        oneHourButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        oneHourButton.setButtonStyle(JideButton.HYPERLINK_STYLE);

        final JideButton sixHourButton = new JideButton(ReportRange.LAST_SIX_HOURS.getDisplayName());
        headerPanel.add(sixHourButton, "cell 0 2");
        sixHourButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        sixHourButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCustomDatesWithValues(SIX_HOURS);
                highlightTimeButton(sixHourButton, true);
            }
        });
        sixHourButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        timeComponents.add(sixHourButton);

        final JideButton oneDayButton = new JideButton(ReportRange.LAST_DAY.getDisplayName());
        headerPanel.add(oneDayButton, "cell 0 2");
        oneDayButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        oneDayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setCustomDatesWithValues(ONE_DAY);
                highlightTimeButton(oneDayButton, true);
            }
        });
        timeComponents.add(oneDayButton);

        // createTimePopup runs before the listener is attached, so popup exists by the time a
        // click can arrive.
        final JideButton customButton = new JideButton(ReportRange.CUSTOM.getDisplayName());
        headerPanel.add(customButton, "cell 0 2");
        customButton.setForeground(Color.GRAY);
        customButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
        createTimePopup(customButton);

        customButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A click while the popup shows hides it; otherwise the popup is anchored to this
                // button, sized and shown.
                if (popup.isShowing()) {
                    popup.hidePopup();
                } else {
                    popup.setOwner(customButton);
                    popup.packPopup();
                    popup.showPopup();
                }
            }
        });
        timeComponents.add(customButton);
    }

    protected void setCustomDatesWithValues(long offset) {
        // The clock is read once, so both ends share one instant. With ONE_DAY, the popup gets now
        // - 86400000 ms to now.
        final long time = services.getTimeService().getCurrentTimeMillis();

        // These locals shadow the fields of the same name, which keep their values.
        final Date startDate = new Date(time - offset);
        popup.setStartDate(startDate);

        final Date endDate = new Date(time);
        popup.setEndDate(endDate);
    }

    protected abstract void buildHeader(ReportParams params);

    protected abstract void setComponents(ReportParams params);

    /**
     * Implementations must assign popup, which the custom link and the quick links depend on.
     */
    protected abstract void createTimePopup(JButton customButton);

    protected abstract void highlightTimeButton(JButton button, boolean highlight);

    public JLabel getCustomTimeLabel() {
        return customTimeLabel;
    }

    /**
     * Produces text of the form "MM/dd/yy, hh:mm:ss a to MM/dd/yy, hh:mm:ss a" from the two shared
     * formats.
     */
    public static String getTimeRange(final Date startDate, final Date endDate) {
        ValidationUtils.checkNull(startDate);
        ValidationUtils.checkNull(endDate);

        final String startDateString = DATE_FORMAT.format(startDate);
        final String startTimeString = TIME_FORMAT.format(startDate);
        final String endDateString = DATE_FORMAT.format(endDate);
        final String endTimeString = TIME_FORMAT.format(endDate);

        String dateString = startDateString + ", " + startTimeString;
        dateString += " to " + endDateString + ", " + endTimeString;

        return dateString;
    }

    public JPanel getHeader() {
        return headerPanel;
    }

    public void setCustomTimeLabel() {
        String dateString = getTimeRange(startDate, endDate);
        customTimeLabel.setText(dateString);
    }

    /**
     * Shows a range given as epoch milliseconds without touching startDate or endDate, so
     * getTimeRange() may then differ from the label.
     */
    public void setCustomTimeLabel(long start, long end) {
        String dateString = getTimeRange(new Date(start), new Date(end));
        customTimeLabel.setText(dateString);
    }

    public String getTimeRange() {
        return getTimeRange(startDate, endDate);
    }

}

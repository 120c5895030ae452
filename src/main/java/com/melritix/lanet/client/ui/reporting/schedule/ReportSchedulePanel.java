/*
 * Swing panel that edits the hourly, daily, weekly and monthly report schedule, seeded from a
 * ReportSchedule. The constructor fills each section's widgets from the schedule and then stacks
 * the sections vertically as fixed-size rows, with an error label at the bottom. The hourly
 * section is text only and has no control. The owning dialog reads values through the
 * package-private getters and attaches its own listeners through the two add methods. It must call
 * validateFields before areFieldsValid, because areFieldsValid only returns the result of the last
 * validation.
 */
package com.melritix.lanet.client.ui.reporting.schedule;

import com.jidesoft.spinner.DateSpinner;
import com.jidesoft.swing.JideBoxLayout;
import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.report.DateTimeUtils;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.report.WeeklyReportType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class ReportSchedulePanel extends JPanel {

    /**
     * Each time spinner shows a 12-hour clock with an AM/PM marker; the value held is a full Date,
     * of which only the time is shown.
     */
    private final DateSpinner dailyStartTime = new DateSpinner("hh:mm aa");
    private final DateSpinner dailyEndTime = new DateSpinner("hh:mm aa");
    private final DateSpinner dailyScheduledTime = new DateSpinner("hh:mm aa");

    private final JLabel weeklyScheduledDayLabel = new JLabel();
    private final JComboBox<WeeklyReportType> weeklyReportTypeCombo = new JComboBox<>();
    private final DateSpinner weeklyScheduledTime = new DateSpinner("hh:mm aa");

    private final JLabel monthlyScheduledDayLabel = new JLabel();
    private final DateSpinner monthlyScheduledTime = new DateSpinner("hh:mm aa");

    /**
     * The single space keeps the label's height when there is no error; validateFields resets it
     * to a space on success.
     */
    private final JLabel errorLabel = new JLabel(" ");
    /**
     * Starts true, so areFieldsValid reports valid until validateFields first runs.
     */
    private boolean validFields = true;

    ReportSchedulePanel(ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        errorLabel.setForeground(Color.RED);
        JPanel hourlyTimeRangePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        hourlyTimeRangePanel.add(new JLabel("Hourly reports will be created on the hour for the previous hour."));

        JPanel hourlyPanel = new JPanel();
        hourlyPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));

        hourlyPanel.setLayout(new JideBoxLayout(hourlyPanel, JideBoxLayout.Y_AXIS, 5));
        hourlyPanel.add(hourlyTimeRangePanel, JideBoxLayout.FIX);

        initializeDailyPanel(reportSchedule);
        JPanel dailyTimeRangePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        dailyTimeRangePanel.add(new JLabel("Daily report will be created from  "));
        dailyTimeRangePanel.add(dailyStartTime);
        dailyTimeRangePanel.add(new JLabel("  to  "));
        dailyTimeRangePanel.add(dailyEndTime);
        dailyTimeRangePanel.add(new JLabel("  hh:mm - hh:mm"));

        JPanel dailyScheduledPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // The filler panel indents each second row by 40 pixels so it sits under the text of the
        // row above.
        dailyScheduledPanel.add(createEmptyPanel());
        dailyScheduledPanel.add(new JLabel("Report will execute the next day at  "));
        dailyScheduledPanel.add(dailyScheduledTime);

        JPanel dailyPanel = new JPanel();
        dailyPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        dailyPanel.setLayout(new JideBoxLayout(dailyPanel, JideBoxLayout.Y_AXIS, 5));
        dailyPanel.add(dailyTimeRangePanel, JideBoxLayout.FIX);
        dailyPanel.add(dailyScheduledPanel, JideBoxLayout.FIX);

        initializeWeeklyPanel(reportSchedule);
        JPanel weeklyDayRangePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        weeklyDayRangePanel.add(new JLabel("Weekly report will be created from  "));
        weeklyDayRangePanel.add(weeklyReportTypeCombo);

        JPanel weeklyScheduledPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        weeklyScheduledPanel.add(createEmptyPanel());
        weeklyScheduledPanel.add(weeklyScheduledDayLabel);
        weeklyScheduledPanel.add(weeklyScheduledTime);

        JPanel weeklyPanel = new JPanel();
        weeklyPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        weeklyPanel.setLayout(new JideBoxLayout(weeklyPanel, JideBoxLayout.Y_AXIS, 5));
        weeklyPanel.add(weeklyDayRangePanel, JideBoxLayout.FIX);
        weeklyPanel.add(weeklyScheduledPanel, JideBoxLayout.FIX);

        initializeMonthlyPanel(reportSchedule);
        JPanel monthlyRangePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        monthlyRangePanel.add(new JLabel("Monthly report will be created from 1st to last day of the month"));

        JPanel monthlyScheduledPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        monthlyScheduledPanel.add(createEmptyPanel());
        monthlyScheduledPanel.add(monthlyScheduledDayLabel);
        monthlyScheduledPanel.add(monthlyScheduledTime);

        JPanel monthlyPanel = new JPanel();
        monthlyPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
        monthlyPanel.setLayout(new JideBoxLayout(monthlyPanel, JideBoxLayout.Y_AXIS, 5));
        monthlyPanel.add(monthlyRangePanel, JideBoxLayout.FIX);
        monthlyPanel.add(monthlyScheduledPanel, JideBoxLayout.FIX);

        // One column with zero top and bottom gaps, so the error row adds little height to the
        // panel.
        JPanel errorPanel = new JPanel(new MigLayout("", "[]", "0[]0"));
        errorPanel.add(errorLabel, "cell 0 0, grow");

        setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS));
        add(hourlyPanel, JideBoxLayout.FIX);
        add(dailyPanel, JideBoxLayout.FIX);
        add(weeklyPanel, JideBoxLayout.FIX);
        add(monthlyPanel, JideBoxLayout.FIX);
        add(errorPanel, JideBoxLayout.FIX);
        setBorder(new JideTitledBorder(new PartialEtchedBorder(1, 15), "Report Schedule Options"));
    }

    private void initializeDailyPanel(ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        dailyStartTime.setValue(reportSchedule.getStartTime());
        dailyEndTime.setValue(reportSchedule.getEndTime());
        dailyScheduledTime.setValue(reportSchedule.getScheduledTime());
    }

    /**
     * The combo always starts on SUN_THRU_SAT whatever the schedule holds;
     * setScheduledWeeklyReport is what applies the schedule's own type.
     */
    private void initializeWeeklyPanel(ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        for (WeeklyReportType type : WeeklyReportType.values()) {
            weeklyReportTypeCombo.addItem(type);
        }
        // The selection is made before the listener is added, so the label text is set directly on
        // the next lines; the listener keeps it in step with later changes.
        weeklyReportTypeCombo.setSelectedItem(WeeklyReportType.SUN_THRU_SAT);
        String day = WeeklyReportType.SUN_THRU_SAT.getScheduledDay().getDisplayName();
        // An "s" is appended to the day's display name, so a display name of Monday gives "Report
        // will execute on Mondays at".
        weeklyScheduledDayLabel.setText(String.format("Report will execute on %ss at  ", day));
        weeklyReportTypeCombo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent event) {
                // A selection change fires a DESELECTED event for the old item and a SELECTED
                // event for the new one; only SELECTED updates the label.
                if (event.getStateChange() == ItemEvent.SELECTED) {
                    String day = ((WeeklyReportType) weeklyReportTypeCombo.getSelectedItem()).getScheduledDay().getDisplayName();
                    weeklyScheduledDayLabel.setText(String.format("Report will execute on %ss at  ", day));
                }
            }
        });
        weeklyReportTypeCombo.setRenderer(Renderers.getLabeledListCellRenderer());

        weeklyScheduledTime.setValue(reportSchedule.getWeeklyScheduledTime());
    }

    private void initializeMonthlyPanel(ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        monthlyScheduledDayLabel.setText(String.format("Report will execute on the first day of the month at "));
        monthlyScheduledTime.setValue(reportSchedule.getMonthlyScheduledTime());
    }

    /**
     * The weekly type combo is not covered here; addItemListenerToComboBoxes attaches listeners to
     * it.
     */
    void addChangeListenerToSpinners(ChangeListener listener) {
        ValidationUtils.checkNull(listener);
        dailyStartTime.addChangeListener(listener);
        dailyEndTime.addChangeListener(listener);
        dailyScheduledTime.addChangeListener(listener);
        weeklyScheduledTime.addChangeListener(listener);
        monthlyScheduledTime.addChangeListener(listener);
    }

    void addItemListenerToComboBoxes(ItemListener listener) {
        ValidationUtils.checkNull(listener);
        weeklyReportTypeCombo.addItemListener(listener);
    }

    /**
     * The three scheduled-time getters return the spinner value unchanged, whereas the daily start
     * and end getters pass theirs through DateTimeUtils.getDate.
     */
    Date getDailyScheduledTime() {
        return (Date) dailyScheduledTime.getValue();
    }

    Date getWeeklyScheduledTime() {
        return (Date) weeklyScheduledTime.getValue();
    }

    Date getMonthlyScheduledTime() {
        return (Date) monthlyScheduledTime.getValue();
    }

    Date getStartTimeForDailyReport() {
        return DateTimeUtils.getDate((Date) dailyStartTime.getValue());
    }

    Date getEndTimeForDailyReport() {
        return DateTimeUtils.getDate((Date) dailyEndTime.getValue());
    }

    /**
     * Only the start and end times are applied; the daily scheduled time keeps the value set in
     * the constructor.
     */
    void setScheduledDailyReport(ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        dailyStartTime.setValue(reportSchedule.getStartTime());
        dailyEndTime.setValue(reportSchedule.getEndTime());
    }

    void setScheduledWeeklyReport(ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        weeklyReportTypeCombo.setSelectedItem(reportSchedule.getWeeklyReportType());
    }

    WeeklyReportType getWeeklyReportType() {
        return (WeeklyReportType) weeklyReportTypeCombo.getSelectedItem();
    }

    /**
     * Fixed 40 by 5 pixel spacer with no border, used to indent a row.
     */
    private static JPanel createEmptyPanel() {
        JPanel fillerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        fillerPanel.setPreferredSize(new Dimension(40, 5));
        fillerPanel.setBorder(BorderFactory.createEmptyBorder());
        return fillerPanel;
    }

    /**
     * Only the hour (0 to 11, from Calendar.HOUR), the minute, a zero second and the AM/PM field
     * are passed on, so the day and the seconds of the spinner value are dropped. For example,
     * 9:30 PM passes hour 9, minute 30 and PM.
     */
    private static Date getDate(Date date) {
        ValidationUtils.checkNull(date);
        Calendar temp = Calendar.getInstance();
        temp.setTime(date);
        return DateTimeUtils.getDate(temp.get(Calendar.HOUR), temp.get(Calendar.MINUTE), 0, temp.get(Calendar.AM_PM));
    }

    /**
     * commitEdit first parses any text still being typed into the start and end spinners; a parse
     * failure throws, and its message is shown instead. The comparison is strict, so equal start
     * and end times are rejected.
     */
    void validateFields() {
        String errorMessage = " ";
        try {
            dailyStartTime.commitEdit();
            dailyEndTime.commitEdit();

            Date startTime = getDate((Date) dailyStartTime.getValue());
            Date endTime = getDate((Date) dailyEndTime.getValue());
            validFields = startTime.getTime() < endTime.getTime();
            if (!validFields) {
                errorMessage = "Start time must come before end time.";
            }
        } catch (Exception e) {
            validFields = false;
            errorMessage = e.getMessage();
        }

        // The label is set in every path, either to the error or back to a single space.
        errorLabel.setText(errorMessage);
    }

    /**
     * Returns the stored result without validating again; call validateFields first to get a
     * current answer.
     */
    boolean areFieldsValid() {
        return validFields;
    }
}

/*
 * Builds a two-row form in which the user picks a start and an end instant, each as a date combo
 * box plus a 12-hour time spinner, and reads them back as Dates or epoch milliseconds. The
 * constructor puts its inner panel into the given owner panel, seeds the fields to about the last
 * hour, then applies the date format and the Enter-key listeners. The getters repair fields as
 * they read them: a start day after the end day resets the combo being read to the current date,
 * and a start instant after the end instant resets the spinner being read to one hour before now.
 * The aggregation methods join each day with its spinner's time and add the local zone offset.
 */
package com.melritix.lanet.client.ui.reporting;

import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.spinner.DateSpinner;
import com.melritix.commons.util.ValidationUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomTimePanel extends JPanel {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final long serialVersionUID = 1L;

  private DateComboBox startDateCombo;
  private DateComboBox endDateCombo;
  private DateSpinner startTimeField;
  private DateSpinner endTimeField;
  private JLabel formatLabel;
  private JLabel label;
  /**
   * Default pattern for both date combos; initDateFormat applies it, and setDateFormat replaces it
   * and reapplies it.
   */
  private String dateFormat = "MM/dd/yy";

  /**
   * Spinner pattern: 12-hour clock with an AM/PM marker. setEndTime parses a different, 24-hour
   * pattern.
   */
  private static final String DATE_FORMAT_STRING = "hh:mm:ss a";

  public CustomTimePanel(JPanel owner) {
    setPreferredSize(new Dimension(300, 60));

    JPanel panel = new JPanel();
    // The inner panel goes into the owner's center region, not into this panel; the constructor
    // adds no children to this panel itself, only a preferred size.
    owner.add(panel, BorderLayout.CENTER);
    // Columns: label, a 5 px spacer, date combo, time spinner, format hint; one row for start and
    // one for end.
    panel.setLayout(new MigLayout("", "[][5.00][105.00][80.00][]", "[][]"));

    JLabel startTimeLabel = new JLabel("Start Time");
    panel.add(startTimeLabel, "cell 0 0");

    startDateCombo = new DateComboBox();
    Calendar calendar = Calendar.getInstance();
    // The end day is captured before the calendar is shifted, so it always stays on the current
    // day.
    Date endDate = calendar.getTime();
    // During hour 0 the start day moves back one day to match createInitialStartDate, which gives
    // 23:xx of the day before. For example, at 00:30 on the 10th the start combo shows the 9th and
    // the spinner shows 11:30 PM.
    calendar.add(Calendar.DATE, calendar.get(Calendar.HOUR_OF_DAY) == 0 ? -1 : 0);
    Date startDate = calendar.getTime();
    startDateCombo.setDate(startDate);
    startDateCombo.setFocusable(true);
    startDateCombo.setPreferredSize(new Dimension(100, 20));
    startDateCombo.setFocusable(true);
    panel.add(startDateCombo, "cell 2 0");

    startTimeField = new DateSpinner(DATE_FORMAT_STRING);
    startTimeField.setValue(createInitialStartDate());
    startTimeField.setPreferredSize(new Dimension(40, 20));
    startTimeField.setFocusable(true);
    panel.add(startTimeField, "flowx,cell 3 0");

    formatLabel = new JLabel("hh:mm:ss");
    panel.add(formatLabel, "cell 4 0");

    JLabel endTimeLabel = new JLabel("End Time");
    panel.add(endTimeLabel, "cell 0 1");

    endDateCombo = new DateComboBox();
    endDateCombo.setDate(endDate);
    endDateCombo.setFocusable(true);
    endDateCombo.setPreferredSize(new Dimension(100, 20));
    endDateCombo.setFocusable(true);
    panel.add(endDateCombo, "cell 2 1");

    endTimeField = new DateSpinner(DATE_FORMAT_STRING);
    endTimeField.setValue(createInitialEndDate());
    endTimeField.setPreferredSize(new Dimension(75, 20));
    endTimeField.setFocusable(true);
    panel.add(endTimeField, "flowx,cell 3 1");
    panel.setFocusCycleRoot(true);
    panel.setFocusTraversalPolicyProvider(true);

    label = new JLabel("hh:mm:ss");
    panel.add(label, "cell 4 1");

    // Must run after both combos exist, because it sets their format.
    initDateFormat();

    addCloseOnEnterListener();
  }

  /**
   * A released Enter key in any of the four fields calls updateUI on this panel. Spinner keystrokes
   * reach the editor's text field, so the spinner listeners go on those fields.
   */
  private void addCloseOnEnterListener() {
    KeyListener enterListener = new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          updateUI();
        }
      }
    };
    startDateCombo.addKeyListener(enterListener);
    ((JSpinner.DefaultEditor) startTimeField.getEditor()).getTextField().addKeyListener(enterListener);
    endDateCombo.addKeyListener(enterListener);
    ((JSpinner.DefaultEditor) endTimeField.getEditor()).getTextField().addKeyListener(enterListener);
  }

  /**
   * Set the start date
   *
   * @param date A Date
   */
  public void setStartDate(Date date) {
    // The same Date goes to the combo and to the spinner; the spinner's pattern shows only its
    // time part.
    ValidationUtils.checkNull(date);

    startDateCombo.setDate(date);
    startTimeField.setValue(date);
  }

  /**
   * @return A {@link Date}
   */
  public Date getStartDate() {
    // If the start day is after the end day, only the start combo is reset to the current date and
    // time before it is returned. For example, start 05/12 and end 05/10 gives start equal to now.
    if (!isDateOk()) {
      startDateCombo.setDate(new Date());
    }

    return startDateCombo.getDate();
  }

  /**
   * Combines the start day with the spinner's time of day and adds the zone offset at that
   * instant. For example, a zone at UTC+2 adds 7,200,000 ms.
   */
  public long getStartTimeAggregation() throws ParseException {
    // Called only for its side effect of correcting the start combo; the result is discarded.
    getStartDate();
    long dateTime = getDate(startDateCombo, getStartTime()).getTime();
    // The offset comes from the default zone at that instant, so daylight saving applies to each
    // value separately.
    TimeZone timeZone = Calendar.getInstance().getTimeZone();
    long offset = timeZone.getOffset(dateTime);

    return dateTime + offset;
  }

  /**
   * Same as getStartTimeAggregation for the end fields; getEndDate runs first so that the end
   * combo is corrected before it is read.
   */
  public long getEndTimeAggregation() throws ParseException {
    getEndDate();
    long dateTime = getDate(endDateCombo, getEndTime()).getTime();
    TimeZone timeZone = Calendar.getInstance().getTimeZone();
    long offset = timeZone.getOffset(dateTime);

    return dateTime + offset;
  }


  /**
   * Combine the day of the combo box with the time of the given date
   *
   * @param dateComboBox the combo box giving year, month and day
   * @param date the Date giving the time of day
   */
  private Date getDate(DateComboBox dateComboBox, Date date) {
    // Both calendars use the default zone. The time calendar keeps the spinner's hour, minute,
    // second and millisecond and takes year, month and day from the combo. For example, combo
    // 03/14/24 with spinner 2:05:09 PM gives 03/14/24 2:05:09 PM.
    Calendar dateCalendar = Calendar.getInstance();
    Calendar timeCalendar = Calendar.getInstance();

    dateCalendar.setTime(dateComboBox.getDate());
    timeCalendar.setTime(date);

    // Calendar.set defers recomputing until getTime, so the three fields apply together, and a day
    // of 31 does not spill over when the month is set before the day.
    timeCalendar.set(Calendar.MONTH, dateCalendar.get(Calendar.MONTH));
    timeCalendar.set(Calendar.DAY_OF_MONTH, dateCalendar.get(Calendar.DAY_OF_MONTH));
    timeCalendar.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR));

    return timeCalendar.getTime();
  }

  private void setTimeFieldValue(DateSpinner timeField) {
    // Both spinners commit their typed text first, so isTimeOk compares what is shown. If the
    // start commit fails, the end commit is skipped.
    try {
      startTimeField.commitEdit();
      endTimeField.commitEdit();
      if (!isTimeOk()) {
        // On a conflict the field being read, start or end, gets one hour before now.
        timeField.setValue(createInitialStartDate());
      }
    } catch (ParseException e) {
      // An unparsable entry re-applies each spinner's last committed value.
      startTimeField.setValue(startTimeField.getValue());
      endTimeField.setValue(endTimeField.getValue());
    }
  }

  /**
   * @return the Date of the DateSpinner
   */
  public Date getStartTime() {
    setTimeFieldValue(startTimeField);
    return (Date) startTimeField.getValue();
  }

  /**
   * Set the end date
   *
   * @param date A Date
   */
  public void setEndDate(Date date) {
    ValidationUtils.checkNull(date);

    endDateCombo.setDate(date);
    endTimeField.setValue(date);
  }

  /**
   * @return A {@link Date}
   */
  public Date getEndDate() {
    // Mirror of getStartDate, but only the end combo is reset.
    if (!isDateOk()) {
      endDateCombo.setDate(new Date());
    }

    return endDateCombo.getDate();
  }

  /**
   * Set the date and time of the DateSpinner
   *
   * @param time A time in HH:mm:ss format
   */
  public void setEndTime(String time) {
    try {
      // The text uses the 24-hour pattern: "17:30:00" becomes 5:30:00 PM on the end combo's day.
      // If it does not parse, the error is logged and the spinner keeps its value.
      Date dateTime = getDate(endDateCombo, new SimpleDateFormat("HH:mm:ss").parse(time));
      endTimeField.setValue(dateTime);
    } catch (ParseException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  /**
   * @return the Date of the DateSpinner
   */
  public Date getEndTime() {
    setTimeFieldValue(endTimeField);
    return (Date) endTimeField.getValue();
  }

  /**
   * return true if start date is not after end date
   *
   * @return true or not
   */
  private boolean isDateOk() {
    // Compares the full timestamps held by the combos, including any time of day they carry. Equal
    // values count as ok.
    Date startTime = startDateCombo.getDate();
    Date endTime = endDateCombo.getDate();

    if (startTime.getTime() <= endTime.getTime())
      return true;

    return false;
  }

  /**
   * return true if start time is not after end time
   *
   * @return true or not
   */
  private boolean isTimeOk() {
    // Each combo day is joined with its own spinner's time before the two are compared.
    Date startTime = getDate(startDateCombo, (Date) startTimeField.getValue());
    Date endTime = getDate(endDateCombo, (Date) endTimeField.getValue());

    if (startTime.getTime() <= endTime.getTime())
      return true;

    return false;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(String dateFormat) {
    this.dateFormat = dateFormat;
    initDateFormat();
  }

  private void initDateFormat() {
    // A new format object is created on each call and shared by both combos.
    SimpleDateFormat format = new SimpleDateFormat(dateFormat);
    startDateCombo.setFormat(format);
    endDateCombo.setFormat(format);
  }

  private static Date createInitialStartDate() {
    Calendar calendar = Calendar.getInstance();
    Calendar currentTime = Calendar.getInstance();

    int hour = currentTime.get(Calendar.HOUR_OF_DAY);
    // Gives one hour before now, rolling back a day at hour 0. For example, 14:20:05 gives
    // 13:20:05 today, and 00:10:00 gives 23:10:00 yesterday. Milliseconds keep the calendar's
    // current value.
    calendar.add(Calendar.DATE, hour == 0 ? -1 : 0);
    calendar.set(Calendar.HOUR_OF_DAY, hour == 0 ? 23 : hour - 1);
    calendar.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
    calendar.set(Calendar.SECOND, currentTime.get(Calendar.SECOND));

    return calendar.getTime();
  }

  private static Date createInitialEndDate() {
    Calendar calendar = Calendar.getInstance();
    Calendar currentTime = Calendar.getInstance();

    // The hour, minute and second come from a second reading of the clock, so the result is the
    // current time to the second.
    calendar.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
    calendar.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
    calendar.set(Calendar.SECOND, currentTime.get(Calendar.SECOND));

    return calendar.getTime();
  }

  @Override
  public void setEnabled(final boolean enabled) {
    // Enables or disables the four input fields; the labels keep their state.
    super.setEnabled(enabled);

    startDateCombo.setEnabled(enabled);
    endDateCombo.setEnabled(enabled);
    startTimeField.setEnabled(enabled);
    endTimeField.setEnabled(enabled);
  }
}

/*
 * Popup version of the start/end time picker. It holds the same date-combo-plus-spinner form
 * inside the popup's content pane and takes dates and calendars from the client's time service.
 * Pressing Enter in a field hides the popup. The start spinner begins at midnight and the end
 * spinner at the current minute. As the fields are read they are repaired: a start day after the
 * end day resets the combo being read to the current date, and a start instant after the end
 * instant resets the start spinner to midnight or the end spinner to the start time.
 * createStartDateAndTime and createEndDateAndTime join the repaired day and time into one Date.
 */
package com.melritix.lanet.client.ui.reporting;

import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.spinner.DateSpinner;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomTimePopup extends JidePopup {

  private static final Logger LOGGER = LogManager.getLogger();

  private static final long serialVersionUID = 1L;

  private DateComboBox startDateCombo;
  private DateComboBox endDateCombo;
  private DateSpinner startTimeField;
  private DateSpinner endTimeField;
  private JLabel formatLabel;
  private JLabel label;
  private String dateFormat;
  /**
   * Source of current dates and calendars for the start combo, getDate, the initial spinner values
   * and createDateAndTime.
   */
  private ClientServices services;

  private static final String DATE_FORMAT_STRING = "hh:mm:ss a";

  public CustomTimePopup(ClientServices services) {
    ValidationUtils.checkNull(services);

    this.services = services;
    dateFormat = "MM/dd/yy";

    JPanel panel = new JPanel();
    // The form goes into the center of the popup's root content pane.
    getRootPane().getContentPane().add(panel, BorderLayout.CENTER);
    panel.setLayout(new MigLayout("", "[][5.00][fill][fill][]", "[][]"));

    JLabel startTimeLabel = new JLabel("Start Time");
    panel.add(startTimeLabel, "cell 0 0");

    startDateCombo = new DateComboBox();
    // The start day comes from the time service, while the end day at construction comes from the
    // system clock.
    startDateCombo.setDate(services.getTimeService().getCurrentDate());
    startDateCombo.setPreferredSize(new Dimension(105, 20));
    startDateCombo.setFocusable(true);
    panel.add(startDateCombo, "cell 2 0");

    startTimeField = new DateSpinner(DATE_FORMAT_STRING);
    startTimeField.setValue(createInitialStartDate());
    startTimeField.setFocusable(true);
    panel.add(startTimeField, "flowx,cell 3 0");

    formatLabel = new JLabel("hh:mm:ss");
    panel.add(formatLabel, "cell 4 0");

    JLabel endTimeLabel = new JLabel("End Time");
    panel.add(endTimeLabel, "cell 0 1");

    endDateCombo = new DateComboBox();
    endDateCombo.setDate(new Date());
    endDateCombo.setPreferredSize(new Dimension(105, 20));
    endDateCombo.setFocusable(true);
    panel.add(endDateCombo, "cell 2 1");

    endTimeField = new DateSpinner(DATE_FORMAT_STRING);
    endTimeField.setValue(createInitialEndDate());
    endTimeField.setFocusable(true);
    panel.add(endTimeField, "flowx,cell 3 1");
    // The panel takes focus when the popup opens, and the focus cycle stays inside it.
    setDefaultFocusComponent(panel);
    panel.setFocusCycleRoot(true);
    panel.setFocusTraversalPolicyProvider(true);

    label = new JLabel("hh:mm:ss");
    panel.add(label, "cell 4 1");

    initDateFormat();

    addCloseOnEnterListener();
  }

  private void addCloseOnEnterListener() {
    KeyListener enterListener = new KeyAdapter() {
      @Override
      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          // The popup is hidden before the UI refresh, whichever of the four fields received the
          // Enter.
          hidePopup();
          updateUI();
        }
      }
    };
    startDateCombo.addKeyListener(enterListener);
    endDateCombo.addKeyListener(enterListener);
    ((JSpinner.DefaultEditor) startTimeField.getEditor()).getTextField().addKeyListener(enterListener);
    ((JSpinner.DefaultEditor) endTimeField.getEditor()).getTextField().addKeyListener(enterListener);
  }

  /**
   * Set the start date
   *
   * @param date A Date
   */
  public void setStartDate(Date date) {
    ValidationUtils.checkNull(date);

    startDateCombo.setDate(date);
    startTimeField.setValue(date);
  }

  /**
   * @return A {@link Date}
   */
  public Date getStartDate() {
    // A start day after the end day, or a missing day in either combo, resets only the start combo
    // to the current system date.
    if (!isDateOk()) {
      startDateCombo.setDate(new Date());
    }

    return startDateCombo.getDate();
  }

  public void setStartTime(String time) {
    try {
      // Parses the 24-hour HH:mm:ss pattern onto the start combo's day. If it does not parse, the
      // error is logged and the spinner is left unchanged.
      Date dateTime = getDate(startDateCombo, new SimpleDateFormat("HH:mm:ss").parse(time));
      startTimeField.setValue(dateTime);
    } catch (ParseException e) {
      LOGGER.error(e.getMessage(), e);
    }
  }

  /**
   * Combine the day of the combo box with the time of the given date
   *
   * @param dateComboBox the combo box giving year, month and day
   * @param date the Date giving the time of day
   */
  private Date getDate(DateComboBox dateComboBox, Date date) {
    // Calendars come from the time service. The result keeps the time fields of the given date and
    // takes year, month and day from the combo.
    Calendar dateCalendar = services.getTimeService().getCurrentCalendar();
    Calendar timeCalendar = services.getTimeService().getCurrentCalendar();

    dateCalendar.setTime(dateComboBox.getDate());
    timeCalendar.setTime(date);

    timeCalendar.set(Calendar.MONTH, dateCalendar.get(Calendar.MONTH));
    timeCalendar.set(Calendar.DAY_OF_MONTH, dateCalendar.get(Calendar.DAY_OF_MONTH));
    timeCalendar.set(Calendar.YEAR, dateCalendar.get(Calendar.YEAR));

    return timeCalendar.getTime();
  }

  private void setTimeFieldValue(DateSpinner formattedTextField) {
    try {
      startTimeField.commitEdit();
      endTimeField.commitEdit();
      // On a conflict the end spinner takes the start spinner's value, and the start spinner is
      // set to midnight. For example, start 3:00 PM and end 2:00 PM on the same day: reading the
      // end sets it to 3:00 PM, and reading the start sets it to 12:00:00 AM.
      if (!isTimeOk()) {
        formattedTextField.setValue(formattedTextField == endTimeField
            ? startTimeField.getValue() : createInitialStartDate());
      }
    } catch (ParseException e) {
      // If either commit fails, each spinner gets its last committed value again; the end commit
      // is skipped when the start commit fails.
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
    // A missing day in either combo counts as not ok.
    if (startDateCombo.getDate() != null && endDateCombo.getDate() != null) {
      Date startTime = startDateCombo.getDate();
      Date endTime = endDateCombo.getDate();

      if (startTime.getTime() <= endTime.getTime())
        return true;

      return false;
    }

    return false;
  }

  /**
   * return true if start time is not after end time
   *
   * @return true or not
   */
  private boolean isTimeOk() {
    // A missing combo date counts as not ok, so the requested spinner is reset (start to midnight,
    // end to the start time).
    if (startDateCombo.getDate() != null && endDateCombo.getDate() != null) {
      Date startTime = getDate(startDateCombo, (Date) startTimeField.getValue());
      Date endTime = getDate(endDateCombo, (Date) endTimeField.getValue());

      if (startTime.getTime() <= endTime.getTime())
        return true;

      return false;
    }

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
    SimpleDateFormat format = new SimpleDateFormat(dateFormat);
    startDateCombo.setFormat(format);
    endDateCombo.setFormat(format);
  }

  /**
   * Midnight of the time service's current day; milliseconds stay as the calendar had them.
   */
  private Date createInitialStartDate() {
    Calendar calendar = services.getTimeService().getCurrentCalendar();

    calendar.set(Calendar.HOUR_OF_DAY, 0);

    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);

    return calendar.getTime();
  }

  /**
   * Current hour and minute from the time service, with seconds set to zero.
   */
  private Date createInitialEndDate() {
    Calendar calendar = services.getTimeService().getCurrentCalendar();
    Calendar currentTime = services.getTimeService().getCurrentCalendar();

    calendar.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
    calendar.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
    calendar.set(Calendar.SECOND, 0);

    return calendar.getTime();
  }

  public Date createStartDateAndTime() {
    // The arguments are evaluated left to right, so the day is repaired before the time check
    // reads it.
    return createDateAndTime(getStartDate(), getStartTime());
  }

  public Date createEndDateAndTime() {
    return createDateAndTime(getEndDate(), getEndTime());
  }

  /**
   * Copies the 12-hour HOUR and AM_PM, the minute and the second from time onto date; milliseconds
   * come from date. For example, date 03/14/24 with time 2:05:09 PM gives HOUR 2 and PM, which is
   * 03/14/24 14:05:09.
   */
  private Date createDateAndTime(Date date, Date time) {
    Date tempDate = time;

    Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
    Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();

    tempCalendar1.setTime(date);
    tempCalendar2.setTime(tempDate);

    tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
    tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
    tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
    tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

    return tempCalendar1.getTime();
  }



}

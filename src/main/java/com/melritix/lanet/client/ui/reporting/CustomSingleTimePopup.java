/*
 * Popup for choosing a single point in time, using a date combo box and a time spinner. Both start
 * from the client time service's current day and time. Callers place a value with setSelectedDate
 * or setSelectedTime and read it back with createStartDateAndTime. That call first commits any
 * pending spinner edit, then puts the spinner's time of day on the combo's day. Pressing Enter in
 * either field hides the popup, and setDateFormat reapplies a new day pattern to the combo.
 */
package com.melritix.lanet.client.ui.reporting;

import com.jidesoft.combobox.DateComboBox;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.spinner.DateSpinner;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CustomSingleTimePopup extends JidePopup {
	private static final Logger LOGGER = LogManager.getLogger();
	private static final long serialVersionUID = 1L;
	private DateComboBox selectDateCombo;
	private DateSpinner selectTimeField;
	private JLabel formatLabel;
	private String dateFormat;
	private ClientServices services;

	private static final DefaultFormatterFactory TIME_FORMATTER_FACTORY = new DefaultFormatterFactory(new DateFormatter(new SimpleDateFormat("hh:mm:ss a")));
	/**
	 * 12-hour pattern with an AM/PM marker, for example "02:30:15 PM".
	 */
	private static final String DATE_FORMAT_STRING = "hh:mm:ss a";

	/**
	 * Constructor.
	 * 
	 * @param services
	 *            : The client services. Cannot be <code>null</code>.
	 */
	public CustomSingleTimePopup(final ClientServices services) {
		// The time service is needed for the initial values and for every later date merge, so
		// null services are rejected up front.
		ValidationUtils.checkNull(services);

		this.services = services;
		// Default day pattern, applied to the combo by initDateFormat at the end of the
		// constructor.
		this.dateFormat = "MM/dd/yy";
		this.setPreferredSize(new Dimension(300, 35));

		JPanel panel = new JPanel();
		getRootPane().getContentPane().add(panel, BorderLayout.CENTER);
		// Column 0 holds the label, column 1 is an empty 5-pixel spacer, columns 2 and 3 hold the
		// combo and spinner, and column 4 holds the format hint.
		panel.setLayout(new MigLayout("", "[][5.00][105.00][80.00][]", "[][]"));

		JLabel startTimeLabel = new JLabel("End Time");
		panel.add(startTimeLabel, "cell 0 0");

		selectDateCombo = new DateComboBox();
		selectDateCombo.setDate(services.getTimeService().getCurrentDate());
		selectDateCombo.setFocusable(true);
		selectDateCombo.setPreferredSize(new Dimension(100, 20));
		selectDateCombo.setFocusable(true);
		panel.add(selectDateCombo, "cell 2 0");

		selectTimeField = new DateSpinner(DATE_FORMAT_STRING);
		// The spinner starts at the current hour and minute with seconds set to zero.
		selectTimeField.setValue(createInitialStartDate());
		selectTimeField.setPreferredSize(new Dimension(40, 20));
		selectTimeField.setFocusable(true);
		panel.add(selectTimeField, "flowx,cell 3 0");

		formatLabel = new JLabel("hh:mm:ss");
		panel.add(formatLabel, "cell 4 0");
		setDefaultFocusComponent(panel);
		panel.setFocusCycleRoot(true);
		panel.setFocusTraversalPolicyProvider(true);

		// This needs the combo to exist, since it installs the day format on it.
		initDateFormat();

		// Added last because it attaches to both fields, which must already exist.
		addCloseOnEnterListener();
	}

	/*
	 * Adds a listener for the ENTER key to close the popup.
	 */
	private void addCloseOnEnterListener() {
		KeyListener enterListener = new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					hidePopup();

					updateUI();
				}
			}
		};
		// The same listener also goes on the spinner's editor text field, which is where typed
		// keys arrive, not the spinner itself.
		selectDateCombo.addKeyListener(enterListener);
		((JSpinner.DefaultEditor) selectTimeField.getEditor()).getTextField().addKeyListener(enterListener);
	}

	private class SelectAllFocusAdapter extends FocusAdapter {
		private final JFormattedTextField textField;

		public SelectAllFocusAdapter(JFormattedTextField textField) {
			this.textField = textField;
		}

		@Override
		public void focusGained(final FocusEvent e) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					textField.selectAll();
				}
			});
		}
	}

	public void setSelectedDate(Date date) {
		// One date sets both the combo's day and the spinner's time.
		ValidationUtils.checkNull(date);
		selectDateCombo.setDate(date);
		selectTimeField.setValue(date);
	}

	public Date getSelectedDate() {
		return selectDateCombo.getDate();
	}

	public void setSelectedTime(final String time) {
		try {
			// Parses a 24-hour string: "14:30:00" becomes 2:30:00 PM on the combo's current day.
			// On a parse error the failure is logged and the spinner keeps its old value.
			Date dateTime = getDate(selectDateCombo, new SimpleDateFormat("HH:mm:ss").parse(time));
			selectTimeField.setValue(dateTime);
		} catch (ParseException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * Combines the day selected in the combo box with the time of the given date.
	 * 
	 * @param dateComboBox
	 *            Combo box field.
	 * @param date
	 *            Date supplying the time of day.
	 * @return date.
	 */
	private Date getDate(DateComboBox dateComboBox, Date date) {
		// Both calendars come from the time service, so its settings apply. calendar2 keeps the
		// time of day from the given date and takes year, month and day from the combo's date.
		Calendar calendar1 = services.getTimeService().getCurrentCalendar();
		Calendar calendar2 = services.getTimeService().getCurrentCalendar();
		calendar1.setTime(dateComboBox.getDate());
		calendar2.setTime(date);
		calendar2.set(Calendar.MONTH, calendar1.get(Calendar.MONTH));
		calendar2.set(Calendar.DAY_OF_MONTH, calendar1.get(Calendar.DAY_OF_MONTH));
		calendar2.set(Calendar.YEAR, calendar1.get(Calendar.YEAR));
		return calendar2.getTime();
	}

	private void setTimeFieldValue(DateSpinner formattedTextField) {
		try {
			// commitEdit turns the typed text into the value. If the text does not parse, the last
			// committed value is set again, so the editor shows it once more.
			selectTimeField.commitEdit();
		} catch (ParseException e) {
			selectTimeField.setValue(selectTimeField.getValue());
		}
	}

	public Date getSelectedTime() {
		// Commits first so that text typed but not yet committed is included in the returned time.
		setTimeFieldValue(selectTimeField);
		return (Date) selectTimeField.getValue();
	}

	public String getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
		initDateFormat();
	}

	private void initDateFormat() {
		// A new formatter is built on each call; a malformed pattern makes SimpleDateFormat throw
		// IllegalArgumentException.
		SimpleDateFormat format = new SimpleDateFormat(dateFormat);
		selectDateCombo.setFormat(format);
	}

	private Date createInitialStartDate() {
		// Copies the current hour and minute and zeroes the seconds, so 14:37:52 becomes 14:37:00.
		Calendar calendar = services.getTimeService().getCurrentCalendar();
		Calendar currentTime = services.getTimeService().getCurrentCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, currentTime.get(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, currentTime.get(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTime();
	}

	public Date createStartDateAndTime() {
		return createDateAndTime(getSelectedDate(), getSelectedTime());
	}

	private Date createDateAndTime(Date date, Date time) {
		// Copies hour, minute, second and AM_PM from the time onto the date's day, so 2:30:15 PM
		// lands at 2:30:15 PM on the chosen day.
		Calendar tempCalendar1 = services.getTimeService().getCurrentCalendar();
		Calendar tempCalendar2 = services.getTimeService().getCurrentCalendar();
		tempCalendar1.setTime(date);
		tempCalendar2.setTime(time);
		tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
		tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
		tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
		tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));
		return tempCalendar1.getTime();
	}

}

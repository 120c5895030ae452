package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.combobox.DateChooserPanel;
import com.jidesoft.combobox.DateModel;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.spinner.DateSpinner;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.util.TimeServiceUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Time calendar combo box for use with selecting the current date or
 * a historical date.
 *
 */
public class CurrentTimeCalendarCombo extends ExComboBox {

	/**
	 * Starts in current-time mode. While it is set, getDate asks the time service on each call and
	 * ignores the stored date.
	 */
	private boolean isCurrentTime = true;
	private Date date;
    private final DateChooserPanel datePanel;
    private final DateSpinner timeSpinner;
	private JComponent currentTimeButton = new JButton("Current Time");
	private JComponent okButton = new JButton("OK");
	private DateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss a");
	public static final String CURRENT_TIME = "Current Time";
    private final TimeService timeService;

    public CurrentTimeCalendarCombo(TimeService timeService) {
        ValidationUtils.checkNull(timeService);
        this.timeService = timeService;
        this.date = this.timeService.getCurrentDate();
        datePanel = new DateChooserPanel();
        timeSpinner = new DateSpinner("hh:mm:ssa", timeService.getCurrentDate());
        //Give the spinner a fixed height.
        final Dimension spinnerSize = new Dimension(timeSpinner.getWidth(), 20);
        timeSpinner.setPreferredSize(spinnerSize);
        timeSpinner.setOverwriteMode(true);
        initComboBox();
        initDatePanel();
        setEditable(false);
        setBackground(Color.WHITE);
        setCurrentTime();
    }

	public CurrentTimeCalendarCombo(TimeService timeService, DateChooserPanel datePanel, DateSpinner timeSpinner) {
        ValidationUtils.checkNull(datePanel);
        ValidationUtils.checkNull(timeSpinner);
        ValidationUtils.checkNull(timeService);

        this.timeService = timeService;
        this.date = this.timeService.getCurrentDate();
        this.datePanel = datePanel;
        this.timeSpinner = timeSpinner;
        initComboBox();
		initDatePanel();
		setEditable(false);
		setBackground(Color.WHITE);
		setCurrentTime();

	}

	/**
	 * The same datePanel and timeSpinner instances are placed in the popup each time it is built.
	 */
	public PopupPanel createPopupComponent() {
		final PopupPanel popupPanel = new PopupPanel();
		popupPanel.setBackground(Color.WHITE);
		final MigLayout layout = new MigLayout("", "[center]", "[]0[fill, grow]");
		popupPanel.setLayout(layout);
		// Add both panels.
		popupPanel.add(datePanel);
		popupPanel.add(createButtonAndSpinnerPanel(), "cell 0 1, growx");
		// Defined which component to focus by focus traversal.
		popupPanel.setDefaultFocusComponent(timeSpinner);
		return popupPanel;
	}

	private void initDatePanel() {
        // Dates after the time service's current day cannot be picked. setPopupVisible refreshes
        // this bound each time the popup opens, because "now" keeps moving.
        datePanel.getDateModel().setMaxDate(timeService.getCurrentCalendar());
        datePanel.setSelectedDate(timeService.getCurrentDate());
		datePanel.setShowTodayButton(false);
		datePanel.setShowNoneButton(false);
	}

	private JPanel createButtonAndSpinnerPanel() {
		final JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		final MigLayout layout = new MigLayout("", "[]25[][]", "[]");
		panel.setLayout(layout);
		panel.add(currentTimeButton);
		panel.add(timeSpinner);
		panel.add(okButton);
		return panel;
	}

	public void setDate(Date date) {
        ValidationUtils.checkNull(date);
		this.date = date;
		//Store boolean to ensure this isn't considered a current time
		this.isCurrentTime = false;
		// The prototype value makes the combo as wide as the formatted text plus four spaces.
		// Validating the parent re-lays it out for the new width; with no parent there is nothing
		// to lay out.
		setPrototypeDisplayValue(dateFormat.format(date) + "    ");
		setSelectedItem(dateFormat.format(date));
		timeSpinner.getModel().setValue(date);
		// insert the set date into the date panel
		datePanel.setSelectedDate(date);
		if (getParent() != null) {
			getParent().validate();
		}
	}

	public Date getDate() {
        if (isCurrentTime()) {
			return timeService.getCurrentDate();
		}
		return date;
	}

	public void setCurrentTime() {
		//We are looking at the current time.
		isCurrentTime = true;
		setPrototypeDisplayValue(CURRENT_TIME + "    ");
		setSelectedItem(CURRENT_TIME);
		if (getParent() != null) {
			getParent().validate();
		}
	}

	public boolean isCurrentTime() {
		return isCurrentTime;
	}

	/**
	 * Takes the year, month and day from the calendar panel and the hour, minute and second from
	 * the spinner. Milliseconds come from the spinner date, because set() leaves them alone. Day D
	 * on the panel with 14:05:09 on the spinner gives D at 14:05:09. This does not leave
	 * current-time mode.
	 */
	public Date getChooserDate() {
		Calendar selectedCalendar = datePanel.getSelectedCalendar();
		// this gives year month and day
		int theYear = selectedCalendar.get(Calendar.YEAR);
		int theMonth = selectedCalendar.get(Calendar.MONTH);
		int theDay = selectedCalendar.get(Calendar.DAY_OF_MONTH);
		//Grab the time value from the DateSpinner component
		Date spinnerDate = (Date) timeSpinner.getValue();
		//Get the time portion of the spinner date.
		Calendar timeCal = TimeServiceUtil.getCalendar(spinnerDate.getTime());
		// this gives hour of the day in 24 hour format
		int theHour = timeCal.get(Calendar.HOUR_OF_DAY);
		//Get minutes
		int theMinute = timeCal.get(Calendar.MINUTE);
		//Get seconds
		int theSecond = timeCal.get(Calendar.SECOND);

        Calendar timeCalendar = TimeServiceUtil.getCalendar(spinnerDate.getTime());
        //set the calendar time and date value copied from the picker panel.
        timeCalendar.set(theYear,theMonth,theDay,theHour,theMinute,theSecond);

		// return the spinner time with the date chosen from the calendar panel.
		return timeCalendar.getTime();
	}

	/**
	 * Affects only popups built after this call, since createButtonAndSpinnerPanel reads the field
	 * when it runs.
	 */
	public void setCurrentTimeButton(JComponent button) {
        ValidationUtils.checkNull(button);
		currentTimeButton = button;
	}

	public JComponent getCurrentTimeButton() {
		return currentTimeButton;
	}

	public void setOkButton(JComponent button) {
        ValidationUtils.checkNull(button);
		okButton = button;
	}

	public JComponent getOkButton() {
		return okButton;
	}

	/**
	 * Applies from the next setDate; text already shown is not reformatted.
	 */
	public void setDateFormat(DateFormat dateFormat) {
        ValidationUtils.checkNull(dateFormat);
		this.dateFormat = dateFormat;
	}

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	@Override
	public void setPopupVisible(boolean visible) {
        // The maximum date is re-read on every open, so "today" moves forward even if the combo
        // stays on screen for a long time.
        if (visible) {
            //Set the end date for this date picker dialog.
            DateModel model = datePanel.getDateModel();
             // Set an end date to the current date of the time service.
            Calendar cal = timeService.getCurrentCalendar();
            model.setMaxDate(cal);
            datePanel.setDateModel(model);
        }
		super.setPopupVisible(visible);
	}
}

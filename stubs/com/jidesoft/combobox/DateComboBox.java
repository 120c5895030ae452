// Stand-in for JIDE's com.jidesoft.combobox.DateComboBox (commercial JIDE Grids, not served by Maven
// Central): a combo box whose selected item is a Calendar, chosen in a DateChooserPanel popup (with a
// time spinner when the time is displayed) or typed in the date format.
package com.jidesoft.combobox;

import com.jidesoft.spinner.DateSpinner;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DateComboBox extends ExComboBox {

    private DateModel dateModel;
    private DateFormat format;
    private String timeFormat = "HH:mm:ss";
    private boolean timeDisplayed;
    private boolean showNoneButton = true;

    public DateComboBox() {
        this(new DefaultDateModel());
    }

    public DateComboBox(DateModel dateModel) {
        this.dateModel = dateModel;
        initComboBox();
    }

    public DateModel getDateModel() {
        return dateModel;
    }

    public DateFormat getFormat() {
        if (format != null) {
            return format;
        }
        return timeDisplayed ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM) : DateFormat.getDateInstance(DateFormat.MEDIUM);
    }

    public void setFormat(DateFormat format) {
        this.format = format;
        updateEditor();
    }

    /** The pattern of the time spinner shown in the popup when the time is displayed. */
    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTimeDisplayed(boolean timeDisplayed) {
        this.timeDisplayed = timeDisplayed;
        updateEditor();
    }

    public void setShowNoneButton(boolean showNoneButton) {
        this.showNoneButton = showNoneButton;
    }

    public Date getDate() {
        Object selected = getSelectedItem();
        return selected instanceof Calendar ? ((Calendar) selected).getTime() : null;
    }

    public void setDate(Date date) {
        if (date == null) {
            setSelectedItem(null);
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            setSelectedItem(calendar);
        }
    }

    public void setCalendar(Calendar calendar) {
        setSelectedItem(calendar == null ? null : calendar.clone());
    }

    /** A Date is kept as the Calendar of that instant. */
    @Override
    public void setSelectedItem(Object item) {
        if (item instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) item);
            item = calendar;
        }
        super.setSelectedItem(item);
    }

    @Override
    protected String convertElementToString(Object item) {
        return item instanceof Calendar ? getFormat().format(((Calendar) item).getTime()) : super.convertElementToString(item);
    }

    /** Typed text in the date format; text that does not parse selects nothing. */
    @Override
    protected Object convertStringToElement(String text) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(getFormat().parse(text));
            return calendar;
        } catch (ParseException notADate) {
            return null;
        }
    }

    @Override
    public PopupPanel createPopupComponent() {
        DateChooserPanel chooser = new DateChooserPanel();
        chooser.setDateModel(dateModel);
        chooser.setShowNoneButton(showNoneButton);
        Calendar selected = getSelectedItem() instanceof Calendar ? (Calendar) getSelectedItem() : null;
        chooser.setSelectedCalendar(selected);
        PopupPanel panel = new PopupPanel();
        panel.add(chooser, BorderLayout.CENTER);
        DateSpinner spinner = timeDisplayed ? new DateSpinner(timeFormat, selected == null ? new Date() : selected.getTime()) : null;
        chooser.addPropertyChangeListener("selectedDate", e -> setSelectedItem(withTime((Calendar) e.getNewValue(), spinner)));
        if (spinner != null) {
            spinner.addChangeListener(e -> setSelectedItem(withTime(chooser.getSelectedCalendar(), spinner)));
            JPanel time = new JPanel();
            time.add(spinner);
            panel.add(time, BorderLayout.SOUTH);
        }
        panel.setDefaultFocusComponent(chooser);
        return panel;
    }

    /** The day with the spinner's time of day, when there is a spinner. */
    private static Calendar withTime(Calendar day, DateSpinner spinner) {
        if (day == null || spinner == null) {
            return day;
        }
        Calendar time = Calendar.getInstance();
        time.setTime((Date) spinner.getValue());
        day.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, time.get(Calendar.SECOND));
        return day;
    }
}

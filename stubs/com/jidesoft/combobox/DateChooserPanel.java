// Stand-in for JIDE's com.jidesoft.combobox.DateChooserPanel (commercial JIDE Grids, not served by
// Maven Central): a month calendar. Days outside the DateModel's range are disabled; clicking a day
// (or Today / None) sets the selected date and fires a "selectedDate" property change.
package com.jidesoft.combobox;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateChooserPanel extends PopupPanel {

    private DateModel dateModel = new DefaultDateModel();
    private Calendar selectedCalendar;
    private final Calendar shownMonth = Calendar.getInstance();
    private final JLabel monthLabel = new JLabel("", SwingConstants.CENTER);
    private final JPanel days = new JPanel(new GridLayout(0, 7));
    private final JButton todayButton = new JButton("Today");
    private final JButton noneButton = new JButton("None");

    public DateChooserPanel() {
        JButton previous = new JButton("<");
        previous.addActionListener(e -> showMonth(-1));
        JButton next = new JButton(">");
        next.addActionListener(e -> showMonth(1));
        JPanel header = new JPanel(new BorderLayout());
        header.add(previous, BorderLayout.WEST);
        header.add(monthLabel, BorderLayout.CENTER);
        header.add(next, BorderLayout.EAST);
        todayButton.addActionListener(e -> select(Calendar.getInstance()));
        noneButton.addActionListener(e -> select(null));
        JPanel footer = new JPanel();
        footer.add(todayButton);
        footer.add(noneButton);
        add(header, BorderLayout.NORTH);
        add(days, BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);
        shownMonth.set(Calendar.DAY_OF_MONTH, 1);
        rebuild();
    }

    public DateModel getDateModel() {
        return dateModel;
    }

    public void setDateModel(DateModel dateModel) {
        this.dateModel = dateModel;
        rebuild();
    }

    public Calendar getSelectedCalendar() {
        return selectedCalendar == null ? null : (Calendar) selectedCalendar.clone();
    }

    public void setSelectedDate(Date date) {
        Calendar calendar = null;
        if (date != null) {
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        }
        setSelectedCalendar(calendar);
    }

    /** Selects the day without telling the listeners, and shows its month. */
    void setSelectedCalendar(Calendar calendar) {
        selectedCalendar = calendar == null ? null : (Calendar) calendar.clone();
        if (calendar != null) {
            shownMonth.setTime(calendar.getTime());
            shownMonth.set(Calendar.DAY_OF_MONTH, 1);
        }
        rebuild();
    }

    public void setShowTodayButton(boolean show) {
        todayButton.setVisible(show);
    }

    public void setShowNoneButton(boolean show) {
        noneButton.setVisible(show);
    }

    private void showMonth(int offset) {
        shownMonth.add(Calendar.MONTH, offset);
        rebuild();
    }

    private void select(Calendar day) {
        if (day != null && dateModel != null && !dateModel.isValidDate(day)) {
            return;
        }
        Calendar old = selectedCalendar;
        if (day != null && selectedCalendar != null) {
            Calendar keepTime = (Calendar) selectedCalendar.clone();
            keepTime.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            day = keepTime;
        }
        setSelectedCalendar(day);
        firePropertyChange("selectedDate", old, getSelectedCalendar());
    }

    private void rebuild() {
        days.removeAll();
        monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(shownMonth.getTime()));
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int first = shownMonth.getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));
        }
        Calendar day = (Calendar) shownMonth.clone();
        int blanks = (day.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
        for (int i = 0; i < blanks; i++) {
            days.add(new JLabel());
        }
        int month = day.get(Calendar.MONTH);
        while (day.get(Calendar.MONTH) == month) {
            Calendar thisDay = (Calendar) day.clone();
            JButton button = new JButton(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
            button.setMargin(new java.awt.Insets(1, 1, 1, 1));
            button.setEnabled(dateModel == null || dateModel.isValidDate(thisDay));
            if (selectedCalendar != null && selectedCalendar.get(Calendar.YEAR) == thisDay.get(Calendar.YEAR)
                    && selectedCalendar.get(Calendar.DAY_OF_YEAR) == thisDay.get(Calendar.DAY_OF_YEAR)) {
                button.setForeground(Color.BLUE);
            }
            button.addActionListener(e -> select(thisDay));
            days.add(button);
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        days.revalidate();
        days.repaint();
    }
}

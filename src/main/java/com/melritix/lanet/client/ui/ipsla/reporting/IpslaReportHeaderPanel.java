/*
 * Builds the header strip of an IP SLA report: a title, a row of time-range buttons, and a label
 * that shows a custom date range. Each button is registered in timeComponents under its
 * ReportRange. highlightTimeButton is the one place that restyles the buttons and sets reportRange
 * from the chosen button's text. The custom button toggles a CustomTimePopup; when that popup
 * closes, its start and end dates are copied into this panel, the label is filled in and the
 * custom button is selected. Callers read the range and dates back through the getters, or push
 * them in with init, setReportRange and setDateRange.
 */
package com.melritix.lanet.client.ui.ipsla.reporting;

import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.StyledLabel;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.BackgroundPanel;
import com.melritix.lanet.client.ui.reporting.CustomReportUtils;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.commons.core.ipsla.report.IpslaReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class IpslaReportHeaderPanel extends BackgroundPanel {

  /**
   * Maps each range to its button. highlightTimeButton walks the values to dim every unselected
   * button, and the ReportRange-based methods use it to find a button by range.
   */
  private final Map<ReportRange, JButton> timeComponents = new HashMap<ReportRange, JButton>();

  private final JLabel customTimeLabel = new JLabel("date text");
  private CustomTimePopup customTimePopup;
  /**
   * Starts as LAST_HOUR, then is rewritten by the constructor's final highlightTimeButton call.
   * Only highlightTimeButton assigns it, so it matches the last highlighted button.
   */
  private ReportRange reportRange = ReportRange.LAST_HOUR;
  /**
   * startDate and endDate stay null until the popup closes or setDateRange runs. Picking a preset
   * button afterwards does not clear them.
   */
  private Date startDate;
  private Date endDate;
  private ClientServices services;
  /**
   * Static, so CustomReportUtils.getHeader is called once, when the class initialises, and every
   * panel instance shares the image.
   */
  private static Image backgroundImage = CustomReportUtils.getHeader();

  public IpslaReportHeaderPanel(String title, ClientServices services) {
    super(backgroundImage);

    // Rejects a null services, which createTimePopup later hands to the popup.
    ValidationUtils.checkNull(services);
    this.services = services;
    setBackground(Color.WHITE);

    setLayout(new MigLayout("", "[796.00][]", "[46.00,grow 0][][fill][]"));

    StyledLabel reportLabel = new StyledLabel("IP SLA " + title);

    reportLabel.setFont(ReportViewConstants.HEADER_FONT);
    reportLabel.setForeground(Color.WHITE);

    add(reportLabel, "flowx,cell 0 0");

    customTimeLabel.setForeground(Color.WHITE);
    customTimeLabel.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
    add(customTimeLabel, "cell 0 1");

    // Each preset button follows the same pattern: it is added to the row in cell 0 2, its click
    // is routed to highlightTimeButton, and it is registered in timeComponents so it can be
    // restyled and found by range.
    final JideButton oneHourButton = new JideButton(ReportRange.LAST_HOUR.getDisplayName());
    add(oneHourButton, "flowx,cell 0 2");
    oneHourButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        highlightTimeButton(oneHourButton);
      }
    });
    timeComponents.put(ReportRange.LAST_HOUR, oneHourButton);

    oneHourButton.setButtonStyle(3);

    oneHourButton.setButtonStyle(3);

    final JideButton sixHourButton = new JideButton(ReportRange.LAST_SIX_HOURS.getDisplayName());
    add(sixHourButton, "cell 0 2");

    sixHourButton.setButtonStyle(3);

    sixHourButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        highlightTimeButton(sixHourButton);
      }
    });
    sixHourButton.setButtonStyle(3);
    timeComponents.put(ReportRange.LAST_SIX_HOURS, sixHourButton);

    final JideButton dayButton = new JideButton(ReportRange.LAST_DAY.getDisplayName());
    add(dayButton, "cell 0 2");

    dayButton.setButtonStyle(3);
    dayButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        highlightTimeButton(dayButton);
      }
    });
    timeComponents.put(ReportRange.LAST_DAY, dayButton);

    final JideButton weekButton = new JideButton(ReportRange.LAST_WEEK.getDisplayName());
    add(weekButton, "cell 0 2");

    weekButton.setButtonStyle(3);
    weekButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        highlightTimeButton(weekButton);
      }
    });
    timeComponents.put(ReportRange.LAST_WEEK, weekButton);

    final JideButton monthButton = new JideButton(ReportRange.LAST_MONTH.getDisplayName());
    add(monthButton, "cell 0 2");

    monthButton.setButtonStyle(3);

    monthButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        highlightTimeButton(monthButton);
      }
    });

    timeComponents.put(ReportRange.LAST_MONTH, monthButton);

    // Gray until it is first selected. Its click toggles the popup instead of calling
    // highlightTimeButton, so a click selects CUSTOM only when the popup later closes.
    final JideButton customButton = new JideButton(ReportRange.CUSTOM.getDisplayName());
    add(customButton, "cell 0 2");
    customButton.setForeground(Color.GRAY);

    customButton.setButtonStyle(3);
    timeComponents.put(ReportRange.CUSTOM, customButton);

    // The popup is created before the click listener is attached, so customTimePopup is set by the
    // time the button can be pressed.
    customTimePopup = createTimePopup(customButton);

    customButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {

        if (customTimePopup.isShowing()) {
          customTimePopup.hidePopup();
        } else {
          // The owner is set and the popup is re-packed on every showing, so each showing is laid
          // out afresh.
          customTimePopup.setOwner(customButton);
          customTimePopup.packPopup();
          customTimePopup.showPopup();
        }
      }
    });

    // Selecting the one-hour button makes the initial styling agree with the LAST_HOUR default of
    // reportRange.
    highlightTimeButton(oneHourButton);

  }

  /**
   * Dims every other registered button, styles the chosen one, and derives reportRange from the
   * button's text through getRangeFromDisplayName, so button labels must equal range display
   * names. The custom label text is cleared unless the chosen button is the custom one. For
   * example, pressing the six-hour button after a custom range empties the label, while startDate
   * and endDate keep their old values.
   */
  private void highlightTimeButton(JButton button) {
    for (JButton component : timeComponents.values()) {

      if (!component.equals(button)) {
        component.setFont(ReportViewConstants.TIME_LABEL_FONT);
        component.setForeground(Color.LIGHT_GRAY);
      }
    }

    String buttonText = button.getText();

    if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
      customTimeLabel.setText("");
    }

    button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
    button.setForeground(Color.WHITE);

    reportRange = ReportRange.getRangeFromDisplayName(buttonText);
  }

  /**
   * Whenever the popup becomes invisible, however it was closed, its dates become this panel's
   * dates and CUSTOM is selected.
   */
  private CustomTimePopup createTimePopup(final JButton customTimeButton) {

    final CustomTimePopup popup = new CustomTimePopup(services);
    popup.addPopupMenuListener(new PopupMenuListenerAdapter() {

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

        // Make the label visible
        customTimeLabel.setVisible(true);

        startDate = popup.createStartDateAndTime();
        endDate = popup.createEndDateAndTime();

        // The label is filled before highlighting. Highlighting the custom button leaves the label
        // text alone, so the new range stays shown.
        setCustomTimeLabel(popup);
        highlightTimeButton(customTimeButton);
      }
    });

    return popup;
  }

  /**
   * Lets a caller react to the popup closing. The listener is added alongside the internal one
   * registered in createTimePopup.
   */
  public void addTimePopupListener(PopupMenuListener listener) {

    ValidationUtils.checkNull(listener);
    customTimePopup.addPopupMenuListener(listener);
  }

  /**
   * Formats the popup's range as start date, start time, end date, end time, using two-digit
   * month, day and year and a 12-hour clock with an AM/PM marker, so 14:30 shows as 02:30:00 PM.
   * Both formats are built on each call.
   */
  private void setCustomTimeLabel(CustomTimePopup popup) {

    final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy");
    final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm:ss a");

    String startDateString = dateFormat.format(popup.getStartDate());
    String endDateString = dateFormat.format(popup.getEndDate());

    String dateString =
        startDateString + ", " + timeFormat.format(popup.getStartTime().getTime()) + " to "
            + endDateString + ", " + timeFormat.format(popup.getEndTime());

    customTimeLabel.setText(dateString);
  }

  /**
   * Reflects the last button passed to highlightTimeButton, whether the user clicked it or it was
   * set through init or setReportRange.
   */
  public ReportRange getReportRange() {

    return reportRange;
  }

  /**
   * The range must be one of the six registered in the constructor, because the looked-up button
   * is passed on without a null check.
   */
  public void setReportRange(ReportRange reportRange) {
    highlightTimeButton(timeComponents.get(reportRange));
  }

  /**
   * Restores the header from a saved report by highlighting its range. Only a CUSTOM report also
   * copies its start and end dates into the popup, label and fields. The label's visibility is not
   * changed here.
   */
  public void init(IpslaReport report) {

    ReportRange reportRange = report.getReportRange();
    highlightTimeButton(timeComponents.get(reportRange));

    if (ReportRange.CUSTOM == reportRange) {

      setDateRange(report.getStartDate(), report.getEndDate());
    }
  }

  /**
   * Keeps the popup, label and fields in step. The popup is updated first because
   * setCustomTimeLabel reads the dates back from it.
   */
  public void setDateRange(Date startDate, Date endDate) {

    customTimePopup.setStartDate(startDate);
    customTimePopup.setEndDate(endDate);

    setCustomTimeLabel(customTimePopup);

    this.startDate = startDate;
    this.endDate = endDate;
  }

  /**
   * Sets the date range and makes it visible
   * @param startDate
   * @param endDate
   */
  public void showDateRange(Date startDate, Date endDate) {
    // Unlike setDateRange, rejects null dates before anything is changed.
    ValidationUtils.checkNull(startDate);
    ValidationUtils.checkNull(endDate);

    setDateRange(startDate, endDate);
    customTimeLabel.setVisible(true);
  }

  public Date getStartDate() {

    return startDate;
  }

  public Date getEndDate() {

    return endDate;
  }

  /**
   * A range with no registered button leaves the header unchanged; any other range behaves as in
   * the button overload.
   */
  public void highlightTimeButton(ReportRange range) {
    JButton button = timeComponents.get(range);
    if (button != null) {
      highlightTimeButton(button);
    }
  }

}

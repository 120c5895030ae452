/*
 * Presents a dialog where the user picks a time window, either a preset of 1 hour, 1 day or 1 week
 * back from the service clock or a custom range from a popup, and then runs PfR site learning over
 * that window. Preset buttons and the popup's close listener both write the shared startDate and
 * endDate fields. The Learn button reads those fields and passes them as epoch milliseconds to the
 * IWAN semantics service inside a progress window. If sites come back, it opens the results dialog
 * and closes this one; otherwise it reports that none were found. Shortly after construction, the
 * 1 Day preset's first listener is fired so a range is already selected.
 */
package com.melritix.lanet.client.ui.pfr.semantics;

import com.jidesoft.swing.JideButton;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.CustomTimePopup;
import com.melritix.lanet.client.ui.reporting.PopupMenuListenerAdapter;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.pfr.IwanSemanticsReturnValueWrapper;
import com.melritix.lanet.commons.core.pfr.SiteStage;
import com.melritix.lanet.commons.core.report.ReportViewConstants;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IwanSemanticsRangeDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * The "hh" pattern is a 12-hour clock and "a" adds the AM/PM marker, so a time is rendered
     * like 02:05:09 PM.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("hh:mm:ss a");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/dd/yy");

    private final ClientServices services;
    /**
     * Holds the preset buttons and the custom button in on-screen order; it drives the button row
     * layout and the font reset in highlightTimeButton.
     */
    private final List<JComponent> timeComponents = new ArrayList<>();
    private final JLabel customTimeLabel = new JLabel("");
    private CustomTimePopup popup;
    /**
     * The preset whose first action listener setupDefaultButton fires once, so the dialog opens
     * with a range already chosen.
     */
    private JButton defaultTimeButton;
    private final Window parent;
    /**
     * Both stay null until a preset listener or the popup close listener sets them; the Learn
     * handler refuses to run while either is null.
     */
    private Date startDate;
    private Date endDate;

    public static void showDialog(final Window parent, ClientServices services) {
        // When the capability check returns false, the dialog is never built.
        if (!services.getClientActions().requireCapabilities(parent, Capability.MANAGE_TAGGING)) {
            return;
        }
        final IwanSemanticsRangeDialog dialog = new IwanSemanticsRangeDialog(parent, services);
        dialog.setName("pfrLearnSemanticsRangeDialog");
        dialog.setSize(new Dimension(400, 220));
        dialog.setTitle("Learn PfRv3 Settings");
        dialog.setLocationRelativeTo(parent);
        dialog.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        dialog.pack();
        dialog.setVisible(true);
    }

    public IwanSemanticsRangeDialog(Window owner, ClientServices services) {
        super(owner);
        this.parent = owner;
        this.services = services;
        final JPanel mainPanel = new JPanel();
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        // One growing column; rows beyond the three declared specs, such as cell 0 3 used for the
        // custom label, get MigLayout's default row constraints.
        mainPanel.setLayout(new MigLayout("", "[grow]", "[][][]"));

        // Label and Description
        JLabel lblPfrLearnSite = new JLabel("PfR Learn Site Details");
        lblPfrLearnSite.setFont(new Font("Verdana", Font.BOLD, 20));
        mainPanel.add(lblPfrLearnSite, "cell 0 0,growx");

        String description = "LiveNX will attempt to learn your existing PfR site details\nby analyzing flow data being sent. All PfR devices of an existing site\nmust be monitored by and exporting PfR flows to LiveNX in order to\nlearn the details of that site.";
        final JTextArea descriptionLabel = new JTextArea(description);
        // An alpha of 0 makes the background fully transparent. Disabling the text area keeps the
        // text read-only and out of focus traversal.
        descriptionLabel.setBackground(new Color(255, 255, 255, 0));
        descriptionLabel.setEnabled(false);
        mainPanel.add(descriptionLabel, "cell 0 1,grow");

        final JideButton oneHourButton = new JideButton("1 Hour");
        oneHourButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        oneHourButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // 3,600,000 ms. The popup is synced first so reopening Custom shows the same
                // window. The fields are set last, and the two methods read the clock separately,
                // so the popup and fields can differ by a few milliseconds.
                final long MILLI_HOUR = 3600 * 1000;
                setCustomDatesWithValues(MILLI_HOUR);
                highlightTimeButton(oneHourButton);
                setReportRangeFromCurrentTime(MILLI_HOUR);
            }
        });
        timeComponents.add(oneHourButton);
        oneHourButton.setButtonStyle(3);

        final JideButton oneDayButton = new JideButton("1 Day");
        oneDayButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        oneDayButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // 24 * 3600 * 1000 = 86,400,000 ms, evaluated in int arithmetic.
                final long MILLI_DAY = 24 * 3600 * 1000;
                setCustomDatesWithValues(MILLI_DAY);
                highlightTimeButton(oneDayButton);
                setReportRangeFromCurrentTime(MILLI_DAY);
            }
        });
        timeComponents.add(oneDayButton);
        oneDayButton.setButtonStyle(3);

        final JideButton oneWeekButton = new JideButton("1 Week");
        oneWeekButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        oneWeekButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still fits in an int.
                final long MILLI_WEEK = 7 * 24 * 3600 * 1000;
                setCustomDatesWithValues(MILLI_WEEK);
                highlightTimeButton(oneWeekButton);
                setReportRangeFromCurrentTime(MILLI_WEEK);
            }
        });
        timeComponents.add(oneWeekButton);
        oneWeekButton.setButtonStyle(3);

        defaultTimeButton = oneDayButton;

        final JideButton customButton = new JideButton(ReportRange.CUSTOM.getDisplayName());
        customButton.setFont(ReportViewConstants.TIME_LABEL_FONT);
        customButton.setButtonStyle(3);

        // The popup has to exist before the custom button's listener uses it, and it receives the
        // custom button so its close listener can highlight it.
        createTimePopup(customButton);
        customButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // Each click toggles the popup. Hiding it through this path also fires the close
                // listener, which applies the popup's dates.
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

        JPanel timeButtonsPanel = new JPanel();
        timeButtonsPanel.setOpaque(false);

        final BoxLayout timeButtonsLayout = new BoxLayout(timeButtonsPanel, BoxLayout.X_AXIS);
        timeButtonsPanel.setLayout(timeButtonsLayout);

        // A 10-pixel strut goes between neighbouring buttons only, never after the last one.
        for (Iterator<JComponent> iterator = timeComponents.listIterator(); iterator.hasNext(); ) {
            JComponent timeButton = iterator.next();
            timeButtonsPanel.add(timeButton);
            if (iterator.hasNext()) {
                timeButtonsPanel.add(Box.createHorizontalStrut(10));
            }
        }

        mainPanel.add(timeButtonsPanel, "cell 0 2,growy");
        mainPanel.add(customTimeLabel, "cell 0 3,growx");

        final JPanel buttonPanel = new JPanel();
        final FlowLayout flowLayout = (FlowLayout) buttonPanel.getLayout();
        flowLayout.setHgap(10);
        flowLayout.setAlignment(FlowLayout.RIGHT);
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);

        final JButton btnLearn = new JButton("Learn");
        btnLearn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both fields are normally set by the deferred default selection, so this branch
                // only triggers if that selection has not run or failed.
                if (startDate == null || endDate == null) {
                    final String msg = "Please select a time-range to analyze";
                    JOptionPane.showMessageDialog(IwanSemanticsRangeDialog.this, msg);
                } else {
                    // The service call runs inside the progress window titled "Gathering data...";
                    // the dialog work inside it is posted with invokeLater.
                    UiUtils.runWithProgressWindow(new Runnable() {
                        @Override
                        public void run() {
                            final IwanSemanticsReturnValueWrapper valueWrapper = services.getIwanSemanticsService()
                                    .startIwanSemanticsProcess(startDate.getTime(), endDate.getTime());

                            Map<String, SiteStage> storedSiteStages = valueWrapper.getSiteStageMap();
                            // An empty site-stage map means nothing was learned, so the user is
                            // shown the range that was searched, formatted with Date.toString.
                            if (storedSiteStages.size() > 0) {
                                // Close this dialog and launch IwanSemanticsDialog
                                launchResultsDialog(valueWrapper);
                                // The results dialog is owned by the parent window rather than
                                // this dialog, so disposing this one does not take it down.
                                dispose();
                                setVisible(false);
                            } else {
                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public void run() {
                                        JOptionPane.showMessageDialog(IwanSemanticsRangeDialog.this, "No PfR sites discovered for time range specified\n- Start: " + startDate.toString() + "\n- End: " + endDate.toString());
                                    }
                                });
                            }
                        }
                    }, IwanSemanticsRangeDialog.this, "Gathering data...");
                }
            }
        });
        buttonPanel.add(btnLearn);

        final JButton btnCancel = new JButton("Cancel");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
                setVisible(false);
            }
        });
        buttonPanel.add(btnCancel);

        setupDefaultButton();
    }

    /**
     * Posts the results dialog to the event thread; IwanSemanticsDialog receives the service
     * result unchanged.
     */
    private void launchResultsDialog(final IwanSemanticsReturnValueWrapper valueWrapper) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                IwanSemanticsDialog.showDialog(parent, services, valueWrapper);
            }
        });
    }

    /**
     * Ends the range at the time service's clock, not the local clock. For example, now =
     * 10,000,000 with one hour gives start 6,400,000 and end 10,000,000.
     */
    private void setReportRangeFromCurrentTime(long diffFromNow) {
        long now = services.getTimeService().getCurrentTimeMillis();

        endDate = new Date(now);
        startDate = new Date(now - diffFromNow);
    }

    /**
     * The locals shadow the fields on purpose: only the popup's pickers change here, and the range
     * fields are set separately by setReportRangeFromCurrentTime.
     */
    private void setCustomDatesWithValues(long diffFromNow) {
        long now = services.getTimeService().getCurrentTimeMillis();

        final Date startDate = new Date(now - diffFromNow);
        popup.setStartDate(startDate);
        final Date endDate = new Date(now);
        popup.setEndDate(endDate);
    }

    /**
     * Deferred until after the constructor returns. The listener is invoked with a null event,
     * which is safe because the preset listeners ignore it. Any exception is logged and leaves the
     * range unset.
     */
    private void setupDefaultButton() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    ActionListener[] actionListeners = defaultTimeButton.getActionListeners();
                    if (actionListeners.length > 0) {
                        actionListeners[0].actionPerformed(null);
                    }
                } catch (Exception e) {
                    LOGGER.error("", e);
                }
            }
        });
    }

    /**
     * Restores the normal font on every other time button, marks this one selected, and clears the
     * custom label unless this is the Custom button. It then repacks, because the font change can
     * alter the preferred sizes.
     */
    private void highlightTimeButton(final JButton button) {
        if (button == null) {
            return;
        }
        for (JComponent component : timeComponents) {
            if (!component.equals(button)) {
                component.setFont(ReportViewConstants.TIME_LABEL_FONT);
            }
        }
        final String buttonText = button.getText();
        if (!buttonText.equals(ReportRange.CUSTOM.getDisplayName())) {
            customTimeLabel.setText("");
        }
        button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);

        pack();
    }

    /**
     * Any hiding of the popup, whether by toggle or by clicking outside, replaces the current
     * range with the popup's values and marks Custom as selected.
     */
    private void createTimePopup(final JButton customTimeButton) {
        popup = new CustomTimePopup(services);
        popup.addPopupMenuListener(new PopupMenuListenerAdapter() {
            @Override
            public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
                // Each popup date is combined with its time-of-day picker, because the date
                // pickers carry only the day that the range should use.
                final Date startTime = createDate(popup.getStartTime(), popup.getStartDate().getTime());
                final Date endTime = createDate(popup.getEndTime(), popup.getEndDate().getTime());
                startDate = startTime;
                endDate = endTime;
                setCustomTimeLabel();
                customTimeLabel.setVisible(true);
                highlightTimeButton(customTimeButton);

                pack();
            }
        });
    }

    /**
     * Keeps the calendar day of timeMillis and copies the 12-hour HOUR, MINUTE, SECOND and AM_PM
     * from time, in the default time zone. For example, a day at midnight combined with a time of
     * 2:05:09 PM yields that day at 14:05:09. The milliseconds still come from timeMillis.
     */
    private Date createDate(Date time, long timeMillis) {
        final Date tempDate = time;
        final Calendar tempCalendar1 = Calendar.getInstance();
        final Calendar tempCalendar2 = Calendar.getInstance();
        tempCalendar1.setTimeInMillis(timeMillis);
        tempCalendar2.setTime(tempDate);

        tempCalendar1.set(Calendar.HOUR, tempCalendar2.get(Calendar.HOUR));
        tempCalendar1.set(Calendar.MINUTE, tempCalendar2.get(Calendar.MINUTE));
        tempCalendar1.set(Calendar.SECOND, tempCalendar2.get(Calendar.SECOND));
        tempCalendar1.set(Calendar.AM_PM, tempCalendar2.get(Calendar.AM_PM));

        return tempCalendar1.getTime();
    }

    /**
     * Produces text shaped like "MM/dd/yy, hh:mm:ss a to MM/dd/yy, hh:mm:ss a". Both fields must
     * be non-null, which holds here because the close listener sets them just before calling this.
     */
    public void setCustomTimeLabel() {
        final String startDateString = DATE_FORMAT.format(startDate);
        final String endDateString = DATE_FORMAT.format(endDate);
        final String startTimeString = TIME_FORMAT.format(startDate);
        final String endTimeString = TIME_FORMAT.format(endDate);

        String dateString = startDateString + ", " + startTimeString;
        dateString = dateString + " to " + endDateString + ", " + endTimeString;

        customTimeLabel.setText(dateString);
    }

}

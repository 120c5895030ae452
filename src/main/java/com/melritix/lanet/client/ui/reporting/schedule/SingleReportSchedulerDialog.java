/*
 * A modal dialog that adds one custom report to, or removes it from, the hourly, daily, weekly and
 * monthly lists of the shared report schedule. The constructor reads the saved schedule from the
 * report manager and ticks each box whose list holds a report with the same name. It records those
 * starting states, and OK stays disabled until at least one box differs from them. On OK, the
 * listener rereads the schedule and rebuilds the four lists from the boxes. It carries the
 * remaining settings into a new schedule and saves it asynchronously under a progress window;
 * success reschedules and closes, and failure logs and shows an error.
 */
package com.melritix.lanet.client.ui.reporting.schedule;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.report.ReportScheduleUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SingleReportSchedulerDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final CustomReport report;

    private final JCheckBox hourlyBox = new JCheckBox("Hourly");
    private final JCheckBox dailyBox = new JCheckBox("Daily");
    private final JCheckBox weeklyBox = new JCheckBox("Weekly");
    private final JCheckBox monthlyBox = new JCheckBox("Monthly");
    private final JButton okBtn = new JButton("OK");
    private final JButton cancelBtn = new JButton("Cancel");

    /**
     * Box states as loaded from the saved schedule, fixed after construction; they only decide
     * whether OK is enabled and play no part in building the saved schedule.
     */
    private final boolean oldHourlyValue;
    private final boolean oldDailyValue;
    private final boolean oldWeeklyValue;
    private final boolean oldMonthlyValue;

    public SingleReportSchedulerDialog(final JFrame parent, final ClientServices services, final CustomReport report) {
        super(parent);
        // Both arguments are checked before use, since the title and the schedule lookup below
        // dereference them immediately.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(report);

        this.services = services;
        this.report = report;

        setTitle(String.format("Schedule %s", report.getName()));
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png")
                .getImage());
        // Document modality blocks input to the parent frame and other windows sharing its
        // top-level ancestor while this dialog is open.
        setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);

        JPanel panel = new JPanel();
        // Rows 0 and 2 (the prompt label and the HTML note) are fixed at 20 pixels, with 5-pixel
        // gaps between rows.
        panel.setLayout(new MigLayout("", "[]", "[20!]5[]5[20!]5[]"));

        panel.add(new JLabel("Schedule this report:"), "cell 0 0");

        JPanel dailyWeeklyMonthlyButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 5));
        dailyWeeklyMonthlyButtonPanel.add(hourlyBox);
        dailyWeeklyMonthlyButtonPanel.add(dailyBox);
        dailyWeeklyMonthlyButtonPanel.add(weeklyBox);
        dailyWeeklyMonthlyButtonPanel.add(monthlyBox);

        // This snapshot only seeds the initial box states; the OK listener fetches the schedule
        // again when saving.
        ReportSchedule oldSchedule = services.getReportManager().getReportSchedule();

        // Membership is matched by report name, not by object identity, so any entry with the same
        // name ticks the box; the loop stops at the first hit because one match is enough.
        for (CustomReport cs : oldSchedule.getHourlyReports()) {
            if (cs.getName().equals(report.getName())) {
                hourlyBox.setSelected(true);
                break;
            }
        }

        for (CustomReport cs : oldSchedule.getDailyReports()) {
            if (cs.getName().equals(report.getName())) {
                dailyBox.setSelected(true);
                break;
            }
        }

        for (CustomReport cs : oldSchedule.getWeeklyReports()) {
            if (cs.getName().equals(report.getName())) {
                weeklyBox.setSelected(true);
                break;
            }
        }

        for (CustomReport cs : oldSchedule.getMonthlyReports()) {
            if (cs.getName().equals(report.getName())) {
                monthlyBox.setSelected(true);
                break;
            }
        }

        // Captured after the loops so they reflect the saved state, and before the listeners are
        // attached so the setSelected calls above never touch the OK button.
        oldHourlyValue = hourlyBox.isSelected();
        oldDailyValue = dailyBox.isSelected();
        oldWeeklyValue = weeklyBox.isSelected();
        oldMonthlyValue = monthlyBox.isSelected();

        // Recomputes from all four boxes rather than toggling a flag, so undoing a change disables
        // OK again; for example, with only daily saved, ticking weekly enables OK and unticking it
        // leaves every box equal to its start, which disables it.
        ItemListener okBtnListener = new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent event) {
                if (event.getStateChange() == ItemEvent.SELECTED || event.getStateChange() == ItemEvent.DESELECTED) {
                    boolean isEnabled = false;
                    isEnabled |= (oldHourlyValue != hourlyBox.isSelected());
                    isEnabled |= (oldDailyValue != dailyBox.isSelected());
                    isEnabled |= (oldWeeklyValue != weeklyBox.isSelected());
                    isEnabled |= (oldMonthlyValue != monthlyBox.isSelected());
                    okBtn.setEnabled(isEnabled);
                }
            }
        };

        hourlyBox.addItemListener(okBtnListener);
        dailyBox.addItemListener(okBtnListener);
        weeklyBox.addItemListener(okBtnListener);
        monthlyBox.addItemListener(okBtnListener);

        panel.add(dailyWeeklyMonthlyButtonPanel, "cell 0 1, grow");

        JEditorPane editorPane = new JEditorPane();
        editorPane.setOpaque(false);
        // Fixing the width at 350 pixels before setting the text gives the HTML a width to wrap
        // within.
        editorPane.setSize(350, Integer.MAX_VALUE);
        // JEditorPane only fires hyperlink events when it is not editable, so this is required for
        // the link below to work.
        editorPane.setEditable(false);
        editorPane.setContentType("text/html");
        String msg = "<span style=\"font-family: Tahoma; font-size:11pt; text-decoration: none\">" +
                "See <a href=\"\">Report Scheduling</a> dialog for details on the scheduled time." +
                "</span>";
        editorPane.setText(msg);
        // The link's href is empty; the listener ignores the URL and opens the full scheduling
        // dialog on any activation.
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(final HyperlinkEvent event) {
                if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    ReportScheduleDialogUtils.showReportSchedulingDialog(SingleReportSchedulerDialog.this, services);
                }
            }
        });

        panel.add(editorPane, "cell 0 2");

        panel.add(new JLabel("*Flow search filters are not applied for long term reports"), "cell 0 3");

        // Starts disabled because nothing differs from the saved state yet.
        okBtn.setEnabled(false);
        okBtn.addActionListener(new OkButtonActionListener());

        // Gives OK the same preferred size as Cancel so the two buttons match.
        okBtn.setPreferredSize(cancelBtn.getPreferredSize());
        cancelBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent event) {
                dispose();
            }
        });

        JPanel okCancelButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 5));
        okCancelButtonPanel.add(okBtn);
        okCancelButtonPanel.add(cancelBtn);
        panel.add(okCancelButtonPanel, "cell 0 4, grow");

        // Bound with onKeyRelease true, so the action fires when Enter is released; it clicks OK
        // only while OK is enabled, and doClick runs the same listener as a mouse press.
        KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(enter, "ok");
        getRootPane().getActionMap().put("ok", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (okBtn.isEnabled()) {
                    okBtn.doClick();
                }
            }
        });

        // Escape goes through the Cancel button, so it closes the dialog by the same path as
        // clicking Cancel.
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                cancelBtn.doClick();
            }
        });

        setContentPane(panel);
        // The window's close box also disposes the dialog without saving, matching Cancel.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /**
     * Builds and saves the edited schedule; it runs only when OK is clicked or Enter is released
     * while OK is enabled.
     */
    private class OkButtonActionListener implements ActionListener {
        @Override
        public void actionPerformed(final ActionEvent event) {

            // Fetched again rather than reusing the constructor's snapshot, so changes saved since
            // the dialog opened, such as through the scheduling dialog behind the link, are kept.
            final ReportSchedule currentReportSchedule = services.getReportManager().getReportSchedule();

            // Each list is copied into a new ArrayList so adding never mutates the current
            // schedule's list. Three cases: ticked and absent, append; ticked and present, keep as
            // is; unticked, the list returned by removeReport replaces the local one.
            List<CustomReport> hourlyReports = new ArrayList<CustomReport>(currentReportSchedule.getHourlyReports());
            if (hourlyBox.isSelected() && !ReportScheduleUtils.hasReport(hourlyReports, report)) {
                hourlyReports.add(report);
            } else if (!hourlyBox.isSelected()) {
                hourlyReports = ReportScheduleUtils.removeReport(hourlyReports, report);
            }

            List<CustomReport> dailyReports = new ArrayList<CustomReport>(currentReportSchedule.getDailyReports());
            if (dailyBox.isSelected() && !ReportScheduleUtils.hasReport(dailyReports, report)) {
                dailyReports.add(report);
            } else if (!dailyBox.isSelected()) {
                dailyReports = ReportScheduleUtils.removeReport(dailyReports, report);
            }

            List<CustomReport> weeklyReports = new ArrayList<CustomReport>(currentReportSchedule.getWeeklyReports());
            if (weeklyBox.isSelected() && !ReportScheduleUtils.hasReport(weeklyReports, report)) {
                weeklyReports.add(report);
            } else if (!weeklyBox.isSelected()) {
                weeklyReports = ReportScheduleUtils.removeReport(weeklyReports, report);
            }

            List<CustomReport> monthlyReports = new ArrayList<CustomReport>(currentReportSchedule.getMonthlyReports());
            if (monthlyBox.isSelected() && !ReportScheduleUtils.hasReport(monthlyReports, report)) {
                monthlyReports.add(report);
            } else if (!monthlyBox.isSelected()) {
                monthlyReports = ReportScheduleUtils.removeReport(monthlyReports, report);
            }

            // Only the four report lists differ from the current schedule; every other argument is
            // passed through from it.
            final ReportSchedule newSchedule = new ReportSchedule(
                    hourlyReports,
                    dailyReports,
                    weeklyReports,
                    monthlyReports,
                    currentReportSchedule.getScheduledTime(),
                    currentReportSchedule.getStartTime(),
                    currentReportSchedule.getEndTime(),
                    currentReportSchedule.isEmailEnabled(),
                    currentReportSchedule.getEmailAddresses(),
                    currentReportSchedule.getMaxRows(),
                    currentReportSchedule.isUseAttachments(),
                    currentReportSchedule.isUseCollate(),
                    currentReportSchedule.getCollationType(),
                    currentReportSchedule.getWeeklyReportType(),
                    currentReportSchedule.getWeeklyScheduledTime(),
                    currentReportSchedule.getMonthlyScheduledTime(),
                    currentReportSchedule.getCollationGroups()
            );

            // The save is wrapped in a Runnable so runWithProgressWindow can run it behind a
            // progress window titled over this dialog.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    services.getReportManager().setReportSchedule(newSchedule, new AsyncCallback<Void>() {
                        @Override
                        public void onSuccess(final Void result) {
                            // The report scheduler is called and the dialog disposed only once the
                            // save succeeds; on failure neither happens.
                            services.getReportScheduler().schedule(null);
                            dispose();
                        }

                        @Override
                        public void onFailure(final Throwable throwable) {
                            // The failure is logged and an error dialog is shown over this dialog,
                            // which stays open with the boxes as the user left them so OK can be
                            // pressed again.
                            LOGGER.warn("Failed to save report schedule.", throwable);
                            String msg = "There was a problem saving the report schedule. Please try again.";
                            services.getClientActions().showErrorDialog(SingleReportSchedulerDialog.this, "Error Saving Report Schedule", msg);
                        }
                    });
                }
            };
            UiUtils.runWithProgressWindow(r, SingleReportSchedulerDialog.this, "Saving Report Schedule");
        }
    }
}

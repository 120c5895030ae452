/*
 * Builds a modal editor over the ReportSchedule read from the report manager: the table panel, the
 * time panel and the e-mail controls are filled from it. Edits in the time panel's spinners and
 * combos, the recipients field and the e-mail check box and combos all run validateFields, which
 * updates the error label and enables Save only with access, valid time fields and valid
 * addresses. Save builds a new ReportSchedule from every control plus the stored collation groups
 * and sends it asynchronously under a progress window. On success the scheduler is run again and
 * the dialog closes; on failure an error dialog appears and the dialog stays open.
 */
package com.melritix.lanet.client.ui.reporting.schedule;

import com.jidesoft.swing.JideTitledBorder;
import com.jidesoft.swing.PartialEtchedBorder;
import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.reporting.schedule.collate.EditAllCollationGroupsDialog;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.tech.reporting.ScheduledReportCollationType;
import com.melritix.lanet.commons.email.SmtpConfig;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Edits the whole report schedule: which custom reports run hourly, daily, weekly and monthly
 * (ReportScheduleTablePanel), when they run (ReportSchedulePanel), and how the results are e-mailed
 * and collated. The dialog is modal so the caller can release the SCHEDULE_REPORTS access once it
 * closes. Without that access the schedule is shown read-only: Save stays disabled.
 */
public class ReportScheduleDialog extends JDialog {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String TITLE = "Report Scheduling";

    private final ClientServices services;
    private final SmtpConfig smtpConfig;
    /**
     * Fixed for the dialog's life; validateFields ANDs it into Save's enabled state, so no edit
     * can enable Save without it.
     */
    private final boolean haveCapabilityAccess;

    private final ReportScheduleTablePanel tablePanel;
    private final ReportSchedulePanel schedulePanel;

    private final JCheckBox emailEnabledBox = new JCheckBox("E-mail reports when they are created");
    private final JTextField emailAddressesField = new JTextField(30);
    /**
     * Starts at 200 with a range of 1 to 100000 and a step of 10.
     */
    private final JSpinner maxRowsSpinner = new JSpinner(new SpinnerNumberModel(200, 1, 100000, 10));
    private final JCheckBox useAttachmentsBox = new JCheckBox("Send reports as attachments");
    private final JCheckBox collateBox = new JCheckBox("Collate reports into one e-mail");
    private final JComboBox<ScheduledReportCollationType> collationTypeCombo = new JComboBox<>(ScheduledReportCollationType.values());
    private final JButton editGroupsButton = new JButton("Edit Groups...");
    /**
     * A single space rather than empty text keeps the label's line height when there is no error;
     * validateFields writes the space back for the same reason.
     */
    private final JLabel emailErrorLabel = new JLabel(" ");

    private final JButton saveButton = new JButton("Save");
    private final JButton cancelButton = new JButton("Cancel");

    /**
     * @param smtpConfig the mail server settings, or null when no mail server is configured; the
     *                   e-mail options can still be edited, a warning says reports will not be sent
     */
    public ReportScheduleDialog(ClientServices services, SmtpConfig smtpConfig, boolean haveCapabilityAccess) {
        ValidationUtils.checkNull(services);
        this.services = services;
        this.smtpConfig = smtpConfig;
        this.haveCapabilityAccess = haveCapabilityAccess;

        setTitle(TITLE);
        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        // Read once here to fill the controls; save() reads the schedule again to take the
        // collation groups as currently stored.
        ReportSchedule schedule = services.getReportManager().getReportSchedule();
        tablePanel = new ReportScheduleTablePanel(services);
        schedulePanel = new ReportSchedulePanel(schedule);
        schedulePanel.setScheduledWeeklyReport(schedule);

        JPanel content = new JPanel(new MigLayout("", "[fill,grow]", "[fill,grow][][][]"));
        // The bounds "150:250:" give the table a minimum height of 150 and a preferred one of 250
        // with no maximum, and the fill,grow row lets it take extra height when the dialog is
        // resized.
        content.add(tablePanel, "cell 0 0, h 150:250:");
        content.add(schedulePanel, "cell 0 1");
        content.add(createEmailPanel(schedule), "cell 0 2");
        content.add(createButtonPanel(), "cell 0 3");

        // The e-mail controls were filled before any listener was attached, so no listener ran for
        // the loaded values; the two calls after this set the enabled states, the error label and
        // Save from them.
        initListeners();
        updateEmailFieldsEnabled();
        validateFields();

        setContentPane(content);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        pack();
    }

    private JComponent createEmailPanel(ReportSchedule schedule) {
        emailEnabledBox.setSelected(schedule.isEmailEnabled());
        // Stored recipients are joined with a comma and a space, which parseEmailAddresses splits
        // back into the same entries.
        emailAddressesField.setText(String.join(", ", schedule.getEmailAddresses()));
        emailAddressesField.setToolTipText("Separate addresses with commas, semicolons or spaces");
        // A stored count of 0 or less is shown as 1, the spinner's minimum.
        maxRowsSpinner.setValue(schedule.getMaxRows() > 0 ? schedule.getMaxRows() : 1);
        useAttachmentsBox.setSelected(schedule.isUseAttachments());
        collateBox.setSelected(schedule.isUseCollate());
        collationTypeCombo.setSelectedItem(schedule.getCollationType());
        collationTypeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
        emailErrorLabel.setForeground(Color.RED);

        JPanel panel = new JPanel(new MigLayout("", "[][grow,fill]", ""));
        panel.setBorder(new JideTitledBorder(new PartialEtchedBorder(PartialEtchedBorder.LOWERED, 15), "E-mail Options"));
        // The warning shows when there is no config, no server address, or one that is blank once
        // trimmed; the e-mail controls are added below it either way.
        if (smtpConfig == null || smtpConfig.getServerAddress() == null || smtpConfig.getServerAddress().trim().isEmpty()) {
            JLabel warning = new JLabel("No mail server is configured; scheduled reports will not be e-mailed until one is set up.");
            warning.setForeground(Color.RED);
            panel.add(warning, "span 2, wrap");
        }
        panel.add(emailEnabledBox, "span 2, wrap");
        panel.add(new JLabel("Recipients:"));
        panel.add(emailAddressesField, "wrap");
        panel.add(new JLabel("Maximum rows per report:"));
        JPanel rowsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        rowsPanel.add(maxRowsSpinner);
        panel.add(rowsPanel, "wrap");
        panel.add(useAttachmentsBox, "span 2, wrap");
        JPanel collatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        collatePanel.add(collateBox);
        collatePanel.add(collationTypeCombo);
        collatePanel.add(editGroupsButton);
        panel.add(collatePanel, "span 2, wrap");
        panel.add(emailErrorLabel, "span 2");
        return panel;
    }

    private JComponent createButtonPanel() {
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                save();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dispose();
            }
        });
        // Save takes Cancel's preferred size so both buttons have the same width.
        saveButton.setPreferredSize(cancelButton.getPreferredSize());
        if (!haveCapabilityAccess) {
            saveButton.setToolTipText("You do not have access to schedule reports");
        }

        // The true flag fires the binding on key release; WHEN_IN_FOCUSED_WINDOW makes Escape work
        // whichever child has focus, and doClick routes it through Cancel's dispose.
        KeyStroke escape = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(escape, "close");
        getRootPane().getActionMap().put("close", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                cancelButton.doClick();
            }
        });

        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        panel.add(saveButton);
        panel.add(cancelButton);
        return panel;
    }

    private void initListeners() {
        schedulePanel.addChangeListenerToSpinners(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                validateFields();
            }
        });
        schedulePanel.addItemListenerToComboBoxes(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                validateFields();
            }
        });
        // One listener serves all three controls because each can change which e-mail controls are
        // enabled, and turning e-mail on makes an empty recipient list an error.
        ItemListener emailListener = new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                updateEmailFieldsEnabled();
                validateFields();
            }
        };
        emailEnabledBox.addItemListener(emailListener);
        collateBox.addItemListener(emailListener);
        // The collation type matters because only CUSTOM enables the Edit Groups button.
        collationTypeCombo.addItemListener(emailListener);
        // Every text change, typed or pasted, revalidates, so the error label and Save follow the
        // field as it is edited.
        emailAddressesField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
            @Override
            public void insertUpdate(javax.swing.event.DocumentEvent e) {
                validateFields();
            }

            @Override
            public void removeUpdate(javax.swing.event.DocumentEvent e) {
                validateFields();
            }

            @Override
            public void changedUpdate(javax.swing.event.DocumentEvent e) {
                validateFields();
            }
        });
        editGroupsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The groups dialog saves the collation groups itself; save() re-reads them.
                EditAllCollationGroupsDialog.createDialog(ReportScheduleDialog.this, true, services);
            }
        });
    }

    private void updateEmailFieldsEnabled() {
        boolean email = emailEnabledBox.isSelected();
        emailAddressesField.setEnabled(email);
        maxRowsSpinner.setEnabled(email);
        useAttachmentsBox.setEnabled(email);
        collateBox.setEnabled(email);
        // The combo needs e-mail and collation both on; the groups button also needs the CUSTOM
        // type, so e-mail on, collate on and any other type enables the combo but not the button.
        collationTypeCombo.setEnabled(email && collateBox.isSelected());
        editGroupsButton.setEnabled(email && collateBox.isSelected()
                && collationTypeCombo.getSelectedItem() == ScheduledReportCollationType.CUSTOM);
    }

    /**
     * Splits the recipients field on commas, semicolons and whitespace, dropping empty entries.
     */
    static List<String> parseEmailAddresses(String text) {
        List<String> addresses = new ArrayList<>();
        if (text == null) {
            return addresses;
        }
        // Any run of commas, semicolons and whitespace counts as one separator, so "a, b;;c" gives
        // three parts; a leading separator or an empty field gives an empty part, which the check
        // below drops.
        for (String part : text.split("[,;\\s]+")) {
            if (!part.isEmpty()) {
                addresses.add(part);
            }
        }
        return addresses;
    }

    /**
     * Returns an error message for the first invalid address, or null when all are valid. E-mail
     * needs at least one recipient when it is enabled.
     */
    private String validateEmailAddresses() {
        List<String> addresses = parseEmailAddresses(emailAddressesField.getText());
        // An empty list is an error only while e-mail is enabled; the loop below still checks any
        // addresses typed, so an invalid one keeps Save disabled even with e-mail off.
        if (emailEnabledBox.isSelected() && addresses.isEmpty()) {
            return "Enter at least one e-mail recipient.";
        }
        for (String address : addresses) {
            try {
                // The constructor parses the text and validate() adds stricter syntax checks;
                // either throws AddressException, and the first bad entry ends the loop with its
                // message.
                new InternetAddress(address).validate();
            } catch (AddressException e) {
                return String.format("\"%s\" is not a valid e-mail address.", address);
            }
        }
        return null;
    }

    private void validateFields() {
        // The time panel validates its own fields first so areFieldsValid below reflects their
        // current values.
        schedulePanel.validateFields();
        String emailError = validateEmailAddresses();
        emailErrorLabel.setText(emailError == null ? " " : emailError);
        // All three conditions must hold; any one false disables Save.
        saveButton.setEnabled(haveCapabilityAccess && schedulePanel.areFieldsValid() && emailError == null);
    }

    private void save() {
        // Re-running the checks bases the decision on the fields as they are now, not on the
        // result of the last listener call; when Save would be disabled it returns without a
        // message.
        validateFields();
        if (!saveButton.isEnabled()) {
            return;
        }
        // Collation groups are edited and saved by their own dialog, so they come from the
        // schedule currently stored rather than from the one read when this dialog opened.
        final ReportSchedule current = services.getReportManager().getReportSchedule();
        final ReportSchedule newSchedule = new ReportSchedule(
                tablePanel.getAllHourlyReports(),
                tablePanel.getAllDailyReports(),
                tablePanel.getAllWeeklyReports(),
                tablePanel.getAllMonthlyReports(),
                schedulePanel.getDailyScheduledTime(),
                schedulePanel.getStartTimeForDailyReport(),
                schedulePanel.getEndTimeForDailyReport(),
                emailEnabledBox.isSelected(),
                parseEmailAddresses(emailAddressesField.getText()),
                ((Number) maxRowsSpinner.getValue()).intValue(),
                useAttachmentsBox.isSelected(),
                collateBox.isSelected(),
                (ScheduledReportCollationType) collationTypeCombo.getSelectedItem(),
                schedulePanel.getWeeklyReportType(),
                schedulePanel.getWeeklyScheduledTime(),
                schedulePanel.getMonthlyScheduledTime(),
                current.getCollationGroups());

        // The callback disposes the dialog only on success, so after a failure the edits stay in
        // place for another try.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                services.getReportManager().setReportSchedule(newSchedule, new AsyncCallback<Void>() {
                    @Override
                    public void onSuccess(final Void result) {
                        // The scheduler is run again only after the schedule is stored, so it
                        // works from the saved schedule rather than one that failed to save.
                        services.getReportScheduler().schedule(null);
                        dispose();
                    }

                    @Override
                    public void onFailure(final Throwable throwable) {
                        LOGGER.warn("Failed to save report schedule.", throwable);
                        // The error dialog is parented to this dialog, which is still open at this
                        // point.
                        services.getClientActions().showErrorDialog(ReportScheduleDialog.this, "Error Saving Report Schedule",
                                "There was a problem saving the report schedule. Please try again.");
                    }
                });
            }
        };
        UiUtils.runWithProgressWindow(r, ReportScheduleDialog.this, "Saving Report Schedule");
    }
}

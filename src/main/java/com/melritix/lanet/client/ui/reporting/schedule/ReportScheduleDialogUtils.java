/*
 * Opens the report scheduling dialog after asking the client actions for the SCHEDULE_REPORTS
 * capability. If the user does not continue past that prompt, nothing else happens. Otherwise the
 * SMTP settings are loaded under a progress window, and the dialog is built with them and with
 * whether the capability was actually granted. The capability access obtained is released in every
 * path that follows the prompt.
 */
package com.melritix.lanet.client.ui.reporting.schedule;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.email.AppMailerConfig;
import com.melritix.lanet.commons.email.SmtpConfig;

import java.awt.Window;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportScheduleDialogUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    private ReportScheduleDialogUtils() {
    }

    public static void showReportSchedulingDialog(final Window parent, final ClientServices services) {
        ValidationUtils.checkNull(services);
        ImmutablePair<Boolean, Set<Capability>> pair = services.getClientActions().requireCapabilityAccessWithContinuationPrompt(
                parent, Capability.SCHEDULE_REPORTS);
        // A false first value means the user did not continue; the method returns before the try
        // block, so no release is attempted.
        if (!pair.getFirst()) {
            return;
        }
        final Set<Capability> access = pair.getSecond();
        // The dialog is opened even when the returned set lacks the capability; this boolean tells
        // it which case applies.
        final boolean haveCapabilityAccess = access.contains(Capability.SCHEDULE_REPORTS);

        try {
            SmtpConfig smtpConfig = UiUtils.runWithProgressWindow(new Callable<SmtpConfig>() {
                @Override
                public SmtpConfig call() throws Exception {
                    final AppMailerConfig config = services.getAppMailer().getAppMailerConfig();
                    // A missing mailer config gives a null SmtpConfig, which is passed on to the
                    // dialog as it is.
                    return config == null ? null : config.getSmtpConfig();
                }
            }, parent, "Loading...", false);

            final ReportScheduleDialog frame = new ReportScheduleDialog(services, smtpConfig, haveCapabilityAccess);
            frame.setLocationRelativeTo(parent);
            frame.setVisible(true);
        } catch (Exception e) {
            String msg = "Failed to get mail configuration";
            LOGGER.error(msg, e);
            JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
            return;
        } finally {
            // Runs both after setVisible returns and after the error path, so the granted access
            // is never left held.
            services.getClientActions().releaseCapabilityAccess(access);
        }

    }
}

/*
 * Sends one email through AppMailer, with addresses taken from the recipient and content taken
 * from the payload by an EmailMessageTranslator. When sending a FileResult fails with a
 * MailException, it calls itself again with a smaller payload: first without PDF attachments, then
 * as a MessageResult with no attachments. An authentication failure is logged and not retried. A
 * missing address list or body is rejected with IllegalArgumentException.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.MailException;
import com.melritix.lanet.commons.email.MessageContent;
import com.melritix.lanet.server.core.resultstore.BufferedResult;
import com.melritix.lanet.server.core.resultstore.FileResult;
import com.melritix.lanet.server.core.resultstore.MessageResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.mail.AuthenticationFailedException;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailNotifier extends Notifier {
    private static final Logger LOGGER = LogManager.getLogger();

    private final AppMailer appMailer;
    private final EmailMessageTranslator translator;

    public EmailNotifier(AppMailer appMailer, EmailMessageTranslator translator) {
        super(translator);
        ValidationUtils.checkNull(appMailer);
        ValidationUtils.checkNull(translator);
        this.appMailer = appMailer;
        this.translator = translator;
    }

    @Override
    public void notify(Subject subject, Recipient recipient, Object payload) {
        final List<Address> emailRecipients = translator.parseTargetFromRecipient(recipient);
        // The body is parsed before the address check, so a failure inside the translator surfaces
        // before the missing-address error.
        final MessageContent content = translator.parseBodyFromPayload(recipient, payload);

        if (emailRecipients == null || emailRecipients.isEmpty()) {
            throw new IllegalArgumentException("No valid addresses found from recipient");
        }

        if (content != null) {
            try {
                appMailer.sendMail(emailRecipients, content);
            } catch (AuthenticationFailedException e) {
                // Authentication failures are only logged and never reach the attachment-dropping
                // retries below.
                LOGGER.error("Unable to authenticate with the SMTP service", e);
            } catch (MailException mailException) {
                // If email could not be sent, try sending again but without email attachment
                if (payload instanceof FileResult) {
                    final FileResult fileResult = (FileResult) payload;
                    final BufferedResult bufferedResult = fileResult.getBufferedResult();
                    final String reportName = bufferedResult.getMetadata().getName();
                    final UUID reportId = bufferedResult.getMetadata().getId();
                    // The note names the report by its ID, or "Unknown ID", followed by its name.
                    // It is logged and carried into the message of the resent email.
                    String message = "Problem sending email notification with attachment for report " +
                            (reportId == null ? "Unknown ID" : reportId.toString()) +
                            (reportName == null ? "Unknown name" : reportName);

                    if (mailException.getCause() != null) {
                        String causeMessage = mailException.getCause().getMessage();
                        if (causeMessage != null && !causeMessage.isEmpty()) {
                            message += " due to " + causeMessage;
                        }
                    }

                    LOGGER.info(message);

                    // Remove pdf reports as attachments
                    List<File> fileList = new ArrayList<>(fileResult.getFileList());
                    // Works on a copy, so the original FileResult's list is left as it was. The
                    // extension test ignores case, so report.PDF is removed as well.
                    boolean removed = fileList.removeIf(file ->
                            "pdf".equalsIgnoreCase(FilenameUtils.getExtension(file.getName())));
                    // Example: [report.pdf, data.csv] is resent with [data.csv]. If that also
                    // fails, nothing is removed, so the next attempt takes the attachment-free
                    // branch. A failing MessageResult is only logged, which caps the chain at
                    // three sends.
                    if (removed && !fileList.isEmpty()) {
                        LOGGER.info("Resending email notification without PDF attachment.");
                        final FileResult fileResultWithoutPdf = new FileResult(bufferedResult);
                        fileResultWithoutPdf.setFileList(fileList);
                        fileResultWithoutPdf.setMessage(message + ". This email was resent without PDF attachment.");
                        notify(subject, recipient, fileResultWithoutPdf);
                    // If only PDF report file, or other unknown file types, are being attached
                    } else {
                        LOGGER.info("Resending email notification without attachment.");
                        final MessageResult messageResult = new MessageResult(bufferedResult,
                                message + ". This email was resent without attachment.");
                        notify(subject, recipient, messageResult);
                    }
                } else {
                    // Payloads other than FileResult, including the MessageResult retry, end here
                    // with the failure logged.
                    LOGGER.error("Problem sending email notification", mailException);
                }
            }
        } else {
            throw new IllegalArgumentException("No body found.");
        }
    }
}

/*
 * Sends an alert as an email to a fixed recipient list, which the constructor builds once from the
 * courier options. deliver turns the alert into message content through the formatter and cuts the
 * subject to at most 100 characters. It hands the message to the mailer only when there are
 * recipients, a body and a configured mailer. A missing body or an unconfigured mailer is only
 * logged, while authentication and mail failures reach the caller as recoverable exceptions.
 */
package com.melritix.lanet.server.core.alerts2.couriers.email;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.email.Address;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.commons.email.MailException;
import com.melritix.lanet.commons.email.MessageContent;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourier;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

import java.util.List;

import javax.mail.AuthenticationFailedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PagerDutyEmailAlertCourier implements AlertCourier {
   private static final Logger LOGGER = LogManager.getLogger();
   private static final int MAX_SUBJECT_LENGTH = 100;
   private final AppMailer appMailer;
   private final AlertEmailFormatter alertEmailFormatterManager;
   private final List<Address> addresses;

   public PagerDutyEmailAlertCourier(AppMailer appMailer, EmailCourierOptions courierOptions, AlertEmailFormatter alertEmailFormatterManager) {
      ValidationUtils.checkNull(appMailer);
      ValidationUtils.checkNull(courierOptions);
      ValidationUtils.checkNull(alertEmailFormatterManager);
      this.appMailer = appMailer;
      this.alertEmailFormatterManager = alertEmailFormatterManager;
      // Each recipient is turned into an Address here, once, not on every delivery, and the result
      // is held in an immutable list.
      this.addresses = courierOptions.getRecipientList().stream().map(Address::new).collect(ImmutableCollectors.toImmutableList());
   }

   @Override
   public void deliver(AlertDto<?> data) throws AlertCourier.RecoverableException {
      // With no recipients, deliver does nothing at all and the formatter is never called.
      if (!this.addresses.isEmpty()) {
         MessageContent messageContent = this.alertEmailFormatterManager.createMessageContent(data);
         String subject = messageContent.getSubject();
         // For example, a 130-character subject keeps its first 100 characters; the content object
         // is changed in place before sending.
         if (subject.length() > MAX_SUBJECT_LENGTH) {
            subject = subject.substring(0, MAX_SUBJECT_LENGTH);
            messageContent.setSubject(subject);
         }

         // The message is dropped only when both the plain and the HTML body are null; either one
         // alone is enough to send.
         if (messageContent.getPlainBody() == null && messageContent.getHtmlBody() == null) {
            LOGGER.error("Encountered a message with null content.");
         } else if (this.appMailer.isConfigured()) {
            try {
               this.appMailer.sendMail(this.addresses, messageContent);
            } catch (AuthenticationFailedException | MailException e) {
               // Both failure types are wrapped in the courier's RecoverableException, so the
               // caller sees a single exception type.
               throw new AlertCourier.RecoverableException(e);
            }
         } else {
            LOGGER.error("Mail server not configured.");
         }
      }

   }

   @Override
   public AlertCourierType getAlertCourierType() {
      return AlertCourierType.PAGER_DUTY_EMAIL;
   }

   @Override
   public void shutdown() {
   }
}

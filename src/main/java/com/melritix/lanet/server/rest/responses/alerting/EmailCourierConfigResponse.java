/*
 * Exposes the email recipient list from an alert courier's options as a REST response.
 */
package com.melritix.lanet.server.rest.responses.alerting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;

import java.util.List;

public class EmailCourierConfigResponse implements AlertCourierConfigResponse {

    private List<String> recipients;

    /**
     * The options must pass the null check before the recipient list is read, and the list is
     * stored as returned.
     */
    public EmailCourierConfigResponse(EmailCourierOptions emailCourierOptions) {
        ValidationUtils.checkNull(emailCourierOptions);
        this.recipients = emailCourierOptions.getRecipientList();
    }

    public List<String> getRecipients() {
        return recipients;
    }
}

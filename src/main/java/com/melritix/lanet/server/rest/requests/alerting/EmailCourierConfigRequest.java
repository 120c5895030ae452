/*
 * Holds the email recipients used as the config of the PAGER_DUTY_EMAIL courier type.
 */
package com.melritix.lanet.server.rest.requests.alerting;

import java.util.List;

public class EmailCourierConfigRequest implements AlertCourierConfigRequest
{
    private List<String> recipients;

    public List<String> getRecipients()
    {
        return recipients;
    }
}

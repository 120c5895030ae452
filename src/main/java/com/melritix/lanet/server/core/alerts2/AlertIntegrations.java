package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowAlertIntegration;

/**
 * This class holds all integrations that use Alerts. For the moment it only holds ServiceNow integration.
 */
public class AlertIntegrations
{
    /**
     * Stays null when the no-argument constructor is used, so callers must check the getter's
     * result for null.
     */
    private ServiceNowAlertIntegration serviceNowAlertIntegration;

    public AlertIntegrations()
    {
    }

    public AlertIntegrations(ServiceNowAlertIntegration serviceNowAlertIntegration)
    {
        this.serviceNowAlertIntegration = serviceNowAlertIntegration;
    }

    public ServiceNowAlertIntegration getServiceNowAlertIntegration()
    {
        return serviceNowAlertIntegration;
    }
}

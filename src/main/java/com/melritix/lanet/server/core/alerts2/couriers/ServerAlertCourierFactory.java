/*
 * Server-side factory that holds the shared services couriers need and builds a courier for a
 * requested type, downcasting the options to the class that courier expects. WEBHOOK, LOGGING and
 * SYSLOG ignore the options. PAGER_DUTY_EMAIL, SERVICE_NOW and SNMP_TRAP take EmailCourierOptions,
 * ServiceNowCourierConfigOptions and SnmpTrapCourierOptions respectively. Any failure while
 * building, including a wrong options class or an unhandled type, is logged and turns into a null
 * return, so callers must check for null.
 */
package com.melritix.lanet.server.core.alerts2.couriers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.email.AppMailer;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.couriers.email.AlertEmailFormatter;
import com.melritix.lanet.server.core.alerts2.couriers.email.EmailCourierOptions;
import com.melritix.lanet.server.core.alerts2.couriers.email.PagerDutyEmailAlertCourier;
import com.melritix.lanet.server.core.alerts2.couriers.syslog.SyslogCourier;
import com.melritix.lanet.server.core.alerts2.couriers.trap.SnmpTrapCourier;
import com.melritix.lanet.server.core.alerts2.couriers.trap.SnmpTrapCourierOptions;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.servicenow.ServiceNowIncidentManagerImpl;
import com.melritix.lanet.server.core.notifications.NotificationService;
import com.melritix.lanet.server.core.proxy.InternetProxyConfiguration;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.core.tech.syslog.SyslogManager;
import com.melritix.lanet.server.servicenow.ServiceNowConfigManagerImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerAlertCourierFactory implements AlertCourierFactory {

    private static final Logger LOGGER = LogManager.getLogger();

    private final AppMailer appMailer;
    private final AlertDisplayFormatterManager alertDisplayFormatterManager;
    private final AlertDefinitionManager alertDefinitionManager;
    private final NotificationService notificationService;
    private final ServiceNowIncidentManagerImpl serviceNowIncidentManager;
    private final ServiceNowConfigManagerImpl serviceNowConfigManager;
    private final InternetProxyConfiguration internetProxyConfiguration;
    private final SnmpManager snmpManager;
    private final SyslogManager syslogManager;
    private final SdfConfigManager sdfConfigManager;

    /**
     * Every dependency except serviceNowIncidentManager is checked for null; that one is stored
     * and passed on as given.
     */
    public ServerAlertCourierFactory(AppMailer appMailer, AlertDisplayFormatterManager alertDisplayFormatterManager, AlertDefinitionManager alertDefinitionManager,
                                     NotificationService notificationService, ServiceNowIncidentManagerImpl serviceNowIncidentManager,
                                     ServiceNowConfigManagerImpl serviceNowConfigManager, InternetProxyConfiguration internetProxyConfiguration,
                                     SnmpManager snmpManager, SyslogManager syslogManager, SdfConfigManager sdfConfigManager) {
        ValidationUtils.checkNull(appMailer);
        ValidationUtils.checkNull(alertDisplayFormatterManager);
        ValidationUtils.checkNull(alertDefinitionManager);
        ValidationUtils.checkNull(notificationService);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(syslogManager);
        ValidationUtils.checkNull(sdfConfigManager);
        ValidationUtils.checkNull(serviceNowConfigManager);
        ValidationUtils.checkNull(internetProxyConfiguration);

        this.appMailer = appMailer;
        this.alertDisplayFormatterManager = alertDisplayFormatterManager;
        this.alertDefinitionManager = alertDefinitionManager;
        this.notificationService = notificationService;
        this.serviceNowIncidentManager = serviceNowIncidentManager;
        this.snmpManager = snmpManager;
        this.syslogManager = syslogManager;
        this.sdfConfigManager = sdfConfigManager;
        this.serviceNowConfigManager = serviceNowConfigManager;
        this.internetProxyConfiguration = internetProxyConfiguration;
    }

    @Override
    public AlertCourier createCourier(AlertCourierType type, AlertCourierConfigOptions configOptions) {
        // The null check sits outside the try block, so whatever it throws reaches the caller
        // instead of becoming a null return.
        ValidationUtils.checkNull(type);

        try {
            switch (type) {
                case WEBHOOK:
                    // WEBHOOK is built from injected services only; configOptions is not read.
                    return new WebhookAlertCourier(notificationService, alertDisplayFormatterManager, alertDefinitionManager);
                case PAGER_DUTY_EMAIL:
                    // A null configOptions casts without error, so the email courier receives null
                    // options; an options object of another class throws ClassCastException, which
                    // the catch below logs.
                    final EmailCourierOptions emailConfig = (EmailCourierOptions) configOptions;
                    return new PagerDutyEmailAlertCourier(appMailer, emailConfig, new AlertEmailFormatter(alertDisplayFormatterManager));
                case LOGGING:
                    // Each LOGGING request gets a new courier named Server Logger.
                    return new LoggingAlertCourier("Server Logger");
                case SERVICE_NOW:
                    final ServiceNowCourierConfigOptions serviceNowConfigOptions = (ServiceNowCourierConfigOptions) configOptions;
                    return new ServiceNowCourier(serviceNowIncidentManager, serviceNowConfigManager, internetProxyConfiguration, alertDisplayFormatterManager, serviceNowConfigOptions);
                case SNMP_TRAP:
                    final SnmpTrapCourierOptions snmpTrapCourierOptions = (SnmpTrapCourierOptions) configOptions;
                    // Reading the recipients dereferences the options, so null options here raise
                    // a NullPointerException that is caught and logged below.
                    return new SnmpTrapCourier(snmpManager, alertDisplayFormatterManager, snmpTrapCourierOptions.getRecipients());
                case SYSLOG:
                    // SYSLOG also ignores configOptions.
                    return new SyslogCourier(syslogManager, alertDisplayFormatterManager, sdfConfigManager);
                default:
                    // FORWARDING and any other type without a case end up here; the exception is
                    // caught below, so the caller gets null.
                    throw new IllegalArgumentException("Invalid courier type: " + type);
            }
        } catch (Exception e) {
            // Catches constructor failures as well as bad casts; the cause is recorded only in the
            // log.
            LOGGER.error("Problem creating courier of type " + type, e);
        }

        // Null means no courier could be built for this type and these options.
        return null;
    }
}

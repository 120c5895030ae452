/*
 * Renders the plain-text and HTML bodies of alert emails with FreeMarker. Both bodies fill the
 * same variable map, built by generateCoreTemplateMap, with the title, user status, property map,
 * summary, footnotes, alert time and severity. Each then merges that map with its own template
 * file. The HTML variant adds a logo content ID, which must match the name under which
 * AlertEmailFormatter embeds the logo image. One FreeMarker configuration is shared by every call.
 */
package com.melritix.lanet.server.core.alerts2.couriers.email;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.reporting.FreeMarkerUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class AlertEmailBodyUtil {

    private static final String TEMPLATE_LOGO_FIELD = "logoCid";
    private static final String TEMPLATE_ALERT_PROPERTIES_MAP_FIELD = "alertPropertiesMap";
    private static final String TEMPLATE_ALERT_DESCRIPTION_FIELD = "alertSummary";
    private static final String TEMPLATE_FOOTNOTES_LIST_FIELD = "footnotes";
    private static final String TEMPLATE_MESSAGE_TITLE_FIELD = "title";
    private static final String TEMPLATE_MESSAGE_STATUS_FIELD = "status";
    private static final String TEMPLATE_ALERT_TIME_FIELD = "alertTime";
    private static final String TEMPLATE_SEVERITY_FIELD = "severity";
    private static final String HTML_TEMPLATE_FILE_NAME = "html_alert_email_message.ftl";
    private static final String PLAIN_TEMPLATE_FILE_NAME = "plain_alert_email_message.ftl";
    /**
     * Created once, when the class loads; templates are resolved from the "templates" location
     * relative to this class.
     */
    private static final Configuration freemarkerConfiguration = FreeMarkerUtils.createConfig(AlertEmailBodyUtil.class, "templates");

    private AlertEmailBodyUtil() {
    }

    static <T extends EventPayload> String getFormattedPlainEmailBody(String messageTitle, AlertDto<T> alert,
            Map<String, String> alertProperties, String alertSummary, List<String> footnotes)
            throws TemplateException, IOException {

        // Title, alert and property map are validated; the summary and footnotes are passed
        // through as given.
        ValidationUtils.checkAllNull(messageTitle, alert, alertProperties);

        Map<String, Object> emailTemplateVariablesMap =
                generateCoreTemplateMap(messageTitle, alert, alertProperties, alertSummary, footnotes);

        // Template errors or read failures are thrown to the caller, which decides the fallback.
        return FreeMarkerUtils.mergeTemplate(freemarkerConfiguration, emailTemplateVariablesMap, PLAIN_TEMPLATE_FILE_NAME);
    }

    static <T extends EventPayload> String getFormattedHtmlEmailBody(String messageTitle, AlertDto<T> alert,
            Map<String, String> alertProperties, String alertSummary, List<String> footnotes) throws TemplateException, IOException {

        ValidationUtils.checkAllNull(messageTitle, alert, alertProperties);

        Map<String, Object> emailTemplateVariablesMap =
                generateCoreTemplateMap(messageTitle, alert, alertProperties, alertSummary, footnotes);

        // The HTML refers to the logo by this content ID; if it differed from the embedment name,
        // the image would not resolve in the message.
        emailTemplateVariablesMap.put(TEMPLATE_LOGO_FIELD, AlertEmailFormatter.TEMPLATE_LOGO_VALUE);

        return FreeMarkerUtils.mergeTemplate(freemarkerConfiguration, emailTemplateVariablesMap, HTML_TEMPLATE_FILE_NAME);
    }

    private static <T extends EventPayload> Map<String, Object> generateCoreTemplateMap(String messageTitle, AlertDto<T> alert,
            Map<String, String> alertProperties, String alertSummary, List<String> footnotes) {

        // Repeats the callers' validation, so the method stays guarded if it is called from
        // elsewhere.
        ValidationUtils.checkAllNull(messageTitle, alert, alertProperties);

        AlertDto<T> alertDto = alert;
        Map<String, Object> emailTemplateVariablesMap = new HashMap<>();

        emailTemplateVariablesMap.put(TEMPLATE_MESSAGE_TITLE_FIELD, messageTitle);
        // The status is formatted for display rather than passed as the raw enum.
        emailTemplateVariablesMap.put(TEMPLATE_MESSAGE_STATUS_FIELD, AlertDisplayUtils.formatUserStatus(alert.getUserStatus()));
        emailTemplateVariablesMap.put(TEMPLATE_ALERT_PROPERTIES_MAP_FIELD, alertProperties);
        emailTemplateVariablesMap.put(TEMPLATE_ALERT_DESCRIPTION_FIELD, alertSummary);
        emailTemplateVariablesMap.put(TEMPLATE_FOOTNOTES_LIST_FIELD, footnotes);
        // Time and severity both come from the origin event, so the body shows when and how severe
        // the alert was at first, even after later events.
        emailTemplateVariablesMap.put(TEMPLATE_ALERT_TIME_FIELD, AlertDisplayUtils.formatInstant(alertDto.getOriginEvent().getCreatedTime()));
        emailTemplateVariablesMap.put(TEMPLATE_SEVERITY_FIELD, AlertDisplayUtils.formatSeverity(alertDto.getOriginEvent().getSeverity()));
        return emailTemplateVariablesMap;
    }
}

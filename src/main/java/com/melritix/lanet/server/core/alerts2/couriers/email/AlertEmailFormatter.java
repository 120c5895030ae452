/*
 * Builds the complete email for an alert: a subject line, a plain-text body, an HTML body and an
 * embedded logo image. Both bodies start from the formatter manager's description of the alert,
 * turned into a label-to-value map plus a numbered footnote list. A field with notes gets an
 * asterisk marker, and a matching footnote carries the same marker. Rendering falls back in steps:
 * a failed plain body becomes the alert's toString, and a failed HTML body becomes the plain body.
 * Either way the message is still produced.
 */
package com.melritix.lanet.server.core.alerts2.couriers.email;

import com.melritix.commons.io.DataSourceAdapter;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.notification.EmailNotifier;
import com.melritix.lanet.commons.email.MessageContent;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatterManager;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayUtils;

import freemarker.template.TemplateException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.activation.DataSource;
import javax.activation.URLDataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertEmailFormatter {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Shared with AlertEmailBodyUtil as the logo's content ID; the embedment added in
     * createMessageContent uses the same name.
     */
    static final String TEMPLATE_LOGO_VALUE = "logo";
    private static final String LOGO_RESOURCE = "/com/melritix/lanet/commons/ui/images/email_header_logo.png";
    /**
     * The resource is resolved relative to EmailNotifier's class and wrapped once, so every
     * message embeds the same data source.
     */
    private static final DataSource LOGO_DATA_SOURCE = new URLDataSource(EmailNotifier.class.getResource(LOGO_RESOURCE));
    private final AlertDisplayFormatterManager alertDisplayFormatterManager;

    public AlertEmailFormatter(AlertDisplayFormatterManager alertDisplayFormatterManager) {
        ValidationUtils.checkNull(alertDisplayFormatterManager);
        this.alertDisplayFormatterManager = alertDisplayFormatterManager;
    }

    public MessageContent createMessageContent(AlertDto<?> alert) {
        ValidationUtils.checkNull(alert);
        // The description is computed once and reused for the subject and both bodies.
        AlertDisplayFormatter.AlertDescription alertDescription = alertDisplayFormatterManager.createAlertDescription(alert);
        MessageContent content = new MessageContent();
        content.setSubject("LiveNX Alert - " + this.generateTitle(alert, alertDescription));
        content.setPlainBody(this.generatePlainBody(alert, alertDescription));
        content.setHtmlBody(this.generateHtmlBody(alert, alertDescription));
        content.addEmbedment(new DataSourceAdapter(LOGO_DATA_SOURCE, TEMPLATE_LOGO_VALUE));
        return content;
    }

    private String generateTitle(AlertDto<?> alert, AlertDisplayFormatter.AlertDescription alertDescription) {
        ValidationUtils.checkNull(alertDescription);
        // A RESOLVED alert shows the severity it started with; any other status shows the latest
        // event's severity. For example, display value "High", title "Link down" and status "Open"
        // give "High - Link down [OPEN]".
        DefaultAlertLabel displayedSeverity = (alert.getUserStatus() == AlertUserStatus.RESOLVED)
                ? alert.getOriginEvent().getSeverity() : alert.getLatestEvent().getSeverity();
        return displayedSeverity.getDisplayValue()
                + " - "
                + alertDescription.getTitle()
                + " ["
                + AlertDisplayUtils.formatUserStatus(alert.getUserStatus()).toUpperCase()
                + "]";
    }

    private String generatePlainBody(AlertDto<?> alert, AlertDisplayFormatter.AlertDescription alertDescription) {
        Map<String, String> propertyMap = createPropertyMap(alertDescription);
        List<String> footnotes = generateFootnotes(alertDescription);
        // Any exception is caught, so the plain body always yields a string; the last resort is
        // the alert's toString.
        try {
            String formattedPlainEmailBody = AlertEmailBodyUtil.getFormattedPlainEmailBody(alertDescription.getTitle(), alert, propertyMap, alertDescription.getSummary(),
                    footnotes);
            return formattedPlainEmailBody;
        } catch (Exception e) {
            LOGGER.error(alertDescription.getTitle() + ": Problem creating plain template", e);
            return alert.toString();
        }
    }

    private String generateHtmlBody(AlertDto<?> alert, AlertDisplayFormatter.AlertDescription alertDescription) {
        Map<String, String> propertyMap = createPropertyMap(alertDescription);
        List<String> footnotes = generateFootnotes(alertDescription);
        // Only template and I/O errors are caught here; other runtime exceptions propagate to
        // createMessageContent.
        try {
            String formattedHtmlEmailBody = AlertEmailBodyUtil.getFormattedHtmlEmailBody(alertDescription.getTitle(), alert, propertyMap, alertDescription.getSummary(), footnotes);
            return formattedHtmlEmailBody;
        } catch (TemplateException e) {
            LOGGER.error(alertDescription.getTitle() + ": Problem creating the template", e);
            // The fallback rebuilds the property map and footnotes inside generatePlainBody, so
            // its own failure still ends at alert.toString().
            return generatePlainBody(alert, alertDescription);
        } catch (IOException e) {
            LOGGER.error(alertDescription.getTitle() + ": Problem with disk when creating the template", e);
            return generatePlainBody(alert, alertDescription);
        }
    }

    private static Map<String, String> createPropertyMap(AlertDisplayFormatter.AlertDescription alertDescription) {
        ValidationUtils.checkNull(alertDescription);
        // Counts only fields with notes, so markers grow in field order: with fields A (no notes),
        // B (notes) and C (notes), B's value gets "*" and C's gets "**".
        int annotationCount = 0;
        // Insertion order keeps rows in field order; a repeated label replaces the earlier value
        // but keeps its first position.
        Map<String, String> properties = new LinkedHashMap<>();
        for (AlertDisplayFormatter.AlertDisplayField alertDisplayField : alertDescription.getFields()) {
            if (!StringUtils.isNullOrEmptyString(alertDisplayField.getNotes())) {
                annotationCount++;
                properties.put(alertDisplayField.getLabel(), alertDisplayField.getValue() + String.join("", Collections.nCopies(annotationCount, "*")));
            } else {
                properties.put(alertDisplayField.getLabel(), alertDisplayField.getValue());
            }
        }
        return properties;
    }

    private static List<String> generateFootnotes(AlertDisplayFormatter.AlertDescription alertDescription) {
        ValidationUtils.checkNull(alertDescription);
        // Keeps only fields with non-empty notes, in the same order createPropertyMap counts them,
        // so the markers and footnotes line up.
        List<String> footnotes = alertDescription.getFields().stream()
                .filter(field -> !StringUtils.isNullOrEmptyString(field.getNotes()))
                .map(AlertDisplayFormatter.AlertDisplayField::getNotes)
                .collect(Collectors.toList());
        List<String> annotatedFootnotes = new ArrayList<>();
        int count = 1;
        for (String footnote : footnotes) {
            // The nth footnote gets n asterisks, for example "*" plus B's notes and then "**" plus
            // C's notes, matching the value markers.
            annotatedFootnotes.add(String.join("", Collections.nCopies(count, "*")) + footnote);
            count++;
        }
        return annotatedFootnotes;
    }
}

/*
 * Logs one line per Triggers value, naming the trigger and listing its alert template's field
 * names in quotes. The console appender is configured first so the log lines reach standard
 * output.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.alert.AlertTemplate;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Iterates over the Triggers enum and logs the alert field names for each one.
 */
public class ShowAlertTriggers {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String... args) {
        Log4jUtils.configureConsoleAppender();
        StringBuilder buf = new StringBuilder();
        for (TriggerDescriptor td: Triggers.values()) {
            AlertTemplate template = td.getAlertTemplate();
            List<AlertField> fields = template.getFields();
            
            buf.append("Alert trigger \"" + td.getName() + "\" contains fields: ");
            for (int i = 0; i < fields.size(); i++) {
                AlertField<?> field = fields.get(i);
                // A separator goes before every field but the first, so fields a and b print as
                // "a", "b".
                if (i > 0) {
                    buf.append(", ");
                }
                buf.append("\"" + field.getName() + "\"");
            }
            LOGGER.info(buf.toString());
            // Clearing the shared buffer keeps each logged line to a single trigger.
            buf.setLength(0);
        }
    }
}

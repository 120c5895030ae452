/*
 * Parses the indented "template data timeout" line of a flow exporter block and sets the numeric
 * timeout on the FlowExporterContext. Parsing failures are logged rather than thrown, and the line
 * is still reported as matched.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowExporterContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * template data timeout 1200
 */
public class FlowExporterTemplateDataTimeoutPattern implements IRunningConfigPattern {

    /**
     * Group 1 allows an empty digit run, e.g. when only spaces follow "timeout".
     */
    private static final String REG_EX = "^\\s+template\\s+data\\s+timeout\\s+([0-9]*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        Matcher matcher = pattern.matcher(line);
        if (context instanceof FlowExporterContext && matcher.matches()) {
            if (matcher.group(1) != null) {

                String timeoutString = matcher.group(1).trim();
                // parseInt throws on an empty string or on digits beyond int range such as
                // 9999999999; the catch logs it and leaves the timeout unset.
                try {
                    Integer timeout = Integer.parseInt(timeoutString);
                    ((FlowExporterContext) context).setTemplateDataTimeout(timeout);
                } catch (Exception e) {
                    LOGGER.error(e);
                }
            }
            // Returned even when the value could not be set.
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}

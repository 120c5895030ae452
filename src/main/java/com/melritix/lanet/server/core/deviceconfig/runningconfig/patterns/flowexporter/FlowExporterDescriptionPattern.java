/*
 * Reads the indented description line inside a flow exporter block and stores its text on the
 * FlowExporterContext. The line is consumed only when the current context is a
 * FlowExporterContext; otherwise, or when the regex fails, null is returned.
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
 * description Export to graphite
 */
public class FlowExporterDescriptionPattern implements IRunningConfigPattern {

    /**
     * Requires leading whitespace, so only lines nested under a block match; group 1 takes the
     * rest of the line, inner spaces included.
     */
    private static final String REG_EX = "^\\s+description\\s+(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        Matcher matcher = pattern.matcher(line);
        if (context instanceof FlowExporterContext && matcher.matches()) {
            // Surrounding spaces are trimmed, so "  description Export to graphite" stores "Export
            // to graphite".
            String description = new String(matcher.group(1).trim()).intern();
            ((FlowExporterContext) context).setDescription(description);

            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}

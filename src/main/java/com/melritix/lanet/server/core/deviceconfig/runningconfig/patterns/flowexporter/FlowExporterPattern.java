/*
 * Recognises the unindented "flow exporter <name>" line that opens an exporter block and answers
 * with a new FlowExporterContext built from the trimmed name. The incoming context and the changer
 * are ignored, so a match always starts fresh exporter state; the indented exporter patterns act
 * only when given such a context.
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
 * flow exporter ExampleExporter
 */
public class FlowExporterPattern implements IRunningConfigPattern {

    private static final String REG_EX = "^flow\\s+exporter\\s+(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches() && matcher.group(1) != null) {
            // "flow exporter ExampleExporter" yields a context named "ExampleExporter".
            return new FlowExporterContext(matcher.group(1).trim());
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}

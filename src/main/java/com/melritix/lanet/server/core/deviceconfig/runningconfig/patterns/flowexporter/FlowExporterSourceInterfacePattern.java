/*
 * Reads the indented source line of a flow exporter block and stores the named source interface on
 * the FlowExporterContext. It returns that same context when the line matches within such a
 * context, and null otherwise.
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
 * source Loopback4000
 */
public class FlowExporterSourceInterfacePattern implements IRunningConfigPattern {

    /**
     * Leading whitespace is required, so an unindented source command cannot match.
     */
    private static final String REG_EX = "^\\s+source\\s+(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        Matcher matcher = pattern.matcher(line);
        if (context instanceof FlowExporterContext && matcher.matches()) {
            // Everything after the keyword is kept as one trimmed string, e.g. "Loopback4000".
            String sourceInterface = new String(matcher.group(1).trim()).intern();
            ((FlowExporterContext) context).setSourceInterface(sourceInterface);
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}

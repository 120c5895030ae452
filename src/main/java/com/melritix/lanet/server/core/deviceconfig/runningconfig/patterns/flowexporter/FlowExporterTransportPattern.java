/*
 * Parses the indented transport line of a flow exporter block into a protocol word and a port, and
 * stores both on the FlowExporterContext only when both are usable. A matching line inside such a
 * context is consumed either way; otherwise null is returned.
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
 * transport udp 4739
 */
public class FlowExporterTransportPattern implements IRunningConfigPattern {

    /**
     * The greedy first group backtracks to the last whitespace before the trailing digits, so "
     * transport udp 4739" gives "udp" and "4739"; with a trailing space the digit group is empty.
     */
    private static final String REG_EX = "^\\s+transport\\s+(.*)\\s+([0-9]*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        Matcher matcher = pattern.matcher(line);
        if (context instanceof FlowExporterContext && matcher.matches()) {

            String protocol = matcher.group(1).trim();
            String portString = matcher.group(2).trim();

            Integer port = null;
            try {
                port = Integer.parseInt(portString);
            } catch (Exception e) {
                LOGGER.error(e);
            }

            // An empty protocol or a port that failed to parse skips the update entirely.
            if (protocol != null && !protocol.isEmpty() && port != null) {
                ((FlowExporterContext) context).setTransport(protocol, port);
            }

            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}

/*
 * Reads the indented destination line of a flow exporter block and records the IPv4 destination,
 * plus an optional VRF name, on the FlowExporterContext. A line that matches inside such a context
 * is consumed even when its address fails the Ipv4Address format check and nothing is stored.
 * Other contexts or lines give null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowexporter;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowExporterContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowExporterDestinationPattern implements IRunningConfigPattern {

    private static final String REG_EX = "^\\s+destination\\s+(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) {
        Matcher matcher = pattern.matcher(line);
        if (context instanceof FlowExporterContext && matcher.matches()) {

            // This is a plain substring test, so any text containing "vrf" takes this branch.
            if (matcher.group(1).contains("vrf")) {
                String lineParts[] = matcher.group(1).trim().split("\\s+vrf\\s+", 2);

                if (lineParts.length == 2) {
                    String destination = new String(lineParts[0].trim()).intern();

                    if (Ipv4Address.checkIsFormatted(destination)) {
                        ((FlowExporterContext) context).setDestination(new Ipv4Address(destination));

                        // The VRF is stored only after the destination has passed the format
                        // check.
                        String vrf = new String(lineParts[1].trim()).intern();
                        ((FlowExporterContext) context).setVrf(vrf);
                    }
                }

                return context;
            } else {

                String destination = matcher.group(1).trim();
                if (Ipv4Address.checkIsFormatted(destination)) {
                    ((FlowExporterContext) context).setDestination(new Ipv4Address(destination));
                }
                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }

}

/*
 * Parses an "ip nbar port-map" line, which assigns a named NBAR protocol a list of TCP or UDP
 * ports, and writes the result into the config model. If the model already holds a protocol of
 * that name, that protocol is used; otherwise a new one is built with a type taken from the name.
 * Only the remapped port list for the chosen transport is set, and then a Replace or an Add op is
 * performed to match.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpNbarPortmapPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * Group 1 is the name, 2 is tcp, 3 is udp, and each group from 4 onward is a port holding only
     * digits; the first port is required.
     */
    private static final String REG_EX = "^ip\\s+nbar\\s+port-map\\s+([A-Za-z0-9-_]{1,24})"
            + "\\s+(?:(tcp)|(udp))\\s+(\\d+)(?:\\s+"
            + "(\\d+))?(?:\\s+(\\d+))?"                    // 2
            + "(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?"        // 5
            + "(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?"            // 8
            + "(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?"            // 11
            + "(?:\\s+(\\d+))?(?:\\s+(\\d+))?(?:\\s+(\\d+))?"            // 14
            + "(?:\\s+(\\d+))?(?:\\s+(\\d+))?$";                    // 16

    private static Pattern PATTERN = Pattern.compile(REG_EX);

    private static final Pattern CUSTOM_NAME_PATTERN = Pattern.compile("custom-[0-9]{2}");

    public IpNbarPortmapPattern() {
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        List<Integer> ports = new ArrayList<Integer>();

        boolean tcp = false;
        if (matcher.matches()) {
            String name = new String(matcher.group(1).trim()).intern();

            if (matcher.group(2) != null) {
                tcp = true;
            }

            // The port groups fill in order, so reading stops at the first absent one. "ip nbar
            // port-map http tcp 80 8080" gives ports [80, 8080] on TCP, and a port too large for
            // int makes parseInt throw.
            for (int i = 4; i < 20 && matcher.group(i) != null; i++) {
                ports.add(Integer.parseInt(matcher.group(i)));
            }

            // A name that is exactly "custom-" plus two digits, such as "custom-05", is
            // BUILT_IN_CUSTOM; any other name, such as "http", is BUILT_IN_PREDEFINED.
            NbarProtocol.Type type = CUSTOM_NAME_PATTERN.matcher(name).matches() ? NbarProtocol.Type.BUILT_IN_CUSTOM : NbarProtocol.Type.BUILT_IN_PREDEFINED;

            NbarProtocol protocol = new NbarProtocol(name, type, null, null, new ArrayList<>(), new ArrayList<>());

            // When the name is already in the model, its stored protocol, with its own type,
            // replaces the new one, so the type computed above is dropped.
            if (changer.getConfigModel().hasNbarProtocol(name)) {
                protocol = changer.getConfigModel().getNbarProtocol(name);
            }

            if (tcp) {
                protocol = protocol.setRemappedTcpPorts(ports);
            } else {
                protocol = protocol.setRemappedUdpPorts(ports);
            }

            if (changer.getConfigModel().hasNbarProtocol(name)) {
                changer.performChange(new ReplaceNbarProtocolOp(protocol));
            } else {
                changer.performChange(new AddNbarProtocolOp(protocol));
            }
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

}

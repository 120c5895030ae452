/*
 * Parses an "ip nbar custom" line into an NBAR protocol and adds it to, or replaces it in, the
 * config model. matches reads the name, direction, transport, range and ports from fixed regex
 * groups. When the model already holds a protocol of that name, it starts from that protocol; it
 * then marks the protocol user-defined and stores the new entry as its TCP or UDP settings.
 * Finally it performs a Replace or an Add op, depending on whether the name was already known.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceNbarProtocolOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocolEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpNbarCustomPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();


    /**
     * Groups used below: 1 is the name, 8 source, 9 destination, 10 dest, 11 tcp, 12 udp, and 13
     * the range clause, with 14 and 15 as its bounds. Each group from 16 onward holds one port,
     * including its leading whitespace.
     */
    private static final String REG_EX = "^ip\\s+nbar\\s+custom\\s+([A-Za-z0-9_]{1,24})"
            + "(?:\\s+(\\d{1,3})"
            + "\\s+(?:ascii\\s+([\\x21-\\x7e]+)|decimal\\s+(\\d+)|hex\\s+([\\x21-\\x7e]+)|variable\\s+([\\x21-\\x7e]+)\\s+(\\d)))?"
            + "(?:\\s+(?:(source)|(destination)|(dest)))?"
            + "(?:\\s+(?:(tcp)|(udp)))"
            + "(\\s+range\\s+(\\d+)\\s+(\\d+))?"
            + "(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?"       // 16
            + "(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?"
            + "(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?"
            + "(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?"
            + "(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?(\\s+\\d+)?$";

    private static Pattern PATTERN = Pattern.compile(REG_EX);

    // ip nbar custom SINUS 0 ascii taos destination tcp 30000 30010
    // ip nbar custom [name] [offset] [format] [value] [protocol] [port#1] [port#2] ...
    // name = name of the protocol
    // offset = offset of the data field where the identifying pattern is searched
    // format = format of the data. ascii "search for the string", decimal "search for the decimal value", hex, variable

    // protocol = either tcp, or udp
    // range (optional) = for defining a port range for matching/identifying traffic

    public IpNbarCustomPattern() {
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);

        String name = null;
        NbarProtocol.Type type = NbarProtocol.Type.USER_DEFINED;
        boolean tcp = false;
        NbarProtocolEntry settings = null;
        List<Integer> ports = new ArrayList<Integer>();
        PortRange portRange = null;
        NbarProtocolEntry.MatchDirection direction = null;

        if (matcher.matches()) {
            name = new String(matcher.group(1).trim()).intern();

            // "destination" and "dest" both give DEST, and a line that names no direction gives
            // BOTH.
            if (matcher.group(8) != null) {
                direction = NbarProtocolEntry.MatchDirection.SOURCE;
            } else if (matcher.group(9) != null || matcher.group(10) != null) {
                direction = NbarProtocolEntry.MatchDirection.DEST;
            } else {
                direction = NbarProtocolEntry.MatchDirection.BOTH;
            }

            // The transport clause is required, so when group 11 is absent, group 12 (udp) matched
            // and the else branch below stores UDP settings.
            if (matcher.group(11) != null) {
                tcp = true;
            }

            if (matcher.group(13) != null) {
                portRange = new PortRange(Integer.parseInt(matcher.group(14).trim()), Integer.parseInt(matcher.group(15).trim()));
            }

            // The optional port groups fill in order, so the first null ends the list, and trim
            // removes the captured whitespace that new Integer would reject. For "ip nbar custom
            // SINUS 0 ascii taos destination tcp 30000 30010" this gives ports [30000, 30010], no
            // range, direction DEST and TCP.
            for (int i = 16; i < 32 && matcher.group(i) != null; i++) {
                ports.add(new Integer(matcher.group(i).trim()));
            }


            NbarProtocol protocol = new NbarProtocol(name, type, null, null, new ArrayList<>(), new ArrayList<>());

            if (changer.getConfigModel().hasNbarProtocol(name)) {
                protocol = changer.getConfigModel().getNbarProtocol(name);
            }

            // The result of each setter call is kept as the new protocol, and an existing protocol
            // is the starting point, so whatever the setters leave alone stays as the model had
            // it.
            protocol = protocol.setType(NbarProtocol.Type.USER_DEFINED);

            settings = new NbarProtocolEntry(ports, portRange, direction);

            if (tcp) {
                protocol = protocol.setTcpSettings(settings);
            } else {
                protocol = protocol.setUdpSettings(settings);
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

/*
 * Recognizes top-level "interface <name>" lines and opens an InterfaceContext, which the
 * indented-line patterns in this package require. Only the first whitespace-separated token after
 * the keyword becomes the name. If no Interface with that name exists yet, one is added to the
 * model, flagged as a tunnel or a subinterface based on the name's shape. A match returns the new
 * context and any other line returns null; the incoming context is not consulted.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfacePattern implements IRunningConfigPattern {

    /**
     * Anchored at column zero with no leading whitespace, unlike the patterns for lines inside the
     * block.
     */
    private static final String REG_EX = "^interface\\s+(.*)$";

    private static final Pattern p = Pattern.compile(REG_EX);

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher m = p.matcher(line);
        if (m.matches()) {
            String interfaceName = m.group(1).trim();
            // E.g. "interface Serial0/0.1 point-to-point" splits into ["Serial0/0.1",
            // "point-to-point"], and only the first token is kept.
            String[] interfaceNames = interfaceName.split("\\s");
            interfaceName = new String(interfaceNames[0].trim()).intern();
            localContext = new InterfaceContext(interfaceName);
            if (!changer.getConfigModel().hasInterface(interfaceName)) {
                // Created with 1000000 as the third argument and every later boolean except the
                // two name checks set to false. Existing interfaces are left untouched, so a
                // repeated header line does not reset them.
                Interface interfac = new Interface(interfaceName,null, 1000000L, null,null, null, isSubinterface(interfaceName),isTunnel(interfaceName), false,false,false,false, false,false);
                changer.performChange(new AddInterfaceOp(interfac));
            }
        }
        return localContext;
    }

    private static boolean isTunnel(String interfaceName) {
        // True for any name starting with "Tunnel", case-sensitive: "Tunnel0" matches, "tunnel0"
        // does not.
        String regex = "^Tunnel(.*)$";
        return Pattern.matches(regex, interfaceName);
    }

    private static boolean isSubinterface(String interfaceName) {
        // Letters, then a slot/port pair or a single number, then a dot and a number.
        // "GigabitEthernet0/1.100" matches regex0 and "Serial1.5" matches regex1, but
        // "Serial0/0/1.5" matches neither.
        String regex0 = "^[a-zA-Z]+\\d+/\\d+\\.\\d+$";
        String regex1 = "^[a-zA-Z]+\\d+\\.\\d+$";
        return Pattern.matches(regex0, interfaceName) ||  Pattern.matches(regex1, interfaceName);
    }

    public Pattern getPattern() {
        return p;
    }


}

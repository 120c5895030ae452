/*
 * Handles indented "frame-relay interface-dlci <n>" lines inside an interface block. It parses the
 * DLCI number and replaces the interface's frame-relay setting with a new FrameRelay that holds
 * that DLCI and no map class. It acts only in an InterfaceContext. On a match it returns that
 * context so parsing stays in the interface; otherwise it returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FrameRelayDlciPattern implements IRunningConfigPattern {
    /**
     * Group 1 takes the digits. Any trailing text, such as " point-to-point", falls into the
     * optional group 2 and is ignored.
     */
    private static final String REG_EX = "^\\s+frame-relay\\s+interface-dlci\\s+(\\d+)(.*)?$";
    private static Pattern p = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof InterfaceContext) {
            Matcher m = p.matcher(line);
            int dlci=0;
            if (m.matches()) {
                try {
                    // The regex guarantees digits, but a value above Integer.MAX_VALUE such as
                    // "99999999999" still fails parseInt. That failure reaches the caller as an
                    // InvalidChangeException rather than being logged.
                    dlci = Integer.parseInt(m.group(1).trim());
                } catch(NumberFormatException nfe) {
                    throw new InvalidChangeException(nfe);
                }
                String interfaceName = ((InterfaceContext) context).getInterfaceName();
                if (changer.getConfigModel().hasInterface(interfaceName)) {
                    // The map class starts as null. A following "class" line in the same interface
                    // reads this FrameRelay back and sets the class name on it.
                    FrameRelay frameRelay = new FrameRelay(dlci, null);
                    changer.performChange(new ChangeFrameRelayOp(interfaceName, frameRelay));
                } else {
                    LOGGER.info("Interface name does not exist " + interfaceName);
                }
                // The line counts as consumed even when the interface is unknown to the model and
                // nothing was changed.
                return context;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}

/*
 * Parses an indented "class <name>" line inside an interface block and records it as that
 * interface's frame-relay map class in the config model. The line is claimed only when the current
 * context is an InterfaceContext. If the map class is not in the model yet, it is added first. The
 * interface's existing FrameRelay entity then gets the class name and is written back through a
 * ChangeFrameRelayOp. Returning the incoming context keeps parsing inside the same interface
 * block, and null tells the caller the line was not handled.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeFrameRelayOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FrameRelayClassPattern implements IRunningConfigPattern {
    /**
     * Leading whitespace is required, so a top-level "class" line never matches. Group 1 takes
     * everything after the keyword, e.g. "  class FAST" gives "FAST".
     */
    private static final String REG_EX = "^\\s+class\\s+(.*)$";
    private static Pattern p = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        if (context instanceof InterfaceContext) {
            Matcher m = p.matcher(line);
            if (m.matches()) {
                // The name is trimmed and interned, so equal class names share one String instance
                // in the model.
                String mapClass = new String(m.group(1).trim()).intern();

                String interfaceName = ((InterfaceContext)context).getInterfaceName();

                // This runs before the interface check, so the map class is added even when the
                // interface turns out to be unknown.
                if (!changer.getConfigModel().hasFrameRelayMapClass(mapClass)) { // create map-class if it's not yet created
                    FrameRelayMapClass mapclass = new FrameRelayMapClass(mapClass);
                    changer.performChange(new AddFrameRelayMapClassOp(mapclass));
                }

                if (changer.getConfigModel().hasInterface(interfaceName)) {

                    FrameRelay frameRelay = changer.getConfigModel().getFrameRelay(interfaceName);

                    if (frameRelay != null) {
                        // setMapClassName returns a FrameRelay that replaces the local reference,
                        // and that returned value is what the change op receives.
                        frameRelay = frameRelay.setMapClassName(mapClass);
                    } else {
                        LOGGER.error("FrameRelay on " + interfaceName + "does not exist");
                    }

                    changer.performChange(new ChangeFrameRelayOp(interfaceName, frameRelay));
                } else {
                    LOGGER.info("Interface name does not exist " + interfaceName);
                }

                // Returning the same context means following indented lines are still read as part
                // of this interface.
                return context;
            }
        }
        // Null means the line was not handled here, either because the context is wrong or the
        // regex failed.
        return null;
    }

    public Pattern getPattern() {
        return p;
    }
}

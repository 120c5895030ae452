/*
 * Reads the indented line "ppp multilink fragment delay <n>" of an interface block. For an
 * interface present in the model, it marks the interface as multilink if needed. It then takes the
 * interface's existing PppMultilink, or a new one when none exists, sets its fragment delay to n
 * and stores it with a ChangePppMultilinkOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePppMultilinkOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  parse statement in interface of running config to see if it has ppp multilink fragment delay command
 */
public class PppMultilinkFragmentDelayPattern  implements IRunningConfigPattern
{
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * (\\d+) admits only ASCII digits, so parsing can fail only when the number is too big for an
     * int.
     */
    private static final String REG_EX = "^\\s+ppp\\s+multilink\\s+fragment\\s+delay\\s+(\\d+)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        IRunningConfigContext localContext = null;
        Matcher m = pattern.matcher(line);
        if(context instanceof InterfaceContext) {
            if(m.matches()) {
                Integer delay = null;
                try {
                    // For "  ppp multilink fragment delay 3000000000" the value exceeds
                    // Integer.MAX_VALUE, so Integer.valueOf throws. The error is logged, delay
                    // stays null, and that null is still passed on below.
                    delay = Integer.valueOf(m.group(1));
                } catch (NumberFormatException nfe) {
                    LOGGER.error("Should never happen - "+m.group(1), nfe);
                    delay = null;
                }

                String interfaceName = ((InterfaceContext)context).getInterfaceName();

                if(changer.getConfigModel().hasInterface(interfaceName)) {

                    PppMultilink multilink = changer.getConfigModel().getPppMultilink(interfaceName);

                    Interface iface = changer.getConfigModel().getInterface(interfaceName);
                    // The interface is replaced only when it is not already multilink, and this
                    // happens before the multilink settings change is sent.
                    if(!iface.isMultilink()) {
                        iface = iface.setMultilink(true);
                        changer.performChange(new ReplaceInterfaceOp(iface));
                    }

                    // With no existing settings, a PppMultilink is created from the delay and
                    // false. The setFragmentDelay call that follows applies the delay in both
                    // cases, and its return value is what gets stored.
                    if(multilink == null) {
                        multilink = new PppMultilink(delay, false);
                    }

                    multilink = multilink.setFragmentDelay(delay);

                    changer.performChange(new ChangePppMultilinkOp(interfaceName, multilink));

                }

                return context;
            }
        }


        return null;
    }

    public Pattern getPattern() { return pattern; }
}

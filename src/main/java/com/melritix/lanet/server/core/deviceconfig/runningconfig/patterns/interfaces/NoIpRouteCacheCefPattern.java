/*
 * Recognises the indented line "no ip route-cache cef" inside an interface block and sets the
 * interface's no-CEF flag. The updated Interface is written into the model with a
 * ReplaceInterfaceOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parse for the no ip route cache cef command
 */
public class NoIpRouteCacheCefPattern implements IRunningConfigPattern
{
    /**
     * Only the exact negated form matches; "  ip route-cache cef", or the negated line with
     * trailing words, yields null here.
     */
    private static final String REG_EX = "^\\s+no\\s+ip\\s+route-cache\\s+cef$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        IRunningConfigContext localContext = null;
        Matcher m = pattern.matcher(line);
        if(context instanceof InterfaceContext) {
            if(m.matches()) {
                String interfaceName = ((InterfaceContext)context).getInterfaceName();

                if(changer.getConfigModel().hasInterface(interfaceName)) {

                    Interface iface = changer.getConfigModel().getInterface(interfaceName);
                    // The current flag is not checked, so each matching line issues a replace. The
                    // value returned by setNoCef is what reaches the model.
                    iface = iface.setNoCef(true);
                    changer.performChange(new ReplaceInterfaceOp(iface));
                }

                // A match returns the context even when the interface is missing from the model.
                return context;
            }
        }


        return null;
    }

    public Pattern getPattern() { return pattern; }
}

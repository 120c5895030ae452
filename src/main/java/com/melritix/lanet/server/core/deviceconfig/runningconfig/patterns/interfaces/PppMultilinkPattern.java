/*
 * Handles an indented "ppp multilink" line inside an interface block by marking the interface as
 * multilink and storing a fresh PPP multilink object for it. Both changes go through the changer:
 * the interface first, then the multilink object. A non-interface context or a non-matching line
 * yields null. Otherwise the same context is returned, also when the interface is absent from the
 * model.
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

public class PppMultilinkPattern implements IRunningConfigPattern {

    private static final String REG_EX = "^\\s+ppp\\s+multilink$";
    private static final Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        Matcher m = pattern.matcher(line);

        if (context instanceof InterfaceContext && m.matches()) {
            String interfaceName = ((InterfaceContext) context).getInterfaceName();

            if (changer.getConfigModel().hasInterface(interfaceName)) {
                // A fresh object with interleave off replaces whatever multilink object is stored.
                // An interleave setting parsed earlier for this interface therefore does not
                // survive this line, so it has to follow this line in the config text.
                PppMultilink pppMultilink = new PppMultilink(null, false);

                //Set multilink to true to change in interface
                Interface inter = changer.getConfigModel().getInterface(interfaceName);
                inter = inter.setMultilink(true);
                changer.performChange(new ReplaceInterfaceOp(inter));
                changer.performChange(new ChangePppMultilinkOp(interfaceName, pppMultilink));
            }
        }
        else {
            return null;
        }

        return context;
    }

    public Pattern getPattern() {
        return pattern;
    }
}

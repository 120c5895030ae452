/*
 * Handles an indented "ppp multilink interleave" line inside an interface block by turning
 * interleaving on for that interface's PPP multilink settings. It reads the interface and its
 * multilink object from the changer's model. It then makes sure the interface is flagged as
 * multilink, creates a multilink object when none is stored yet, and submits the interleave change
 * through the changer. Lines outside an interface context, and lines that don't match, give null.
 * A matching line gives back the same context, even when the interface isn't in the model.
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

public class PppMultilinkInterleavePattern implements IRunningConfigPattern {

    /**
     * The whole line must match and leading indentation is required, so a trailing space after
     * "interleave" makes the line fail, and the bare "ppp multilink" line does not match here.
     */
    private static final String REG_EX = "^\\s+ppp\\s+multilink\\s+interleave$";
    private static final Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context)
            throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher m = pattern.matcher(line);

        if (context instanceof InterfaceContext && m.matches()) {
            String interfaceName = ((InterfaceContext) context).getInterfaceName();

            if (changer.getConfigModel().hasInterface(interfaceName)) {

                PppMultilink multilink = changer.getConfigModel().getPppMultilink(interfaceName);
                Interface inter = changer.getConfigModel().getInterface(interfaceName);

                // Each interface change is submitted as the value returned by setMultilink. An
                // interface already flagged as multilink skips this replace.
                if (!inter.isMultilink()) {
                    inter = inter.setMultilink(true);
                    changer.performChange(new ReplaceInterfaceOp(inter));
                }

                // With no stored multilink object, one is built with a null first argument and
                // interleave already true. The interface is then submitted as multilink once more.
                if (multilink == null) {
                    multilink = new PppMultilink(null, true);
                    inter = inter.setMultilink(true);
                    changer.performChange(new ReplaceInterfaceOp(inter));
                }

                //Set the interleave condition
                multilink = multilink.setInterleave(true);
                changer.performChange(new ChangePppMultilinkOp(interfaceName, multilink));
            }
            localContext = context;
        }

        return localContext;
    }

    public Pattern getPattern() {
        return pattern;
    }
}

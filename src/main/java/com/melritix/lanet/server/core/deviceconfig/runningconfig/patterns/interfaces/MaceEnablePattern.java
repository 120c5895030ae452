/*
 * Spots an indented "mace enable" line within an interface block and sets the interface's
 * MACE-enabled flag. The updated Interface is written back to the model with a ReplaceInterfaceOp.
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  parse statement in interface of running config to see if mace enable is present
 */
public class MaceEnablePattern implements IRunningConfigPattern
{
    /**
     * The (.*) tail accepts anything, or nothing, right after "enable". So "  mace enable", "
     * mace enable foo" and even "  mace enabled" all match, because no space is required after the
     * keyword.
     */
    private static final String REG_EX = "^\\s+mace\\s+enable(.*)$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        Matcher m = pattern.matcher(line);

        if(context instanceof InterfaceContext) {
            if(m.matches()) {
                String interfaceName = ((InterfaceContext)context).getInterfaceName();

                if(changer.getConfigModel().hasInterface(interfaceName)) {

                    // The current flag is not checked, so every matching line issues a
                    // ReplaceInterfaceOp even when MACE is already enabled.
                    Interface interfce = changer.getConfigModel().getInterface(interfaceName);
                    interfce = interfce.setMaceEnabled(true);
                    changer.performChange(new ReplaceInterfaceOp(interfce));
                }

                // Any matching line in an interface block returns the context, whether or not the
                // interface exists in the model; all other cases return null.
                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() { return pattern; }
}

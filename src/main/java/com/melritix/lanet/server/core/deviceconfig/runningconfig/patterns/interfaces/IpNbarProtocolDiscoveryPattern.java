/*
 * Recognises the indented line "ip nbar protocol-discovery" inside an interface block. When the
 * model has that interface, it records NBAR protocol discovery for it through the ConfigChanger.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNbarInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpNbarProtocolDiscoveryPattern  implements IRunningConfigPattern
{
    /**
     * The pattern needs leading whitespace and allows nothing after the keyword, so a line such as
     * "  ip nbar protocol-discovery ipv4" does not match.
     */
    private static final String REG_EX = "^\\s+ip\\s+nbar\\s+protocol-discovery$";
    private static final Pattern pattern = Pattern.compile(REG_EX);


    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        Matcher m = pattern.matcher(line);

        // A matching line for an interface missing from the model makes no change but still
        // returns the context. Any other context, or a line that does not match, yields null.
        if(context instanceof InterfaceContext) {
            final InterfaceContext ic = (InterfaceContext) context;
            if(m.matches()) {
                 if(changer.getConfigModel().hasInterface(ic.getInterfaceName())) {
                     changer.performChange(new AddNbarInterfaceOp(ic.getInterfaceName()));
                }
                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() { return pattern; }
}

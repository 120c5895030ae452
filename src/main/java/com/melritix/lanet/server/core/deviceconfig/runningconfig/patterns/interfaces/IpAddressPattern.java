package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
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
 * Reads "ip address <ipv4> <mask>" inside an interface block and sets them as the interface's
 * address and mask. Secondary addresses ("... secondary") do not replace the primary one.
 */
public class IpAddressPattern implements IRunningConfigPattern {

    private static final String REG_EX = "^\\s+ip\\s+address\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})\\s+(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(\\s+secondary)?\\s*$";
    private static final Pattern pattern = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (context instanceof InterfaceContext && matcher.matches()) {
            String interfaceName = ((InterfaceContext) context).getInterfaceName();
            // Only an interface already in the model is updated; the line still counts as consumed.
            if (matcher.group(3) == null && changer.getConfigModel().hasInterface(interfaceName)) {
                Interface interfce = changer.getConfigModel().getInterface(interfaceName);
                interfce = interfce.setIpAddress(new Ipv4Address(matcher.group(1))).setIpAddressMask(new Ipv4Address(matcher.group(2)));
                changer.performChange(new ReplaceInterfaceOp(interfce));
            }
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return pattern;
    }
}

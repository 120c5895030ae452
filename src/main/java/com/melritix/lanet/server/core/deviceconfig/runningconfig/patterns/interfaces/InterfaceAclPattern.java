/*
 * Binds a named ACL to an interface in one direction, from indented "ip access-group <name>
 * in|out" lines. In an InterfaceContext, a match builds an InterfaceServicePort for the interface
 * and direction, removes any ACL already bound to that port, then adds the new one. As a result,
 * each port keeps the last ACL seen for it. Change failures are logged rather than thrown, and any
 * match returns the context so following lines stay in the interface block.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InterfaceAclPattern implements IRunningConfigPattern {

    /**
     * Group 1 is the ACL name, with no spaces. Groups 2 and 3 capture "in" or "out", and group 4
     * takes any trailing text. E.g. "  ip access-group 101 in" gives name "101" and group 2 "in".
     */
    private static final String REG_EX = "^\\s+ip\\s+access-group\\s+(\\S+)\\s+(?:(in)|(out))(.*)$";

    private static Pattern p = Pattern.compile(REG_EX);

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        IRunningConfigContext localContext = null;
        Matcher m = p.matcher(line);
        // Declared outside the try so the catch can put it in the log message. It stays null if
        // the failure comes before it is built.
        ServiceAcl serviceAcl = null;
        if (context instanceof InterfaceContext) {
            if (m.matches()) {
                String aclName = new String(m.group(1).trim()).intern();
                // Starts as OUTPUT. Only a non-null group 2 ("in") switches it to INPUT, since the
                // alternation guarantees exactly one of groups 2 and 3 matched.
                InterfaceDirection direction = InterfaceDirection.OUTPUT;
                if (m.group(2) != null) {
                    direction = InterfaceDirection.INPUT;
                }
                try {
                    String interfaceName = ((InterfaceContext) context).getInterfaceName();
                    if (changer.getConfigModel().hasInterface(interfaceName)) {
                        InterfaceServicePort servicePort = new InterfaceServicePort(interfaceName, direction);
                        serviceAcl = new ServiceAcl(servicePort, aclName);
                        // Removing the existing binding first means a repeated access-group line
                        // for the same interface and direction replaces the earlier ACL.
                        if (changer.getConfigModel().hasServiceAclForServicePort(servicePort)) {
                            changer.performChange(new RemoveServiceAclOp(servicePort));
                        }
                        changer.performChange(new AddServiceAclOp(serviceAcl));
                    }
                } catch (InvalidChangeException ex) {
                    // The exception is logged with the ACL being applied and does not reach the
                    // caller.
                    LOGGER.error("Invalid change operation for service ACL: " + serviceAcl, ex);
                }
                // The context is kept even when the interface is not in the model and no ACL was
                // recorded.
                localContext = context;
            }
        }
        return localContext;
    }

    public Pattern getPattern() {
        return p;
    }
}

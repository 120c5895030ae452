/*
 * Parses the indented "qos trust" or "mls qos trust" line in an interface block into an
 * MlsQosTrust value and stores it on the interface with a ChangeMlsQosTrustOp. The first
 * expression accepts the line and captures whatever follows "trust". The second classifies that
 * remainder by its leading keyword. When there is no remainder, or it starts with none of the
 * known keywords, the mode falls back to plain TRUST. If the interface is unknown, the line is
 * logged at info level and the model is left unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.interfaces;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeMlsQosTrustOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQosTrust;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse the trust mode statement from the running config
 */
public class MlsQosTrustPattern implements IRunningConfigPattern
{
    // 2 examples
    //
    // interface GigabitEthernet0/23
    //   qos trust cos
    // interface GigabitEthernet0/1
    //   mls qos trust dscp
    private static final String REG_EX = "^\\s+(mls\\s+)?qos\\s+trust(\\s+.*)?$";
    /**
     * Under matches(), each alternative must start at the beginning of the trimmed remainder and
     * has its own capture group, so the index of the non-null group picks the mode. For example,
     * "dscp" sets group 2 and "ip-precedence" sets group 3.
     */
    private static final String REG_EX2 = "(?:(cos.*)|(dscp.*)|(ip-precedence.*)|(device.*))";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Pattern trustValuePattern = Pattern.compile(REG_EX2);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException
    {
        IRunningConfigContext localContext = null;
        Matcher m = pattern.matcher(line);
        if(context instanceof InterfaceContext) {
            if(m.matches()) {
                MlsQosTrust trust = null;

                if(m.group(2) != null) {
                    // Trimming removes the leading whitespace that group 2 always begins with. For
                    // "  qos trust " group 2 is " ", which trims to "", fails the value pattern
                    // and yields TRUST.
                    Matcher trustMatcher = trustValuePattern.matcher(m.group(2).trim());
                    if(trustMatcher.matches()) {
                        if(trustMatcher.group(1) != null) {
                            trust = new MlsQosTrust(MlsQosTrust.Trust.COS);
                        } else if (trustMatcher.group(2) != null) {
                            trust = new MlsQosTrust(MlsQosTrust.Trust.DSCP);
                        } else if (trustMatcher.group(3) != null) {
                            trust = new MlsQosTrust(MlsQosTrust.Trust.PRECEDENCE);
                        } else if (trustMatcher.group(4) != null) {
                            trust = new MlsQosTrust(MlsQosTrust.Trust.DEVICE);
                        } else {
                            trust = new MlsQosTrust(MlsQosTrust.Trust.TRUST);
                        }
                    } else {
                        // A remainder that begins with some other word, such as "extend cos 3",
                        // ends up here and becomes TRUST.
                        trust = new MlsQosTrust(MlsQosTrust.Trust.TRUST);
                    }
                } else {
                    trust = new MlsQosTrust(MlsQosTrust.Trust.TRUST);
                }

                String interfaceName = ((InterfaceContext)context).getInterfaceName();

                if(changer.getConfigModel().hasInterface(interfaceName)) {

                    changer.performChange(new ChangeMlsQosTrustOp(interfaceName, trust));
                } else {
                    LOGGER.info("Interface name does not exist "+interfaceName);
                }

                return context;
            }
        }

        return null;
    }

    public Pattern getPattern() { return pattern; }
}

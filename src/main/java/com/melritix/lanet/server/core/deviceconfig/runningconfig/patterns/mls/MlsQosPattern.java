/*
 * Accepts either "qos" or "mls qos" and, outside interface scope, replaces the QoS setting with a
 * fresh MlsQos object through a change operation. Inside an interface block the line is consumed
 * with no change, yet the same context is still returned, so the line still counts as matched.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mls;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeMlsQosOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MlsQos;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.InterfaceContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MlsQosPattern implements IRunningConfigPattern {
    /**
     * The optional group makes the "mls" prefix skippable; "mls  qos" and "qos" both match, but
     * "mlsqos" does not.
     */
    private static final String REG_EX = "^(mls\\s+)?qos$";
    private static final Pattern pattern = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
            // A null context is not an InterfaceContext, so it takes the change branch.
            if (!(context instanceof InterfaceContext)) {
                changer.performChange(new ChangeMlsQosOp(new MlsQos()));
            }
            return context;
        }
        return null;
    }
    public Pattern getPattern() {
        return pattern;
    }
}

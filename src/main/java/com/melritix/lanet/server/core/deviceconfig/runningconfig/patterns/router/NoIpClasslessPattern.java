/*
 * Maps the "no ip classless" line to a set-ip-classless op with false, built by the
 * ChangeOpFactory singleton and applied through the changer. A match returns the given context;
 * any other line returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NoIpClasslessPattern implements IRunningConfigPattern {
    /**
     * Trailing whitespace is allowed, but any further word makes the line fail to match.
     */
    private static final String REG_EX = "^no\\s+ip\\s+classless\\s*$";
    private static Pattern PATTERN = Pattern.compile(REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            changer.performChange(ChangeOpFactory.getInstance().makeSetIpClasslessOp(false));

            return context;
        }

        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

}

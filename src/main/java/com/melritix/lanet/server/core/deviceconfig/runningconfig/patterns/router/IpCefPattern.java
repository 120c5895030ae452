/*
 * Recognizes the running-config line that turns on CEF and records it in the config model through
 * the changer. matches tests the whole line, sets the distributed flag from the optional suffix
 * and applies one ChangeCefOp, then returns the caller's context unchanged. Any other line returns
 * null and makes no change.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeCefOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpCefPattern implements IRunningConfigPattern {

    /**
     * The match is on the whole line, so "ip cef" and "ip cef distributed" match but extra words
     * after either do not.
     */
    private static final String REG_EX = "^ip\\s+cef(\\s+distributed)?$";

    private static final Pattern PATTERN = Pattern.compile(REG_EX);

    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {
        Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {

            boolean distributed = false;
            // Group 1 is null unless the distributed suffix was present, so "ip cef" yields
            // Cef(false) and "ip cef distributed" yields Cef(true).
            if (matcher.group(1) != null) {
                distributed = true;
            }

            changer.performChange(new ChangeCefOp(new Cef(distributed)));
            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }

}

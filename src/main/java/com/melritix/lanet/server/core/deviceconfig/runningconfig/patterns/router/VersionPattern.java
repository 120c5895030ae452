/*
 * Turns the top-level "version" line into a version value and applies it as a version change. It
 * returns the context when the change succeeds. It returns null when the line does not match or
 * its number cannot be parsed. Parse failures are logged, not thrown.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIosVersionOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.device.BasicIosVersion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VersionPattern implements IRunningConfigPattern {
    /**
     * One or more digits are allowed after the dot. Both "version 15.2" and "version 15.10"
     * match.
     */
    private static final String REG_EX = "^version\\s+([0-9]+\\.[0-9]+)$";
    private static final Pattern PATTERN = Pattern.compile(REG_EX);
    private static final Logger LOGGER = LogManager.getLogger();

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        final Matcher matcher = PATTERN.matcher(line);
        if (matcher.matches()) {
            final String version = matcher.group(1).trim();
            try {
                // parse reads the "major.minor" text and toIosVersion converts it to the form the
                // op takes. Only ParseException is caught here, so an InvalidChangeException from
                // performChange still propagates to the caller.
                changer.performChange(new ChangeIosVersionOp(BasicIosVersion.parse(version).toIosVersion()));
                return context;
            } catch (ParseException ex) {
                // The unparsed text is logged with the exception. The method then returns null, as
                // it does for a non-matching line.
                LOGGER.error("Error in parsing version: " + version, ex);
                return null;
            }
        }
        return null;
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}

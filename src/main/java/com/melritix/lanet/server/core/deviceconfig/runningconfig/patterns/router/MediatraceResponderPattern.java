/*
 * Detects a mediatrace responder line and records the responder as enabled through
 * AddMediatraceResponderOp. A match returns the caller's context, and a non-match returns null
 * with no change. main checks a sample line against the pattern with console logging.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMediatraceResponderOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediatraceResponderPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The option group must begin with whitespace, so "mediatrace responder" and "mediatrace
     * responder max" match but "mediatrace responders" does not.
     */
    private static final String RESPONDER_REG_EX = "^mediatrace\\s+responder(\\s+.*)?$";

    private static final Pattern RESPONDER_PATTERN = Pattern.compile(RESPONDER_REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {

        Matcher matcher = RESPONDER_PATTERN.matcher(line);

        // Any responder line enables the responder; its options are ignored.
        if (matcher.matches()) {
            changer.performChange(new AddMediatraceResponderOp(true));

            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return RESPONDER_PATTERN;
    }

    public static void main(String[] args) {

        // Sets up console logging so the info message for the sample line below is printed.
        Log4jUtils.configureConsoleAppender();

        String line = "mediatrace responder max";
        final Matcher matcher = RESPONDER_PATTERN.matcher(line);
        if (matcher.matches()) {
            LOGGER.info("victory!");
        }

    }
}

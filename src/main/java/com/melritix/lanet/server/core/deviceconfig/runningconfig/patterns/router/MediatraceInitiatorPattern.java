/*
 * Detects a mediatrace initiator line and records an enabled initiator in the config model.
 * matches needs a full-line match, performs one AddMediatraceInitiatorOp and returns the caller's
 * context; other lines give null. main checks on its own that a sample line fits the pattern.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.router;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMediatraceInitiatorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MediatraceInitiatorPattern implements IRunningConfigPattern {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Exactly one literal space must follow "source-ip", and the address and options after it are
     * matched but not captured.
     */
    private static final String INITIATOR_REG_EX = "^mediatrace\\s+initiator\\s+source-ip\\ .*$";
    private static final Pattern INITIATOR_PATTERN = Pattern.compile(INITIATOR_REG_EX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer,
                                         IRunningConfigContext context) throws InvalidChangeException {

        Matcher matcher = INITIATOR_PATTERN.matcher(line);

        if (matcher.matches()) {
            // No source address is passed because the pattern captures none; only the enabled flag
            // is set.
            MediatraceInitiator mediatraceInitiator = new MediatraceInitiator(null, true);
            changer.performChange(new AddMediatraceInitiatorOp(mediatraceInitiator));

            return context;
        }
        return null;
    }

    public Pattern getPattern() {
        return INITIATOR_PATTERN;
    }

    public static void main(String[] args) {

        // Sets up console logging so that the info message for a matching sample line is printed
        // when main runs.
        Log4jUtils.configureConsoleAppender();
        String line = "mediatrace initiator source-ip 172.16.1.31 max-sessions";
        final Matcher matcher = INITIATOR_PATTERN.matcher(line);
        if (matcher.matches()) {
            LOGGER.info("victory!");
        }

    }

}

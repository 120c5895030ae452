/*
 * Recognises lines that carry no configuration, namely comment lines starting with "!" and empty
 * lines, and keeps the parser in whatever context it is already in.
 */
package com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CommentAndEmptyPattern implements IRunningConfigPattern{

    /**
     * Because matches() must consume the whole line, the "$" branch accepts only the empty string.
     * The line is not trimmed, so " !" or a line of spaces does not match.
     */
    private static final String REG_EX = "(^!.*|$)";

    private static Pattern PATTERN;

    static {
        PATTERN = Pattern.compile(REG_EX);
    }

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        Matcher m = PATTERN.matcher(line);
        return m.matches() ? context : null;
    }

    @Override
    public Pattern getPattern() {
        return PATTERN;
    }
}

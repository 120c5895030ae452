/*
 * Recognises a "table-map <name>" line with no leading whitespace and opens an
 * UnsupportedTableMapContext named by the rest of the line, trimmed.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.UnsupportedTableMapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TableMapPattern implements IRunningConfigPattern {
  private static final String REGEX = "^table-map\\s+(.*)";
   private static final Pattern PATTERN = Pattern.compile(REGEX);

    @Override
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
        // No context check is made and nothing goes through the changer; "table-map map1  " yields
        // the name "map1", and an unmatched line yields null.
        Matcher m = PATTERN.matcher(line);
        if (!m.matches()) {
            return null;
        }
        return new UnsupportedTableMapContext(m.group(1).trim());
    }

    public Pattern getPattern() {
        return PATTERN;
    }
}

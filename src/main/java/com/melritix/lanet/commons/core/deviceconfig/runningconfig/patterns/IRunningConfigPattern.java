/*
 * Contract for a line matcher: matches returns the context to continue parsing in, or null when
 * the line is not this pattern's; getPattern exposes the compiled regex.
 */
package com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

import java.util.regex.Pattern;

public interface IRunningConfigPattern {
    public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException;
    public Pattern getPattern();
}

/*
 * Recognises the top-level ip sla responder line and sets the responder flag to true through a
 * ChangeIsResponderOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.responder;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIsResponderOp;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpSlaBasicResponderPattern implements IRunningConfigPattern {

  /**
   * Anchored at both ends with no leading whitespace, so it only matches ip sla responder or ip
   * sla monitor responder with single whitespace between the words.
   */
  private static final String REG_EX = "^ip\\ssla\\s(?:monitor\\s)?responder$";

  private static Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
      throws InvalidChangeException {
    final Matcher matcher = pattern.matcher(line);
    // Unlike the type patterns, this match does not depend on the current context.
    if (matcher.matches()) {

      changer.performChange(new ChangeIsResponderOp(true));

      // no new context defined after this.
      return context;
    }
    // Null for any line other than the responder command.
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }

}

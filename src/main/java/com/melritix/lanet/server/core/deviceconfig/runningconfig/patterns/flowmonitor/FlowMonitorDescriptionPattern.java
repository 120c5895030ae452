/*
 * Stores the text of an indented "description" line as the current flow monitor's description. It
 * returns the same context on a match inside a FlowMonitorContext and null otherwise, leaving the
 * line to other patterns.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowMonitorContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowMonitorDescriptionPattern implements IRunningConfigPattern {

  /**
   * The whitespace after the keyword is required, but group 1 may be empty. A line ending right
   * after that whitespace therefore sets an empty description, unlike the flow record description
   * pattern, which rejects blank text.
   */
  private static final String REG_EX = "^\\s+description\\s+(.*)$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(String runningConfigLine, ConfigChanger configChanger,
      IRunningConfigContext currentContext) {
    final Matcher matcher = pattern.matcher(runningConfigLine);
    if (currentContext instanceof FlowMonitorContext && matcher.matches()) {
      // The text is trimmed, so "  description  core uplink  " stores "core uplink".
      final String description = new String(matcher.group(1).trim());
      ((FlowMonitorContext) currentContext).setDescription(description);
      return currentContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}

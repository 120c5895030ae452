/*
 * Sets the description of the current flow record config from an indented "description" line. The
 * regex is the same as in the flow monitor description pattern, so the type of the current context
 * decides which pattern applies; this one acts only inside a FlowRecordConfigContext and returns
 * null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowrecordconfigs;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowRecordConfigContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowRecordConfigDescriptionPattern implements IRunningConfigPattern {

  private static final String REG_EX = "^\\s+description\\s+(.*)$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(String runningConfigLine, ConfigChanger configChanger,
      IRunningConfigContext currentContext) {
    final Matcher matcher = pattern.matcher(runningConfigLine);
    // Blank text after the keyword fails this check and returns null instead of setting an empty
    // description.
    if (currentContext instanceof FlowRecordConfigContext && matcher.matches() && (matcher.group(1) != null) && !matcher.group(1).trim().isEmpty()) {
      // The trimmed text is copied into a new String and then interned, so equal descriptions
      // across records share one pooled instance.
      final String description = new String(matcher.group(1).trim()).intern();
      ((FlowRecordConfigContext) currentContext).setDescription(description);
      return currentContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}

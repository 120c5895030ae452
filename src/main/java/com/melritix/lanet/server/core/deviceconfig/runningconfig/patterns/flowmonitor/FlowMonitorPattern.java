/*
 * Recognises the unindented "flow monitor" line that opens a monitor block and starts a fresh
 * FlowMonitorContext for it. The indented monitor patterns then fill in that context from the
 * lines that follow. The current context passed in is ignored, and the monitor name and an
 * optional type are taken from the rest of the line. Null is returned when the line does not match
 * or names nothing.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowMonitorContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowMonitorPattern implements IRunningConfigPattern {

  /**
   * Anchored at the line start with no leading whitespace, so indented sub-lines never match and
   * cannot open a new block.
   */
  private static final String REG_EX = "^flow\\s+monitor\\s+(.*)$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(String runningConfigLine, ConfigChanger configChanger,
      IRunningConfigContext currentContext)
      throws InvalidChangeException {
    final Matcher matcher = pattern.matcher(runningConfigLine);
    // Rejects "flow monitor" followed only by whitespace, so no context with a blank name is
    // created.
    if (matcher.matches() && matcher.group(1) != null && !matcher.group(1).trim().isEmpty()) {
      final String restOfLine = matcher.group(1).trim();

      String name = restOfLine;
      FlowMonitor.Type monitorType = FlowMonitor.Type.NORMAL;
      // "type <cli> MON1" splits into three words; if the middle word equals a Type's CLI text,
      // that type is used and "MON1" becomes the name. With any other word count, or an unknown
      // middle word, the whole remainder including "type" stays the name and the type stays
      // NORMAL.
      if (restOfLine.contains("type ")) {
        final String[] sections = restOfLine.split(" ");
        if ((sections.length == 3) && "type".equals(sections[0])) {
          for (final FlowMonitor.Type aMonitorType : FlowMonitor.Type.values()) {
            if (sections[1].equals(aMonitorType.getCli())) {
              monitorType = aMonitorType;
              name = sections[2];
              break;
            }
          }
        }

      }

      // A new context is always returned on a match, so it replaces the caller's current context
      // for the lines that follow.
      return new FlowMonitorContext(name, monitorType);
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}

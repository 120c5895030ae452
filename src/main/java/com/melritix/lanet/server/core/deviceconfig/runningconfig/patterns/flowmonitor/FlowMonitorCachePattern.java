/*
 * Parses indented "cache" lines inside a flow monitor block and records the entry limit, a timeout
 * or the cache type on the current FlowMonitorContext. The regex splits the line into a keyword
 * and its values, and the keyword picks which setter runs. The method returns the same context
 * when the line matches and the context is a FlowMonitorContext, and null otherwise, so the caller
 * can offer the line to other patterns. A bad number is logged, and the line still counts as
 * handled.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowmonitor;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowCache;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowMonitorContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowMonitorCachePattern implements IRunningConfigPattern {

  /**
   * Leading whitespace is required, so only lines nested under a block can match. Group 1 is the
   * word after "cache" and may be empty because of \w*, and group 2 is everything after it; "
   * cache timeout active 60" gives "timeout" and "active 60".
   */
  private static final String REG_EX = "^\\s+cache\\s+(\\w*)\\s+(.*)$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(String runningConfigLine, ConfigChanger configChanger,
      IRunningConfigContext currentContext) {
    final Matcher matcher = pattern.matcher(runningConfigLine);
    // Both checks must hold, so a cache line under any other kind of context returns null.
    if (currentContext instanceof FlowMonitorContext && matcher.matches()) {
      final String cacheCommandType = matcher.group(1).trim();
      final String cacheCommandValues = matcher.group(2).trim();
      if ("entries".equalsIgnoreCase(cacheCommandType)) {
        try {
          // "entries 5000" stores 5000. Text such as "abc" throws NumberFormatException, which is
          // caught below and leaves the context unchanged.
          final int maxEntries = Integer.valueOf(cacheCommandValues);
          ((FlowMonitorContext) currentContext).setMaxEntries(maxEntries);
        }
        catch (final NumberFormatException nfe) {
          LOGGER.error("entries is not a valid number!", nfe);
        }
      }
      else if ("timeout".equalsIgnoreCase(cacheCommandType)) {
        // Splits on single spaces, so "active 60" becomes the command "active" and the value "60".
        final String[] timeoutCommands = cacheCommandValues.split(" ");
        final String timeoutCommand = timeoutCommands[0];
        final String timeoutValue = timeoutCommands[1];

        if ("active".equalsIgnoreCase(timeoutCommand)) {
          try {
            final int activeTimeoutValue = Integer.valueOf(timeoutValue);
            ((FlowMonitorContext) currentContext).setActiveTimeout(activeTimeoutValue);
          }
          catch (final NumberFormatException nfe) {
            LOGGER.error("activeTimeoutValue is not a valid number!", nfe);
          }
        }
        else if ("inactive".equalsIgnoreCase(timeoutCommand)) {
          try {
            final int inactiveTimeoutValue = Integer.valueOf(timeoutValue);
            ((FlowMonitorContext) currentContext).setInactiveTimeout(inactiveTimeoutValue);
          }
          catch (final NumberFormatException nfe) {
            LOGGER.error("inactiveTimeoutValue is not a valid number!", nfe);
          }
        }
        else if ("update".equalsIgnoreCase(timeoutCommand)) {
          try {
            final int updateTimeoutValue = Integer.valueOf(timeoutValue);
            ((FlowMonitorContext) currentContext).setUpdateTimeout(updateTimeoutValue);
          }
          catch (final NumberFormatException nfe) {
            LOGGER.error("updateTimeoutValue is not a valid number!", nfe);
          }
        }
        else if ("event".equalsIgnoreCase(timeoutCommand)) {
          // Event timeouts are only reported at warn level and never stored on the context.
          LOGGER.warn(String.format("Ignoring command (%s %s). Note:- 'cache timeout event' commands are not supported at this time...", timeoutCommand, timeoutValue));
        }
      }
      else if ("type".equalsIgnoreCase(cacheCommandType)) {
        // Compares each Type's CLI text exactly and case-sensitively against the whole value; if
        // nothing matches, the cache type keeps its previous value.
        for (final FlowCache.Type type : FlowCache.Type.values()) {
          if (type.getCli().equals(cacheCommandValues)) {
            ((FlowMonitorContext) currentContext).setFlowCacheType(type);
            break;
          }
        }
      }
      // Returned even when the keyword is unknown or a number failed to parse, so the line is
      // treated as consumed either way.
      return currentContext;
    }
    return null;
  }

  /**
   * Gives access to the compiled regex shared by all instances of this pattern.
   */
  public Pattern getPattern() {
    return pattern;
  }
}

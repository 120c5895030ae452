/*
 * Sets the record of the current flow monitor from an indented "record" line, but only when the
 * config model already has a flow record config by that name. The method returns the same context
 * on a match inside a FlowMonitorContext and null otherwise.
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

public class FlowMonitorRecordPattern implements IRunningConfigPattern {

  private static final String REG_EX = "^\\s+record\\s+(.*)$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(String runningConfigLine, ConfigChanger configChanger,
      IRunningConfigContext currentContext) {
    final Matcher matcher = pattern.matcher(runningConfigLine);
    if (currentContext instanceof FlowMonitorContext && matcher.matches()) {
      final String recordConfigName = matcher.group(1).trim();
      // The record config must already be in the changer's config model. An unknown name is
      // dropped without logging, and the monitor keeps any record it had before.
      if (configChanger.getConfigModel().hasFlowRecordConfig(recordConfigName)) {
        ((FlowMonitorContext) currentContext).setRecord(recordConfigName);
      }

      // Returned whether or not the record was set, so an unknown record name still consumes the
      // line.
      return currentContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}

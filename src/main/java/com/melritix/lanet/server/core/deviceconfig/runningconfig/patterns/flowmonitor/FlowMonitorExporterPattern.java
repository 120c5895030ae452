/*
 * Links the current flow monitor to the exporter named on an indented "exporter" line, but only
 * when the config model already holds a flow exporter by that name. The method returns the same
 * context on a match inside a FlowMonitorContext and null otherwise.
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

public class FlowMonitorExporterPattern implements IRunningConfigPattern {

  private static final String REG_EX = "^\\s+exporter\\s+(.*)$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(String runningConfigLine, ConfigChanger configChanger,
      IRunningConfigContext currentContext) {
    final Matcher matcher = pattern.matcher(runningConfigLine);
    if (currentContext instanceof FlowMonitorContext && matcher.matches()) {
      final String exporterName = matcher.group(1).trim();
      // The lookup goes through the changer's config model, so the exporter must already be in
      // that model when this line is parsed. An unknown name is skipped without any log entry.
      if (configChanger.getConfigModel().hasFlowExporter(exporterName)) {
        ((FlowMonitorContext) currentContext).addExporter(exporterName);
      }
      // Returned whether or not the exporter was added, so an unknown exporter name still consumes
      // the line.
      return currentContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}

/*
 * Recognises the unindented "flow record" line that opens a record block and starts a fresh
 * FlowRecordConfigContext for it. The indented match, collect and description patterns then fill
 * in that context. The name and optional type are parsed the same way as for flow monitors, and
 * null is returned when the line does not match or names nothing.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowrecordconfigs;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FlowRecordConfigContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlowRecordConfigPattern implements IRunningConfigPattern {

  /**
   * Anchored at the line start with no leading whitespace, so it does not match nested lines such
   * as the "record" line inside a monitor block.
   */
  private static final String REG_EX = "^flow\\s+record\\s+(.*)$";
  private static final Pattern pattern = Pattern.compile(REG_EX);
  private static final Logger LOGGER = LogManager.getLogger();

  @Override
  public IRunningConfigContext matches(String runningConfigLine, ConfigChanger configChanger,
      IRunningConfigContext currentContext) {
    final Matcher matcher = pattern.matcher(runningConfigLine);
    if (matcher.matches() && (matcher.group(1) != null) && !matcher.group(1).trim().isEmpty()) {
      final String restOfLine = matcher.group(1).trim();

      String name = restOfLine;
      FlowRecordConfig.Type recordType = FlowRecordConfig.Type.NORMAL;
      // "type <cli> REC1" yields that type and the name "REC1" only when there are exactly three
      // words and the middle word equals a Type's CLI text. Otherwise the full remainder is the
      // name and the type stays NORMAL.
      if (restOfLine.contains("type ")) {
        final String[] sections = restOfLine.split(" ");
        if ((sections.length == 3) && "type".equals(sections[0])) {
          for (final FlowRecordConfig.Type aRecordType : FlowRecordConfig.Type.values()) {
            if (sections[1].equals(aRecordType.getCli())) {
              recordType = aRecordType;
              name = sections[2];
              break;
            }
          }
        }

      }

      // Always a new context, which replaces whatever block the caller was in.
      return new FlowRecordConfigContext(name, recordType);
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }
}

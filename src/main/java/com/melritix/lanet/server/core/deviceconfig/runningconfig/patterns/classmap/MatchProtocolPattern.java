/*
 * Parses an indented "match [not] protocol <name>" line in a class map into a ProtocolMatch on the
 * current class and records it through the ConfigChanger. If the change is rejected, it falls back
 * once to an UnknownMatch of the full line. The name is all the text after "protocol", trimmed.
 * The class-map context is returned on success and null otherwise.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.classmap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMatchStatementOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.ClassmapContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MatchProtocolPattern implements IRunningConfigPattern  {
  private static final String SUPPORTED_PROTOCOLS = "aarp|arp|bridge|bstun|cdp|clns|clns_es|clns_is|cmns|compressedtcp|decnet|decnet_node|decnet_router-l1|decnet_router-l2|dlsw|ip|ipv6|ipx|llc2|pad|qllc|rsrb|snapshot|stun";
  /**
   * Group 2 is greedy and takes the rest of the line, so "match protocol http host server1" yields
   * the name "http host server1".
   */
  private static final String REG_EX = "^\\s+match\\s+(not\\s+)?protocol\\s+(.+)$";

  private static Pattern PATTERN = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {
    if (!(context instanceof ClassmapContext)) {
      return null;
    }

    Matcher m = PATTERN.matcher(line);
    if (m.matches()) {
      // match is false only when group 1 captured "not": "match not protocol ipv6" gives false and
      // the name "ipv6".
      boolean match = false;
      if (m.group(1) == null) {
        match = true;
      }
      String protocolName = m.group(2).trim().intern();
      // Returning null leaves the line unconsumed by this pattern, and MatchUnsupportedPattern
      // likewise returns null for the exact line "match protocol N/A".
      if (protocolName.equalsIgnoreCase("N/A")) {
        return null; // "N/A" protocol matches are not handled
      }

      MatchStatement matchStatement = new ProtocolMatch(match, protocolName);

      String className = ((ClassmapContext) context).getClazz().getName();
      try {
        changer.performChange(new AddMatchStatementOp(className, matchStatement));
      } catch (InvalidChangeException ex) {
        // add an unknown match if the change is rejected
        matchStatement = new UnknownMatch(match, m.group(0).intern());
        changer.performChange(new AddMatchStatementOp(className, matchStatement));
      }

      return context;
    }

    return null;
  }

  public Pattern getPattern() {
    return PATTERN;
  }
}

package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 PRECEDENCE TUNNEL CONSIDERATIONS
 ================================

 'set (ip)? precedence (tunnel)? (decimal-value|keyword)'

 - with "tunnel qualifier" : the marking applies to the tunnel traffic.
 - without tunnel qualifier: the marking applies as usual.
 */
public class SetPrecedencePattern implements IRunningConfigPattern {
  // the original line from running-config will look like "set (ip)? precedence (tunnel)? (IPprecedence=3-bit value|keyword) table [String]"
  // for example "set ip precedence 5" or "set precedence tunnel critical"

  private static final String REG_EX = "^\\s+set\\s+(ip\\s+)?precedence\\s+(tunnel\\s+)?(?:(cos)|(qos-group)|([A-Za-z0-9-]+)$)(?:\\s+table\\s+([\\x21-\\x7e]{1,64})$)?";
  /**
   * Groups: 1 "ip", 2 "tunnel", 3 "cos", 4 "qos-group", 5 the value, 6 the table name. The value
   * allows "-" for "flash-override". Because the value ends at "$", a table clause can only follow
   * cos or qos-group.
   */
  private static Pattern p = Pattern.compile(REG_EX);

  private static final String SUB_REG_EX = "^(?:(\\d+)|(\\w+))$";
  private static Pattern subPattern = Pattern.compile(SUB_REG_EX);

  public SetPrecedencePattern() {

  }

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    // Null, returned below, means either the context or the line did not fit, so other patterns
    // may try the line.
    if (context instanceof PolicymapContext) {
      Matcher m = p.matcher(line);
      if (m.matches()) {
        String policyName = ((PolicymapContext) context).getPolicy().getName();
        String className = ((PolicymapContext) context).getClassName();

        // cases we don't handle: CoS, qos-group, or could not parse
        if (((m.group(1) != null && !m.group(1).contains("ip")) || // 1st matching group = "ip"?
             (m.group(2) != null && !m.group(2).contains("tunnel"))) || // 2nd matching group = "tunnel"?
             m.group(3) != null || m.group(4) != null || m.group(6) != null) { // 3rd is "cos", 4th is qos-group, 5th is prec, 6th is table name
          ChangeOp changeOp = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(m.group(0))); // we mark this mapping's IP precedence as an unknown feature
          changer.performChange(changeOp);
          // Returning here keeps cos, qos-group and table forms from reaching the precedence
          // parser.
          return context;
        }

        // Group 5 is non-null here, since it is the only alternative left once cos and qos-group
        // are excluded.
        String precValue = m.group(5).trim();
        try {
          IpPrecedence prec = parsePrecedence(precValue);
          boolean includeIp = (m.group(1) != null && m.group(1).contains("ip"));
          boolean isTunnel = m.group(2) != null && m.group(2).contains("tunnel");
          // e.g. "set precedence tunnel critical" yields includeIp false and isTunnel true.
          ChangeOp changeOp = new AddMarkingOp(new Mapping(policyName, className), new IpPrecedenceMarking(prec, includeIp, isTunnel));
          changer.performChange(changeOp);
        } catch (ParseException pe) { // weird value, we mark this mapping's IP Precedence as an unknown feature
          ChangeOp changeOp = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(m.group(0)));
          changer.performChange(changeOp);
        }

        return context;
      }
    }
    return null; // not our concern
  }

  /**
   * Parse a String object into an IpPrecedence value
   *
   * @param s
   *     : either a decimal value (between 0 and 7)
   *     or a keyword ("routine", "priority", "immediate", "flash", "flash-override", "critical", "internet" and "network")
   *
   * @throws ParseException
   */
  private IpPrecedence parsePrecedence(String s) throws ParseException {

    try {
      // The keyword lookup is tried first, and any exception falls through to the numeric reading,
      // so "5" is read by value.
      return IpPrecedence.getEnumForDisplayName(s, true);
    } catch (Exception e1) {
      try {
        // Any failure here ends in ParseException, and the line becomes an unknown feature. This
        // covers a non-numeric text or a value that getEnumForValue rejects.
        return IpPrecedence.getEnumForValue(Integer.parseInt(s));
      } catch (Exception e2) {
        throw new ParseException(s, 0);
      }
    }
  }

  public Pattern getPattern() {
    return p;
  }

}

package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.policymap;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMarkingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.PolicymapContext;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 DSCP TUNNEL CONSIDERATIONS
 ==========================

 'set (ip)? dscp (tunnel)? (decimal-value|keyword)'

 - with "tunnel qualifier" : the marking applies to the tunnel traffic.
 - without tunnel qualifier: the marking applies as usual.
 */
public class SetDscpPattern implements IRunningConfigPattern {
  // the original line from running-config will look like "set (ip)? dscp (tunnel)? (DSCP value in decimal|keyword) table [String]"
  // for example "set ip dscp 33" or "set dscp tunnel cs3"

  public static final String dscpValues = "\\s+(?:[0-9]|[1-5][0-9]|60|61|62|63|af11|af12|af13|af21|af22|af23|af31|af32|af33|af41|af42|af43|cs1|cs2|cs3|cs4|cs5|cs6|cs7|default|ef)";
  /**
   * Groups: 1 "ip", 2 "tunnel", 3 "cos", 4 "qos-group", 5 the value, 6 the table name. The value
   * alternative ends at "$", so a table clause can only follow cos or qos-group, and "set dscp ef
   * table t" does not match at all.
   */
  public static final String REG_EX = "^\\s+set\\s+(ip\\s+)?dscp\\s+(tunnel\\s+)?(?:(cos)|(qos-group)|([A-Za-z0-9]+)$)(?:\\s+table\\s+([\\x21-\\x7e]{1,64})$)?";
  private static Pattern p = Pattern.compile(REG_EX);

  public SetDscpPattern() {

  }

  public IRunningConfigContext matches(String line, ConfigChanger changer, IRunningConfigContext context) throws InvalidChangeException {

    Matcher m = p.matcher(line);
    // Both the policy-map context and a full-line match are needed; otherwise null lets other
    // patterns try the line.
    if (context instanceof PolicymapContext && m.matches()) {
      String policyName = ((PolicymapContext) context).getPolicy().getName();
      String className = ((PolicymapContext) context).getClassName();

      // cases we don't handle: CoS, qos-group, or could not parse
      if (((m.group(1) != null && !m.group(1).contains("ip")) || // 1st matching group = "ip"?
           (m.group(2) != null && !m.group(2).contains("tunnel"))) || // 2nd matching group = "tunnel"?
           m.group(3) != null || m.group(4) != null || m.group(6) != null) { // 3rd is "cos", 4th is qos-group, 5th is dscp, 6th is table name
        ChangeOp changeOp = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(m.group(0))); // we mark this mapping's DSCP as an unknown feature
        changer.performChange(changeOp);
        // Returning here keeps cos, qos-group and table forms from reaching the DSCP parser, so
        // they add no marking.
        return context;
      }

      // Group 5 is non-null here, since it is the only alternative left once cos and qos-group are
      // excluded.
      String dscpValue = m.group(5).trim();
      try {
        Dscp dscp = parseDscp(dscpValue);
        boolean includeIp = (m.group(1) != null && m.group(1).contains("ip"));
        boolean isTunnel = m.group(2) != null && m.group(2).contains("tunnel");
        // The flags keep how the line was written, e.g. "set dscp tunnel cs3" gives includeIp
        // false and isTunnel true.
        DscpMarking dm = new DscpMarking(dscp, includeIp, isTunnel);
        ChangeOp changeOp = new AddMarkingOp(new Mapping(policyName, className), dm);
        changer.performChange(changeOp);
      } catch (ParseException pe) { // weird value, we mark this mapping's DSCP as an unknown feature
        ChangeOp changeOp = new AddUnknownFeatureOp(new Mapping(policyName, className), new UnknownFeature(m.group(0)));
        changer.performChange(changeOp);
      }

      return context;

    } else {
      return null; // not our concern
    }
  }

  /**
   * Parse a String object into a Dscp value
   *
   * @param s : either a decimal value between 0 and 63, "default" or a keyword (e.g. "af11", "cs1")
   *
   * @throws ParseException
   */
  private Dscp parseDscp(String s) throws ParseException {
    if (s.equalsIgnoreCase("default")) return Dscp.values().get(0); // 'default' is the first DSCP value

    try {
      // The keyword lookup is tried first, and any exception from it falls through to the numeric
      // reading.
      return StandardDscp.getEnumForDisplayName(s, true).getDscp();
    } catch (Exception e1) {
      try {
        // A number is used as an index into Dscp.values(), so "46" gives the element at index 46.
        // A non-numeric text or an index past the list's end ends in ParseException, which the
        // caller turns into an unknown feature.
        return Dscp.values().get(Integer.parseInt(s));
      } catch (Exception e2) {
        throw new ParseException(s, 0);
      }
    }

  }

  public Pattern getPattern() {
    return p;
  }

}

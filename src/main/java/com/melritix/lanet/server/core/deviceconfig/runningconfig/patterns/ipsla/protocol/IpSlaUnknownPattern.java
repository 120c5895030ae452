/*
 * Records a line met inside an IP SLA block as an UnknownIpSla tagged with the IpSlaContext id,
 * applies it with an AddIpSlaOp, and switches to an IpSlaTypeContext for that id; in any other
 * context it returns null.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.ipsla.protocol;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownIpSla;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaContext;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.IpSlaTypeContext;

import java.util.regex.Pattern;

public class IpSlaUnknownPattern implements IRunningConfigPattern {

  /**
   * Matches an indented line with an optional type keyword and captures the remainder in group 1.
   */
  private static final String REG_EX = "^\\s+(?:type\\s+)?(.*)$";

  private static final Pattern pattern = Pattern.compile(REG_EX);

  @Override
  public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)
      throws InvalidChangeException {
    // Acceptance depends only on the context type.
    if (context instanceof IpSlaContext) {
      final String id = ((IpSlaContext) context).getId();

      // The line is stored verbatim, including leading whitespace and any type keyword.
      final UnknownIpSla unknownIpSla = new UnknownIpSla(id, line);

      changer.performChange(new AddIpSlaOp(unknownIpSla));

      final IpSlaTypeContext typeContext = new IpSlaTypeContext(id);
      return typeContext;
    }
    return null;
  }

  public Pattern getPattern() {
    return pattern;
  }

}

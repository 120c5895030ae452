package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mapclass;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FrameRelayMapClassContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles indented "service-policy input|output NAME" lines inside a map-class block. It adds a
 * ServicePolicy bound to the map class name and the direction.
 */
public class FrameRelayMapClassServicePolicyPattern implements IRunningConfigPattern
{
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * The policy name must be 1 to 40 printable non-space ASCII characters. A longer name, or one
    * with embedded spaces, fails the whole-line match. Exactly one of groups 1 and 2 is set on a
    * match.
    */
   private static final String REG_EX = "^\\s+service-policy\\s+(?:(input)|(output))\\s+([\\x21-\\x7e]{1,40})$";
   private static Pattern pattern = Pattern.compile(REG_EX);
   /**
    * Check whether or not the given line matches the pattern that this
    * IRunningConfigPattern implementation checks for.
    *
    * @param line    the line of text to check against this pattern
    * @param changer the current model ConfigChanger that is building the
    *                config model
    * @param context the current context (or null)
    * @return null when the given line does not match this pattern, otherwise
    * the given map class context
    * @throws com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException
    */
   @Override
   public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)throws InvalidChangeException
   {
      IRunningConfigContext localContext = null;
      final Matcher m = pattern.matcher(line);
      if (context instanceof FrameRelayMapClassContext && m.matches())
      {
         final String policyName = new String(m.group(3).trim()).intern();
         // INPUT stays the value when group 1 matched, because group 2 is non-null only for
         // "output". For example, "  service-policy output SHAPE" gives OUTPUT with policy
         // "SHAPE".
         InterfaceDirection direction = InterfaceDirection.INPUT;
         if (m.group(2) != null)
         {
            direction = InterfaceDirection.OUTPUT;
         }
         try
         {
            final FrameRelayMapClass mapClass = ((FrameRelayMapClassContext)context).getMapClass();
            // If no map class with this name is in the model, nothing is added, but the line is
            // still claimed by returning the context.
            if (changer.getConfigModel().hasFrameRelayMapClass(mapClass.getName()))
            {
               changer.performChange(new AddServicePolicyOp(new ServicePolicy(new FrameRelayServicePort(mapClass.getName(), direction), policyName)));
            }
         }
         catch (InvalidChangeException ex)
         {
            // A rejected change is logged and swallowed, so one bad policy does not stop parsing
            // of the rest of the config. The line still counts as matched.
            LOGGER.error("InvalidChangeException - Continue on", ex);
         }
         // The same context is returned so that following indented lines stay in this map-class
         // block.
         return context;
      }
      return null;
   }
   public Pattern getPattern()
   {
      return pattern;
   }
}

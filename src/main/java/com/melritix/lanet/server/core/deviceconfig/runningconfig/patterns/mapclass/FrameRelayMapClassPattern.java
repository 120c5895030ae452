package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.mapclass;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFrameRelayMapClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.patterns.IRunningConfigPattern;
import com.melritix.lanet.server.core.deviceconfig.runningconfig.FrameRelayMapClassContext;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens a Frame Relay map-class block from a top-level "map-class frame-relay NAME" line. The map
 * class is added to the model only the first time that name appears.
 */
public class FrameRelayMapClassPattern implements IRunningConfigPattern
{
   private static final String REG_EX = "^map-class\\s+frame-relay\\s+(.*)$";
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
    * a new IRunningConfigContext associated with an entity by this
    * pattern match
    * @throws com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException
    */
   @Override
   public IRunningConfigContext matches(final String line, final ConfigChanger changer, final IRunningConfigContext context)throws InvalidChangeException
   {
      final Matcher m = pattern.matcher(line);
      if (m.matches())
      {
         // Interning makes repeated occurrences of the same name share one canonical String.
         final String name = new String(m.group(1).trim()).intern();
         final FrameRelayMapClass mapclass = new FrameRelayMapClass(name);
         // A repeated map-class line for a name already in the model adds nothing. The returned
         // context still wraps this new FrameRelayMapClass, not the instance held by the model, so
         // child patterns must look the class up by name.
         if (!changer.getConfigModel().hasFrameRelayMapClass(name))
         {
            changer.performChange(new AddFrameRelayMapClassOp(mapclass));
         }
         // Any previous context is replaced, and indented lines that follow are read as belonging
         // to this map class.
         return new FrameRelayMapClassContext(mapclass);
      }
      return null;
   }
   public Pattern getPattern()
   {
      return pattern;
   }
}

/*
 * Records whether the device acts as a mediatrace responder by passing a boolean to
 * ConfigModel.setIsMediatraceResponder. The flag is a primitive, so there is no null check and
 * both true and false are valid. An op built with false still calls the setter, passing false,
 * rather than skipping the call.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMediatraceResponderOp implements ChangeOp
{
   private final boolean isResponder;

   public AddMediatraceResponderOp(final boolean isResponder)
   {
      this.isResponder = isResponder;
   }

   public boolean isResponder()
   {
      return isResponder;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.setIsMediatraceResponder(this.isResponder);
   }

   @Override
   public String toString()
   {
      return "AddMediatraceResponderOp[isResponder=" + isResponder + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddMediatraceResponderOp))
      {
         return false;
      }
      final AddMediatraceResponderOp op = (AddMediatraceResponderOp) o;
      // Objects.equals boxes both booleans, and the result is the same as comparing them with ==.
      return Objects.equals(this.isResponder, op.isResponder);
   }

   @Override
   public int hashCode()
   {
      // The value is boxed to Boolean, so the hash is 1231 for true and 1237 for false.
      return Objects.hashCode(this.isResponder);
   }
}

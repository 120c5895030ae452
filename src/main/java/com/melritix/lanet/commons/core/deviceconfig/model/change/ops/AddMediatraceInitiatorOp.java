/*
 * Stores one MediatraceInitiator in a ConfigModel. performChange calls
 * ConfigModel.setMediatraceInitiator rather than an add method and returns that call's result.
 * Equality and hashing depend only on the wrapped initiator.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MediatraceInitiator;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMediatraceInitiatorOp implements ChangeOp
{
   private final MediatraceInitiator mediatraceInitiator;

   public AddMediatraceInitiatorOp(final MediatraceInitiator mediatraceInitiator)
   {
      // Rejecting null here means performChange never passes null to setMediatraceInitiator.
      if (mediatraceInitiator == null)
      {
         throw new IllegalArgumentException("mediatraceInitiator is null");
      }
      this.mediatraceInitiator = mediatraceInitiator;
   }

   public MediatraceInitiator getMediatraceInitiator()
   {
      return mediatraceInitiator;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.setMediatraceInitiator(this.mediatraceInitiator);
   }

   @Override
   public String toString()
   {
      return "AddMediatraceOp[mediatraceInitiator=" + mediatraceInitiator + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddMediatraceInitiatorOp))
      {
         return false;
      }
      final AddMediatraceInitiatorOp op = (AddMediatraceInitiatorOp) o;
      return Objects.equals(this.mediatraceInitiator, op.mediatraceInitiator);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(this.mediatraceInitiator);
   }
}

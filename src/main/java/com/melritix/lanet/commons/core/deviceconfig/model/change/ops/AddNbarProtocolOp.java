/*
 * Adds one NbarProtocol entry to a ConfigModel through ConfigModel.addNbarProtocol and returns
 * that call's result. The protocol is required at construction and exposed through getProtocol.
 * equals and hashCode delegate to the protocol's own equals and hashCode, so ops carrying equal
 * protocols compare equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddNbarProtocolOp implements ChangeOp
{
   private final NbarProtocol protocol;

   public AddNbarProtocolOp(final NbarProtocol protocol)
   {
      // Rejecting null here keeps performChange from passing null to addNbarProtocol, and lets
      // equals and hashCode always work with a real protocol.
      if (protocol == null)
      {
         throw new IllegalArgumentException("protocol is null");
      }
      this.protocol = protocol;
   }

   public NbarProtocol getProtocol()
   {
      return protocol;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.addNbarProtocol(protocol);
   }

   @Override
   public String toString()
   {
      return "AddNbarProtocolOp[protocol=" + protocol + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddNbarProtocolOp))
      {
         return false;
      }
      final AddNbarProtocolOp op = (AddNbarProtocolOp) o;
      return Objects.equals(this.protocol, op.protocol);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(this.protocol);
   }
}

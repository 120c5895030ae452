/*
 * Sets the model's MlsFlowIpInterfaceFull flag on through ConfigModel.setMlsFlowIpInterfaceFullOn.
 * The no-argument constructor fixes the flag to true, so every instance passes true and all
 * instances are equal to one another.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMlsFlowIpInterfaceFullOp implements ChangeOp
{
   private final boolean flowIpInterfaceFull;

   public AddMlsFlowIpInterfaceFullOp()
   {
      // Fixed to true, so toString always prints flowIpInterfaceFull=true and equals always
      // compares true with true.
      this.flowIpInterfaceFull = true;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.setMlsFlowIpInterfaceFullOn(this.flowIpInterfaceFull);
   }

   @Override
   public String toString()
   {
      return "AddMlsFlowIpInterfaceFull[flowIpInterfaceFull=" + flowIpInterfaceFull + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddMlsFlowIpInterfaceFullOp))
      {
         return false;
      }
      final AddMlsFlowIpInterfaceFullOp op = (AddMlsFlowIpInterfaceFullOp) o;
      return this.flowIpInterfaceFull == op.flowIpInterfaceFull;
   }

   @Override
   public int hashCode()
   {
      // Boolean.TRUE hashes to 1231, so every instance has the hash 1231.
      return Objects.hashCode(this.flowIpInterfaceFull);
   }
}

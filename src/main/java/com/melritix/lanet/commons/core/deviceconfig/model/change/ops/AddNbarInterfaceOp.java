/*
 * Enables NBAR on one named interface by passing the name to ConfigModel.addNbarEnabledInterface
 * and returning its result. The name must be non-null, but an empty string is not rejected here.
 * Equality and hashing use only the interface name, so two ops for the same interface are equal
 * and collapse into one entry in a hash set.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddNbarInterfaceOp implements ChangeOp
{
   private final String interfaceName;

   public AddNbarInterfaceOp(final String interfaceName)
   {
      // Only null is checked. Whether the model actually has this interface is not verified before
      // the change is applied.
      if (interfaceName == null)
      {
         throw new IllegalArgumentException("interfaceName is null");
      }
      this.interfaceName = interfaceName;
   }

   public String getInterfaceName()
   {
      return interfaceName;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.addNbarEnabledInterface(this.interfaceName);
   }

   @Override
   public String toString()
   {
      return "AddNbarInterfaceOp[interfaceName=" + interfaceName + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddNbarInterfaceOp))
      {
         return false;
      }
      final AddNbarInterfaceOp op = (AddNbarInterfaceOp) o;
      return Objects.equals(this.interfaceName, op.interfaceName);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(this.interfaceName);
   }
}

/*
 * Stateless ChangeOp that sets the model's MLS NDE interface flag on via
 * ConfigModel.setMlsNdeInterfaceOn(true) and returns the result.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMlsNdeInterfaceOp implements ChangeOp
{
   public AddMlsNdeInterfaceOp()
   {
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.setMlsNdeInterfaceOn(true);
   }

   @Override
   public String toString()
   {
      return "AddMlsNdeInterface[]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      // With no fields, any two instances are interchangeable, so every AddMlsNdeInterfaceOp
      // equals every other.
      if (o instanceof AddMlsNdeInterfaceOp)
      {
         return true;
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      // A fixed constant gives all equal instances the same hash, as the equals contract requires.
      return 124;
   }
}

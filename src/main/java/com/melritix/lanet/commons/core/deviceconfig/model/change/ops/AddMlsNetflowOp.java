/*
 * Stateless ChangeOp that turns MLS NetFlow on via ConfigModel.setNetflowMlsOn(true) and returns
 * the result.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMlsNetflowOp implements ChangeOp
{
   public AddMlsNetflowOp()
   {
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.setNetflowMlsOn(true);
   }

   @Override
   public String toString()
   {
      return "AddMlsNetflow[]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      // There are no fields to compare, so any two instances of this class are equal.
      if (o instanceof AddMlsNetflowOp)
      {
         return true;
      }

      return false;
   }

   @Override
   public int hashCode()
   {
      // A constant hash keeps every instance, all of them equal, in the same bucket, consistent
      // with equals.
      return 77;
   }
}

/*
 * Carries one agingLong Integer and applies it through ConfigModel.setMlsAgingLong, returning that
 * call's result. The value is required but not range-checked here, so any Integer, including zero
 * or a negative number, reaches the model. Equality and hashing use only this value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMlsAgingLongOp implements ChangeOp
{
   private final Integer agingLong;

   public AddMlsAgingLongOp(final Integer agingLong)
   {
      // The field is a boxed Integer, so null has to be refused explicitly. Otherwise it would
      // flow into setMlsAgingLong.
      if (agingLong == null)
      {
         throw new IllegalArgumentException("agingLong is null");
      }
      this.agingLong = agingLong;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.setMlsAgingLong(this.agingLong);
   }

   @Override
   public String toString()
   {
      return "AddMlsAgingLong[agingLong=" + agingLong + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddMlsAgingLongOp))
      {
         return false;
      }
      final AddMlsAgingLongOp op = (AddMlsAgingLongOp) o;
      return Objects.equals(this.agingLong, op.agingLong);
   }

   @Override
   public int hashCode()
   {
      return Objects.hashCode(this.agingLong);
   }
}

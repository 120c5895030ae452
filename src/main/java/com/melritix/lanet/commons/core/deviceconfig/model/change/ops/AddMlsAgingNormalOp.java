/*
 * Carries one agingNormal Integer and applies it through ConfigModel.setMlsAgingNormal, returning
 * that call's result. Only null is refused, so zero or negative values are passed to the model as
 * they are. Equality and hashing use only this value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMlsAgingNormalOp implements ChangeOp
{
   private final Integer agingNormal;

   public AddMlsAgingNormalOp(final Integer agingNormal)
   {
      // An explicit null check is needed because the field is a boxed Integer and would otherwise
      // accept null.
      if (agingNormal == null)
      {
         throw new IllegalArgumentException("agingNormal is null");
      }
      this.agingNormal = agingNormal;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.setMlsAgingNormal(this.agingNormal);
   }

   @Override
   public String toString()
   {
      return "AddMlsAgingNormal[agingNormal=" + agingNormal + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddMlsAgingNormalOp))
      {
         return false;
      }
      final AddMlsAgingNormalOp op = (AddMlsAgingNormalOp) o;
      return Objects.equals(this.agingNormal, op.agingNormal);
   }

   @Override
   public int hashCode()
   {
      // Objects.hashCode of an Integer is its int value, so an op holding 300 hashes to 300.
      return Objects.hashCode(this.agingNormal);
   }
}

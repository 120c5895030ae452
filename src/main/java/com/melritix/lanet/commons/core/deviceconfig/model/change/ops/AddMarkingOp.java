/*
 * Adds a Marking to a given Mapping in a ConfigModel. The constructor requires both values, and
 * performChange forwards them in that order to ConfigModel.addMarking and returns the result.
 * Equality covers both fields, so ops that name the same mapping but different markings are
 * distinct changes.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddMarkingOp implements ChangeOp
{
   private final Mapping mapping;
   private final Marking marking;

   public AddMarkingOp(final Mapping mapping, final Marking marking)
   {
      // Mapping is checked before marking, so when both are null the exception message names the
      // mapping.
      if (mapping == null)
      {
         throw new IllegalArgumentException("mapping is null");
      }
      if (marking == null)
      {
         throw new IllegalArgumentException("marking is null");
      }
      this.mapping = mapping;
      this.marking = marking;
   }

   public Mapping getMapping()
   {
      return mapping;
   }

   public Marking getMarking()
   {
      return marking;
   }

   @Override
   public ConfigModel performChange(final ConfigModel model)
   {
      return model.addMarking(mapping, marking);
   }

   @Override
   public String toString()
   {
      return "AddMarkingOp[mapping=" + mapping + ",marking=" + marking + "]";
   }

   @Override
   public boolean equals(final Object o)
   {
      if (this == o)
      {
         return true;
      }
      if (!(o instanceof AddMarkingOp))
      {
         return false;
      }
      final AddMarkingOp op = (AddMarkingOp) o;
      return Objects.equals(this.mapping, op.mapping) && Objects.equals(this.marking, op.marking);
   }

   @Override
   public int hashCode()
   {
      // XORs the two field hashes. It stays consistent with equals because equals compares the
      // same two fields.
      return Objects.hashCode(this.mapping) ^ Objects.hashCode(this.marking);
   }
}

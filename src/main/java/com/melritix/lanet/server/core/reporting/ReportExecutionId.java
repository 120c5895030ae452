package com.melritix.lanet.server.core.reporting;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

import net.jcip.annotations.Immutable;

/**
 * A unique identifier for a report execution result.
 */
@Immutable
public final class ReportExecutionId implements Serializable {
   private final UUID internalObject;

   /**
    * Uniqueness rests on a random UUID, so it holds only in probability.
    */
   public static ReportExecutionId newId() {
      return new ReportExecutionId(UUID.randomUUID());
   }

   /**
    * Constructor meant to be used when reconstructing an instance of the
    * {@code ReportExecutionId} object, newly created ids should be created using
    * the factory method {@link #newId()}.
    */
   public ReportExecutionId(UUID uuid) {
      ValidationUtils.checkNull(uuid);
      internalObject = uuid;
   }

   /**
    * @return the internal object behind this id
    */
   UUID getInternalObject() {
      return internalObject;
   }

   /**
    * Useful to transfer this identifier between process boundaries.  It can be
    * reconstructed later using its counterpart {@link ReportExecutionId#ReportExecutionId(UUID)}.
    *
    * @return the {@code String} representation of this identifier.
    */
   public String getIdentifierString() {
      // Transfer between processes must use this string, not toString(), which wraps the UUID in
      // extra text. The receiver parses it back to a UUID before calling the constructor.
      return internalObject.toString();
   }

   @Override
   public String toString() {
      return "ReportExecutionId [internalObject=" + internalObject + "]";
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }
      if ((o == null) || (getClass() != o.getClass())) {
         return false;
      }
      ReportExecutionId that = (ReportExecutionId) o;
      return Objects.equals(internalObject, that.internalObject);
   }

   @Override
   public int hashCode() {
      return Objects.hash(internalObject);
   }
}

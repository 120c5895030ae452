package com.melritix.lanet.common.core.netflow.report.field;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An identifier of the value of a given field extractor definition for a given scope.
 */
@Immutable
public final class FieldDefId<S, V> {

   private final FieldExtractorDefinition<S, V> definition;
   private final FieldExtractorScope scope;

   /**
    * @param definition the basis definition, not null.
    * @param scope the scope within which this field will be extracted.
    */
   public FieldDefId(FieldExtractorDefinition<S, V> definition, FieldExtractorScope scope) {
      ValidationUtils.checkNull(definition);
      this.definition = definition;
      // The scope is not checked. equals and hashCode tolerate a null scope through Objects, but
      // isCacheable would throw NullPointerException.
      this.scope = scope;
   }

   /*
   accessors
    */

   /**
    * Returns the field extractor definition that defines this instance.
    * @return the backing definition.
    */
   public FieldExtractorDefinition<S, V> getFieldExtractorDefinition() {
      return definition;
   }

   /**
    * Returns a list of field definition identifiers on which this instance depends.
    * Proxies a call to {@link FieldExtractorDefinition#getDependencies(FieldExtractorScope)
    * definition.getDependencies(getScope())}.
    * @return a list of dependencies.
    */
   public List<FieldDefId<?, ?>> getDependencies() {
      return definition.getDependencies(scope);
   }

   /**
    * Returns the scope within which this field will be extracted.
    * @return the scope it reflects.
    */
   public FieldExtractorScope getScope() {
      return scope;
   }

   /**
    * Returns a flag indicating whether or not this instance may be subject to cache.
    * @return true if this field supports caching, false otherwise.
    */
   public boolean isCacheable() {
      // Caching needs both conditions: a definition that allows it and a cacheable scope. Either
      // one alone turns it off.
      return definition.isAllowCaching() && scope.isCacheable();
   }

   /*
   definition members
    */

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      if (!(o instanceof FieldDefId)) {
         return false;
      }

      FieldDefId<?, ?> fdi = (FieldDefId<?, ?>) o;
      // Type arguments play no part in equality. A newly built instance with an equal definition
      // and scope therefore finds an existing map key.
      return Objects.equals(definition, fdi.definition) &&
         Objects.equals(scope, fdi.scope);
   }

   @Override
   public int hashCode() {
      // Hashes the same two fields that equals compares, which keeps the hash-map contract.
      return Objects.hash(definition, scope);
   }

   @Override
   public String toString() {
      return "FieldDefId[definition=" + definition +
         ",scope=" + scope +
         "]";
   }
}

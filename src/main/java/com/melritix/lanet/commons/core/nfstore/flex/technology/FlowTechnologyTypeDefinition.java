/*
 * Holds one technology's matching rules as immutable lists: required field sets, prohibited ids
 * and a read algorithm. The constructor also derives a second copy of both id lists, translated to
 * NetFlow v9 ids through SnmpInfoElements. As a result, lookups by flow version need no conversion
 * later. The versioned getters hand out the original lists for IPFIX and the translated ones
 * otherwise, and equality covers every field.
 */
package com.melritix.lanet.commons.core.nfstore.flex.technology;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The annotation documents intent; every field is final and set once in the constructor.
 */
@Immutable
public final class FlowTechnologyTypeDefinition implements Serializable {
   private final FlowTechnologyType technologyType;
   private final List<Collection<InfoElementId>> requiredFields;
   private final List<Collection<InfoElementId>> v9NetFlowRequiredFields;
   private final List<InfoElementId> mustNotHaveFields;
   private final List<InfoElementId> v9NetFlowMustNotHaveFields;
   private final FlowTechnologyReadAlgorithm readAlgorithm;

   /**
    * Package-private, so only code in this package can build definitions. All four arguments are
    * checked for null before any list is built.
    */
   FlowTechnologyTypeDefinition(FlowTechnologyType technologyType, List<Collection<InfoElementId>> requiredFields, List<InfoElementId> mustNotHaveFields, FlowTechnologyReadAlgorithm readAlgorithm) {
      ValidationUtils.checkNull(technologyType);
      ValidationUtils.checkNull(requiredFields);
      ValidationUtils.checkNull(mustNotHaveFields);
      ValidationUtils.checkNull(readAlgorithm);
      this.technologyType = technologyType;
      // Each inner set becomes an immutable list, then the outer list does, keeping the caller's
      // order.
      List<Collection<InfoElementId>> tempRequiredFields = new ArrayList();
      Iterator requiredIterator = requiredFields.iterator();

      while(requiredIterator.hasNext()) {
         Collection<InfoElementId> requiredFieldCollection = (Collection)requiredIterator.next();
         tempRequiredFields.add(CollectionUtils.toImmutableList(requiredFieldCollection));
      }

      this.requiredFields = CollectionUtils.toImmutableList(tempRequiredFields);
      // Same required field sets, mapped to their NetFlow v9 ids
      List<Collection<InfoElementId>> tempV9NetFlowRequiredFields = new ArrayList();
      // The input is walked again from the start, in the same order, so the v9 list lines up set
      // by set and id by id with requiredFields. A set of two ids yields a v9 set of two.
      requiredIterator = requiredFields.iterator();

      while(requiredIterator.hasNext()) {
         Collection<InfoElementId> requiredFieldCollection = (Collection)requiredIterator.next();
         Collection<InfoElementId> v9RequiredFieldCollection = new ArrayList();
         Iterator fieldIterator = requiredFieldCollection.iterator();

         while(fieldIterator.hasNext()) {
            InfoElementId requiredField = (InfoElementId)fieldIterator.next();
            v9RequiredFieldCollection.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, requiredField));
         }

         tempV9NetFlowRequiredFields.add(CollectionUtils.toImmutableList(v9RequiredFieldCollection));
      }

      this.v9NetFlowRequiredFields = CollectionUtils.toImmutableList(tempV9NetFlowRequiredFields);
      this.mustNotHaveFields = CollectionUtils.toImmutableList(mustNotHaveFields);
      List<InfoElementId> tempV9NetFlowMustNotHaveFields = new ArrayList();

      InfoElementId v9MustNotHaveFieldId;
      // The add sits in the loop update, so it runs after each body and appends every translated
      // id in input order.
      for(Iterator mustNotHaveIterator = mustNotHaveFields.iterator(); mustNotHaveIterator.hasNext(); tempV9NetFlowMustNotHaveFields.add(v9MustNotHaveFieldId)) {
         InfoElementId mustNotHaveFieldId = (InfoElementId)mustNotHaveIterator.next();
         v9MustNotHaveFieldId = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, mustNotHaveFieldId);
      }

      this.v9NetFlowMustNotHaveFields = CollectionUtils.toImmutableList(tempV9NetFlowMustNotHaveFields);
      this.readAlgorithm = readAlgorithm;
   }

   public FlowTechnologyType getTechnologyType() {
      return this.technologyType;
   }

   /**
    * Returns the untranslated sets, whatever the flow version.
    */
   public List<Collection<InfoElementId>> getRequiredFields() {
      return this.requiredFields;
   }

   public List<Collection<InfoElementId>> getRequiredFields(FlowVersion flowVersion) {
      // Only IPFIX gets the untranslated list; any other version, null included, gets the v9 one,
      // since IPFIX.equals(null) is false.
      return FlowVersion.IPFIX.equals(flowVersion)?this.requiredFields:this.v9NetFlowRequiredFields;
   }

   public List<InfoElementId> getMustNotHaveFields() {
      return this.mustNotHaveFields;
   }

   public List<InfoElementId> getMustNotHaveFields(FlowVersion flowVersion) {
      return FlowVersion.IPFIX.equals(flowVersion)?this.mustNotHaveFields:this.v9NetFlowMustNotHaveFields;
   }

   public FlowTechnologyReadAlgorithm getReadAlgorithm() {
      return this.readAlgorithm;
   }

   public String toString() {
      // Shows only the type's display name, e.g. FlowTechnologyTypeDefinition
      // [technologyType=Basic Flow].
      return "FlowTechnologyTypeDefinition [technologyType=" + this.technologyType.getDisplayName() + "]";
   }

   public boolean equals(Object o) {
      if(this == o) {
         return true;
      } else if(o != null && this.getClass() == o.getClass()) {
         FlowTechnologyTypeDefinition that = (FlowTechnologyTypeDefinition)o;
         // Enum fields compare by identity, while the lists compare by content, the v9 copies
         // included.
         return this.technologyType == that.technologyType && Objects.equals(this.requiredFields, that.requiredFields) && Objects.equals(this.v9NetFlowRequiredFields, that.v9NetFlowRequiredFields) && Objects.equals(this.mustNotHaveFields, that.mustNotHaveFields) && Objects.equals(this.v9NetFlowMustNotHaveFields, that.v9NetFlowMustNotHaveFields) && this.readAlgorithm == that.readAlgorithm;
      } else {
         return false;
      }
   }

   public int hashCode() {
      // Hashes the same six fields that equals compares, keeping the two consistent.
      return Objects.hash(new Object[]{this.technologyType, this.requiredFields, this.v9NetFlowRequiredFields, this.mustNotHaveFields, this.v9NetFlowMustNotHaveFields, this.readAlgorithm});
   }
}

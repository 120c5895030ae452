/*
 * Picks one options type for a flow entry or a record from an ordered set fixed at construction.
 * The entry form first looks for a stored type equal to the entry's technology type. Failing that,
 * it hands the entry's flex record to the record form. The record form takes the first type whose
 * required fields the record satisfies, or which has none, and which carries none of its
 * prohibited ids. It uses the field lists for the record template's flow version, and returns the
 * default type when no type qualifies.
 */
package com.melritix.lanet.commons.core.nfstore.flex.technology;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FlowOptionsTypeEntryMatcher<T> implements Serializable {

   /**
    * Insertion ordered, so the iteration order of the constructor's set decides which matching
    * type wins; equal types collapse into one entry.
    */
   private final Set<FlowOptionsType<T>> flowOptionsTypes = new LinkedHashSet();
   private FlowOptionsType<T> defaultType;

   public FlowOptionsTypeEntryMatcher(Set<FlowOptionsType<T>> flowOptionsTypes, FlowOptionsType<T> defaultType) {
      ValidationUtils.checkNull(flowOptionsTypes);
      // The elements are added to this set, so later changes to the caller's set do not reach the
      // matcher.
      this.flowOptionsTypes.addAll(flowOptionsTypes);
      this.defaultType = defaultType;
   }

   public FlowOptionsType<T> getType(NetFlowEntry entry) {
      Iterator iterator = this.flowOptionsTypes.iterator();

      FlowOptionsType type;
      do {
         if(!iterator.hasNext()) {
            return this.getType(entry.getFlexDataRecord());
         }

         type = (FlowOptionsType)iterator.next();
      } while(!type.equals(entry.getFlowTechnologyType()));

      return type;
   }

   public FlowOptionsType<T> getType(FlexDataRecord flexDataRecord) {
      FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
      Iterator iterator = this.flowOptionsTypes.iterator();

      while(true) {
         while(true) {
            FlowOptionsType type;
            do {
               if(!iterator.hasNext()) {
                  return this.defaultType;
               }

               type = (FlowOptionsType)iterator.next();
            } while(type.getRequiredFields().size() != 0 && !hasAnyRequiredFieldSet(type, flowVersion, flexDataRecord));

            List mustNotHaveFields = type.getMustNotHaveFields(flowVersion);
            boolean hasProhibitedInfoElements = flexDataRecord.hasAnyInfoElementIds(mustNotHaveFields);
            // A type rejected here is skipped, and the search goes on with the next type in order.
            if(!hasProhibitedInfoElements) {
               return type;
            }
         }
      }
   }

   // True if the record contains every id of at least one of the type's required field sets.
   private static <T> boolean hasAnyRequiredFieldSet(FlowOptionsType<T> type, FlowVersion flowVersion, FlexDataRecord flexDataRecord) {
      Iterator iterator = type.getRequiredFields(flowVersion).iterator();

      Collection requiredIds;
      do {
         if(!iterator.hasNext()) {
            return false;
         }

         requiredIds = (Collection)iterator.next();
      } while(!flexDataRecord.hasInfoElementIds(requiredIds));

      return true;
   }
}

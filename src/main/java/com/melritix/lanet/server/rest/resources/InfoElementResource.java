/*
 * Holds one information element's identifying and descriptive strings for a REST response, along
 * with its identifier object. Every field except href and label is fixed at construction. Those
 * two start null and are set later through setters, including on an instance returned by copy().
 * equals and hashCode cover every field, the two mutable ones included, so setting href or label
 * changes how an instance compares and hashes.
 */
package com.melritix.lanet.server.rest.resources;

import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.Objects;

public class InfoElementResource {

   /**
    * Explicitly null until setHref is called, and copy() does not carry it over.
    */
   private String               href              = null;

   private final InfoElementId  infoElementId;
   private final String         id;
   private final String         enterpriseNumber;
   private final String         fieldId;
   private final String         name;
   private final String         infoElementType;
   private final String         semanticType;
   private final String         defaultLabel;
   private final String         units;
   /**
    * A mutable display label, separate from the fixed defaultLabel. Both the constructor and
    * copy() leave it null.
    */
   private String               label;

   public InfoElementResource(
         final InfoElementId infoElementId,
         final String id,
         final String enterpriseNumber,
         final String fieldId,
         final String name,
         final String infoElementType,
         final String semanticType,
         final String defaultLabel,
         final String units
         ) {
      this.infoElementId = infoElementId;
      this.id = id;
      this.enterpriseNumber = enterpriseNumber;
      this.fieldId = fieldId;
      this.name = name;
      this.infoElementType = infoElementType;
      this.semanticType = semanticType;
      this.defaultLabel = defaultLabel;
      this.units = units;
   }

   /**
    * Builds a new instance from the nine constructor values only, so href and label come back
    * null. A copy of an instance whose href or label is set is therefore not equal to that
    * instance. Call setHref and setLabel on the copy if those values must match.
    */
   public InfoElementResource copy() {
      return new InfoElementResource(
            this.infoElementId,
            this.id,
            this.enterpriseNumber,
            this.fieldId,
            this.name,
            this.infoElementType,
            this.semanticType,
            this.defaultLabel,
            this.units
            );
   }

   public String getHref() {
      return this.href;
   }

   /**
    * This changes hashCode and equals, so do not call it while the instance is a key in a HashMap
    * or an element of a HashSet.
    */
   public void setHref(final String href) {
      this.href = href;
   }

   public InfoElementId getInfoElementId() {
      return this.infoElementId;
   }

   public String getId() {
      return this.id;
   }

   public String getFieldId() {
      return this.fieldId;
   }

   public String getEnterpriseNumber() {
      return this.enterpriseNumber;
   }

   public String getName() {
      return this.name;
   }

   public String getInfoElementType() {
      return this.infoElementType;
   }

   public String getSemanticType() {
      return this.semanticType;
   }

   public String getDefaultLabel() {
      return this.defaultLabel;
   }

   public String getUnits() {
      return this.units;
   }

   public String getLabel() {
      return this.label;
   }

   /**
    * Like setHref, this changes the equals and hashCode results.
    */
   public void setLabel(final String label) {
      this.label = label;
   }

   @Override
   public int hashCode() {
      // Folds in each field's hash with multiplier 79, starting from 3. Objects.hashCode maps null
      // to 0, so an instance with every field null hashes to 3 times 79 to the eleventh power,
      // wrapped by int overflow.
      int hash = 3;
      hash = (79 * hash) + Objects.hashCode(this.href);
      hash = (79 * hash) + Objects.hashCode(this.infoElementId);
      hash = (79 * hash) + Objects.hashCode(this.id);
      hash = (79 * hash) + Objects.hashCode(this.enterpriseNumber);
      hash = (79 * hash) + Objects.hashCode(this.fieldId);
      hash = (79 * hash) + Objects.hashCode(this.name);
      hash = (79 * hash) + Objects.hashCode(this.infoElementType);
      hash = (79 * hash) + Objects.hashCode(this.semanticType);
      hash = (79 * hash) + Objects.hashCode(this.defaultLabel);
      hash = (79 * hash) + Objects.hashCode(this.units);
      hash = (79 * hash) + Objects.hashCode(this.label);
      return hash;
   }

   @Override
   public boolean equals(final Object obj) {
      if (obj == null) {
         return false;
      }
      // Requires an exact class match, so a subclass instance never equals an instance of this
      // class and equals stays symmetric.
      if (getClass() != obj.getClass()) {
         return false;
      }
      final InfoElementResource other = (InfoElementResource) obj;
      // Objects.equals treats two nulls as equal, so fields left unset on both sides still match.
      if (!Objects.equals(this.href, other.href)) {
         return false;
      }
      if (!Objects.equals(this.infoElementId, other.infoElementId)) {
         return false;
      }
      if (!Objects.equals(this.id, other.id)) {
         return false;
      }
      if (!Objects.equals(this.enterpriseNumber, other.enterpriseNumber)) {
         return false;
      }
      if (!Objects.equals(this.fieldId, other.fieldId)) {
         return false;
      }
      if (!Objects.equals(this.name, other.name)) {
         return false;
      }
      if (!Objects.equals(this.infoElementType, other.infoElementType)) {
         return false;
      }
      if (!Objects.equals(this.semanticType, other.semanticType)) {
         return false;
      }
      if (!Objects.equals(this.defaultLabel, other.defaultLabel)) {
         return false;
      }
      if (!Objects.equals(this.units, other.units)) {
         return false;
      }
      if (!Objects.equals(this.label, other.label)) {
         return false;
      }
      return true;
   }
}

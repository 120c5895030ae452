/*
 * Holds one selectable row of a ServiceNow reference table: the table it came from, its sys_id
 * value and the text to display for it.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * The fields that we need from the ServiceNow get table API reference response.
 */
public class ServiceNowReferenceTableOption {

   private final String tableName;
   private final String value;
   private final String displayValue;

   public ServiceNowReferenceTableOption(final String tableName, final String value, final String displayValue) {
      ValidationUtils.checkAllNull(tableName, value, displayValue);

      this.tableName = tableName;
      this.value = value;
      this.displayValue = displayValue;
   }

   public String getTableName() {
      return tableName;
   }

   public String getValue() {
      return value;
   }

   public String getDisplayValue() {
      return displayValue;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ServiceNowReferenceTableOption that = (ServiceNowReferenceTableOption) o;
      // Equality uses only table name and value, so two rows with the same sys_id from the same
      // table are equal even if their display text differs, and a hash set keeps only one of them.
      return tableName.equals(that.tableName) && value.equals(that.value);
   }

   @Override
   public int hashCode() {
      // Must use the same fields as equals
      return Objects.hash(tableName, value);
   }
}

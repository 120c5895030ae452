/*
 * Wraps a value for sorting and display. compareTo uses the comparator when one is set, and the
 * value's own compareTo otherwise; toString goes through an optional ToStringParser. Every
 * constructor checks the value with checkNull. Those without a comparator, or given a null one,
 * also check that the value is Comparable.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;

import java.util.Comparator;

/**
 * Wraps a value so that it can be compared, optionally with a comparator, and rendered with a parser.
 */
public class ComparatorValueWrapper implements Comparable<Object> {
   private final Object value;
   private final ToStringParser toStringParser;
   private final Comparator<Object> comparator;

   public ComparatorValueWrapper(Object value) {
      ValidationUtils.checkNull(value);
      ValidationUtils.checkType(Comparable.class, value);
      this.value = value;
      this.toStringParser = null;
      this.comparator = null;
   }

   public ComparatorValueWrapper(Object value, ToStringParser toStringParser) {
      ValidationUtils.checkNull(value);
      ValidationUtils.checkType(Comparable.class, value);
      this.value = value;
      this.toStringParser = toStringParser;
      this.comparator = null;
   }

   public ComparatorValueWrapper(Object value, Comparator<Object> comparator) {
      ValidationUtils.checkNull(value);
      if (comparator==null) {
         ValidationUtils.checkType(Comparable.class, value);
      }
      this.value = value;
      this.toStringParser = null;
      this.comparator = comparator;
   }

   public ComparatorValueWrapper(Object value, ToStringParser toStringParser, Comparator<Object> comparator) {
      ValidationUtils.checkNull(value);
      if (comparator==null) {
         ValidationUtils.checkType(Comparable.class, value);
      }
      this.value = value;
      this.toStringParser = toStringParser;
      this.comparator = comparator;
   }

   public Class<?> getActualClass() {
      return value.getClass();
   }

   public Object getValue() {
      return value;
   }

   @Override
   public int compareTo(Object o) {
      // When the other side is a wrapper, its inner value is compared, so wrapped and bare
      // operands are handled alike.
      if (comparator!=null) {
         if (o instanceof ComparatorValueWrapper) {
            return comparator.compare(value, ((ComparatorValueWrapper) o).getValue());
         } else {
            return comparator.compare(value, o);
         }
      }
      if (o instanceof ComparatorValueWrapper) {
         return ((Comparable)value).compareTo(((ComparatorValueWrapper) o).getValue());
      }
      return ((Comparable)value).compareTo(o);
   }

   @Override
   public boolean equals(Object obj) {
      if (obj==null || !getClass().equals(obj.getClass())) {
         return false;
      }

      ComparatorValueWrapper other = (ComparatorValueWrapper) obj;
      // Equality and the hash code use only the wrapped value, so wrappers of equal values with
      // different parsers or comparators are equal.
      return value.equals(other.getValue());
   }

   @Override
   public int hashCode() {
      int hash = 7;
      hash = 29 * hash + (this.value != null ? this.value.hashCode() : 0);
      return hash;
   }

   @Override
   public String toString() {
      if (toStringParser!=null) {
         try {
            // The parser is a raw type, so the value is passed with no type check. Any exception
            // from it makes the cell text an empty string.
            return toStringParser.parse(value);
         } catch (Exception e) {
            // return an empty string on exception
            return "";
         }
      }
      return value.toString();
   }
}

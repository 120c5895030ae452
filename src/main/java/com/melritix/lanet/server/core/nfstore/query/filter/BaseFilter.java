/*
 * Base for filters that compare one comparable value taken from each record against a fixed value
 * through a FilterOperable. accept asks the subclass to extract the value and lets the subclass
 * reject it through isValidValue before the operator is applied. Subclasses therefore decide both
 * how the field is read and which values, such as missing ones, count as a non-match.
 */
package com.melritix.lanet.server.core.nfstore.query.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.flexsearch.filter.FilterOperable;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;

public abstract class BaseFilter<T extends Comparable<T>> implements Filter {

  private final FilterOperable operator;
  private final T valueToCompare;

  public BaseFilter(final T valueToCompare, final FilterOperable operator) {
    ValidationUtils.checkNull(valueToCompare);
    ValidationUtils.checkNull(operator);

    this.operator = operator;
    this.valueToCompare = valueToCompare;
  }

  @Override
  public boolean accept(final FlexDataRecord flexDataRecord) {
    final T value = extractValueFromDataRecord(flexDataRecord);

    if (!isValidValue(value)) {
      return false;
    }

    // The record's value is the first operand and the configured value the second, which matters
    // for ordered operators.
    return operator.operate(value, valueToCompare);
  }

  public abstract T extractValueFromDataRecord(FlexDataRecord flexDataRecord);

  public abstract boolean isValidValue(T value);

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public void setCountryLookup(final CountryLookup countryLookup) {
    // Do nothing since there is no need.
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (operator == null ? 0 : operator.hashCode());
    result = prime * result + (valueToCompare == null ? 0 : valueToCompare.hashCode());

    return result;
  }

  /**
   * Equality needs the same concrete class plus an equal operator and comparison value, the same
   * fields hashCode uses, so two different subclasses holding the same value are never equal.
   */
  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) return true;

    if (obj == null) return false;

    if (getClass() != obj.getClass()) return false;

    final BaseFilter<T> other = (BaseFilter<T>) obj;

    if (operator == null) {
      if (other.operator != null) return false;
    } else if (!operator.equals(other.operator)) return false;

    if (valueToCompare == null) {
      if (other.valueToCompare != null) return false;
    } else if (!valueToCompare.equals(other.valueToCompare)) return false;

    return true;
  }
}

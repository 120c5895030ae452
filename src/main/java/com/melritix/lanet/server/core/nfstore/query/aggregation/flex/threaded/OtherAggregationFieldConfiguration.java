/*
 * Holds one aggregation field's info element, the value that stands for the 'other' bucket, and
 * two converters, one from T to String and one from String to T. All four are passed to
 * ValidationUtils.checkAllNull in the constructor, then kept in final fields and returned
 * unchanged by the getters.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Configuration of an aggregation field with an 'other' value; converters are provided
 * to read from and write to Strings
 */
@Immutable
public final class OtherAggregationFieldConfiguration<T extends Serializable> {

  private final InfoElement<T> infoElement;
  private final T valueOfOther;
  private final Extractor<T, String> stringConverter;
  private final Extractor<String, T> valueConverter;

  public OtherAggregationFieldConfiguration(InfoElement<T> infoElement,
                                            T valueOfOther,
                                               Extractor<T, String> stringConverter,
                                               Extractor<String, T> valueConverter) {
    ValidationUtils.checkAllNull(infoElement, valueOfOther, stringConverter, valueConverter);
    this.infoElement = infoElement;
    this.valueOfOther = valueOfOther;
    this.stringConverter = stringConverter;
    this.valueConverter = valueConverter;
  }

  public InfoElement<T> getInfoElement() {
    return infoElement;
  }

  /**
   * Derived from the stored info element on each call rather than kept as its own field.
   */
  public InfoElementId getInfoElementId(){
    return infoElement.getId();
  }

  public Extractor<T, String> getStringConverter() {
    return stringConverter;
  }

  public Extractor<String, T> getValueConverter() {
    return valueConverter;
  }

  public T getValueOfOther() {
    return valueOfOther;
  }

}

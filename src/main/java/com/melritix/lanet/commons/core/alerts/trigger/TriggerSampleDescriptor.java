package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.functor.ComparisonFunction;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * This is an immutable interface to provide sample domain information.
 * 
 * @param <T> is the sample type class.
 */
@Immutable
public interface TriggerSampleDescriptor<T extends Comparable<T>> 
        extends Serializable {
  /**
   * @return the Java type of samples, as well as the sample values for
   *     triggering thresholds, for a TriggerDescriptor.  The object returned
   *     must always be the same.  The method must not return null.
   */
  public abstract Class<T> getSampleType();

  //--------------------------------------------------------------------------

  /**
   * @return the minimum possible value of sample that is allowed by the
   *   sample data type.  The method must not return null.
   */
  public abstract T getMinValue();

  //--------------------------------------------------------------------------

  /**
   * @return the maximum possible value of sample that is allowed by the
   *   sample data type.  The method must not return null.
   */
  public abstract T getMaxValue();

  //--------------------------------------------------------------------------

  /**
   * @return the default sample value for a threshold.  The method must not
   *   return null.
   */
  public abstract T getDefaultValue();

  //--------------------------------------------------------------------------

  /**
   * @return the comparison function to use to decide if a sample value
   *   exceeds the threshold value.  The method must not return null.
   */
  public abstract ComparisonFunction getComparisonFunction();
}

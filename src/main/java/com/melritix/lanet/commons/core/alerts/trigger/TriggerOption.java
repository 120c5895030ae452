package com.melritix.lanet.commons.core.alerts.trigger;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class is an immutable container for a trigger "option."
 * 
 * @param <O> is the type of the "option value."
 */
public class TriggerOption<O> implements Serializable {
  //--------------------------------------------------------------------------

  private final String optionKey;
  private final String description;
  private final Class<?> optionClass;
  private final Object optionValue;

  //--------------------------------------------------------------------------

  /**
   * Creates a new TriggerOption object for a trigger's option that uses the
   * specified parameters.
   * @param optionKey is the option key name.
   * @param description is the option description.
   * @param optionClass is the option value class.
   * @param optionValue is the option value.
   * @throws IllegalArgumentException if any parameter is null or 'optionValue' 
   *   is not of type 'optionClass'.
   */
  public TriggerOption(
      String optionKey, 
      String description, 
      Class<?> optionClass, 
      Object optionValue
  ) {
    if (optionKey == null) {
      throw new IllegalArgumentException("optionKey is null");
    }
    if (description == null) {
      throw new IllegalArgumentException("description is null");
    }
    if (optionClass == null) {
      throw new IllegalArgumentException("optionClass is null");
    }
    if (optionValue == null) {
      throw new IllegalArgumentException("optionValue is null");
    }
    // isAssignableFrom admits subclasses, so an Integer value passes when optionClass is
    // Number.class. This check is all that backs the unchecked cast in getOptionValue.
    if (!optionClass.isAssignableFrom(optionValue.getClass())) {
      throw new IllegalArgumentException(
          "optionValue is not of class " + optionClass.getName());
    }

    this.optionKey = optionKey;
    this.description = description;
    this.optionClass = optionClass;
    this.optionValue = optionValue;
  }

  //--------------------------------------------------------------------------
  // Getters:

  public String getOptionKey() {
    return this.optionKey;
  }

  public String getDescription() {
    return this.description;
  }

  public Class<?> getOptionClass() {
    return this.optionClass;
  }

  /**
   * O is erased, so this cast checks nothing at run time. A mismatch between O and optionClass
   * shows up as a ClassCastException at the caller.
   */
  @SuppressWarnings("unchecked")
  public O getOptionValue() {
    return (O)this.optionValue;
  }

  //--------------------------------------------------------------------------

  /**
   * Creates a new TriggerOption object based on this one but changing the
   * option value to 'newOptionValue'.
   * @param newOptionValue is the new option value.
   * @return a new TriggerOption object based on this one.
   * @throws IllegalArgumentException if 'newOptionValue' is null or is not
   *   of the option class.
   */
  public TriggerOption<O> setOptionValue(O newOptionValue) {
    // Returns a new object instead of mutating this one. The new value goes through the same null
    // and class checks as the constructor.
    return new TriggerOption<>(
        this.optionKey, 
        this.description, 
        this.optionClass, 
        newOptionValue
    );
  }

  //--------------------------------------------------------------------------
  // Standard object methods:

  /**
   * @see {@link Object#hashCode()}
   */
  @Override
  public int hashCode() {
    // XOR of the same three fields that equals compares, which keeps hashCode consistent with
    // equals. optionClass is in neither, so options differing only in class compare equal.
    return 
         Objects.hashCode(optionKey) 
       ^ Objects.hashCode(description) 
       ^ Objects.hashCode(optionValue);
  }

  /**
   * @see {@link Object#equals(Object)}
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TriggerOption)) {
      return false;
    }
    TriggerOption to = (TriggerOption)obj;
    return 
           Objects.equals(
                 this.optionKey, 
                 to.optionKey
           )
        && Objects.equals(
               this.description, 
               to.description
           )
        && Objects.equals(
               this.optionValue, 
               to.optionValue
           );
  }

  //--------------------------------------------------------------------------
  // Miscellaneous:

  public static <OPTION_CLASS> TriggerOption<OPTION_CLASS> newOption(
      TriggerOptions triggerOptions, 
      Class<?> optionClass, 
      Object optionValue
  ) {
    // Key and description come from the TriggerOptions constant. OPTION_CLASS is not checked
    // against optionClass at compile time.
    return new TriggerOption<OPTION_CLASS>(
        triggerOptions.getOptionKey(), 
        triggerOptions.getDescription(), 
        optionClass, 
        optionValue);
  }

}

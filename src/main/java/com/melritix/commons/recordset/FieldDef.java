package com.melritix.commons.recordset;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A definition of a single field within a {@link Recordset}. This object is immutable.
 * 
 * @see Recordset
 * @see RecordsetProvider
 */
@Immutable
public final class FieldDef implements Serializable {

  //
  // PRIVATE STATIC FINAL CONSTANTS
  //

  private static final boolean DEFAULT_NULLABLE = false;

  //
  // PRIVATE FINAL INSTANCE FIELDS
  //

  private final String fieldName;
  private final String dataType;
  private final boolean nullable;
  private final Object defaultValue;

  //
  // PUBLIC CONSTRUCTORS
  //

  /**
   * Constructs a new FieldDef instance with the specified field name and data type. By default, the
   * field is not nullable and has a null default value.
   * 
   * @param fieldName the field name
   * @param dataType the data type
   */
  public FieldDef(final String fieldName, final String dataType) {
    this(fieldName, dataType, DEFAULT_NULLABLE, null);
  }

  /**
   * Constructs a new FieldDef instance with the specified field name, data type, and nullable
   * constraint. By default, the field has a null default value.
   * 
   * @param fieldName the field name
   * @param dataType the data type
   * @param nullable whether or not the field is nullable
   */
  public FieldDef(final String fieldName, final String dataType, final boolean nullable) {
    this(fieldName, dataType, nullable, null);
  }

  /**
   * Constructs a new FieldDef instance with the specified field name, data type, nullable
   * constraint, and default value.
   * 
   * @param fieldName the field name
   * @param dataType the data type
   * @param nullable whether or not the field is nullable
   * @param defaultValue the field default value
   */
  public FieldDef(final String fieldName, final String dataType, final boolean nullable, final Object defaultValue) {
    super();

    // Validation
    ValidationUtils.checkNull(fieldName);
    // Only the name and type are checked. The default value is neither null-checked nor matched
    // against dataType here.
    ValidationUtils.checkNull(dataType);

    this.fieldName = fieldName;
    this.dataType = dataType;
    this.nullable = nullable;
    // The default is stored by reference, not copied, so a mutable default can change after
    // construction. Serializing this object also requires the default value itself to be
    // serializable.
    this.defaultValue = defaultValue;
  }

  //
  // PUBLIC INSTANCE METHODS
  //

  /**
   * Returns the field name.
   * 
   * @return the field name
   */
  public String getFieldName() {
    return this.fieldName;
  }

  /**
   * Returns a copy of this FieldDef, with the updated field name.
   * 
   * @param fieldName the field name
   * @return a copy of this FieldDef, with the updated field name
   */
  public FieldDef withFieldName(final String fieldName) {
    ValidationUtils.checkNull(fieldName);
    // Every with-method builds a new instance, even when the value is unchanged, and the receiver
    // is never modified.
    return new FieldDef(fieldName, this.dataType, this.nullable, this.defaultValue);
  }

  /**
   * Returns the data type.
   * 
   * @return the data type
   */
  public String getDataType() {
    return this.dataType;
  }

  /**
   * Returns a copy of this FieldDef, with the updated data type.
   * 
   * @param dataType the data type
   * @return a copy of this FieldDef, with the updated data type
   */
  public FieldDef withDataType(final String dataType) {
    ValidationUtils.checkNull(dataType);
    return new FieldDef(this.fieldName, dataType, this.nullable, this.defaultValue);
  }

  /**
   * Returns whether or not the field is nullable.
   * 
   * @return whether or not the field is nullable
   */
  public boolean isNullable() {
    return this.nullable;
  }

  /**
   * Returns a copy of this FieldDef, with the updated nullable flag.
   * 
   * @param nullable whether or not the field is nullable
   * @return a copy of this FieldDef, with the updated nullable flag
   */
  public FieldDef withNullable(final boolean nullable) {
    return new FieldDef(this.fieldName, this.dataType, nullable, this.defaultValue);
  }

  /**
   * Returns the default value.
   * 
   * @return the default value
   */
  public Object getDefaultValue() {
    return this.defaultValue;
  }

  /**
   * Returns a copy of this FieldDef, with the updated default value.
   * 
   * @param defaultValue the default value
   * @return a copy of this FieldDef, with the updated default value
   */
  public FieldDef withDefaultValue(final Object defaultValue) {
    return new FieldDef(this.fieldName, this.dataType, this.nullable, defaultValue);
  }

  //
  // OVERRIDDEN PUBLIC INSTANCE METHODS
  //

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // instanceof is enough for symmetry because the class is final and no subclass can override
    // equals. A null argument returns false.
    if (!(o instanceof FieldDef)) {
      return false;
    }

    final FieldDef sfd = (FieldDef) o;
    // Objects.equals tolerates a null defaultValue. Two defs with the same name, type and nullable
    // flag but different defaults are not equal.
    return Objects.equals(this.fieldName, sfd.fieldName)
           && Objects.equals(this.dataType, sfd.dataType)
           && this.nullable == sfd.nullable
           && Objects.equals(this.defaultValue, sfd.defaultValue);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    // This uses the same four fields as equals, so equal defs hash alike. Objects.hash boxes the
    // nullable flag.
    return Objects.hash(this.fieldName, this.dataType, this.nullable, this.defaultValue);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "FieldDef[fieldName=" + this.fieldName +
           ",dataType=" + this.dataType +
           ",nullable=" + this.nullable +
           ",defaultValue=" + this.defaultValue +
           "]";
  }

}

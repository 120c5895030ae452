/*
 * Binds a field definition to the accessor that reads its value from stored records. It resolves
 * the definition's data type name through the shared provider on construction and again after
 * deserialization. checkConstraints is the value gate used before storing: null is allowed only
 * for nullable fields, and any other value needs an exact class match with the data type.
 */
package com.melritix.commons.recordset.impl;

import com.melritix.commons.recordset.FieldDef;
import com.melritix.commons.recordset.ex.DataTypeNotFoundException;
import com.melritix.commons.recordset.ex.InvalidFieldValueException;
import com.melritix.commons.util.ValidationUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import net.jcip.annotations.NotThreadSafe;

/**
 * Represents a {@code Field} inside a Recordset.
 */
@NotThreadSafe
final class Field implements Serializable {

	private static final RecordsetProviderImpl PROVIDER = RecordsetProviderImpl.getInstance();

	private FieldDef fieldDef;
	private StorageAccessor accessor;
	/**
	 * Not serialized; restored by readObject through RecordsetImplUtils.setFinalField even though
	 * it is final.
	 */
	private final transient DataType<?> dataType;

	/**
	 * Creates a new Field.
	 * @param fieldDef
	 * @param accessor
	 * @throws DataTypeNotFoundException
	 */
	public Field(FieldDef fieldDef, StorageAccessor accessor) throws DataTypeNotFoundException {
		ValidationUtils.checkNull(fieldDef);
		ValidationUtils.checkNull(accessor);
		this.fieldDef = fieldDef;
		this.accessor = accessor;
		// Resolved once here; setFieldDef later replaces the definition without resolving the data
		// type again.
		this.dataType = PROVIDER.getDataType(fieldDef.getDataType());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			// defaultReadObject must run first so that fieldDef is populated before its data type
			// is looked up.
			RecordsetImplUtils.setFinalField(Field.class, this, "dataType", PROVIDER.getDataType(fieldDef.getDataType()));  // re-init after deserialization
		} catch (Exception e) {
			// Any failure is rethrown as IOException, the checked type readObject may throw.
			throw new IOException("failed to re-initialize transient fields", e);
		}
	}

	public FieldDef getFieldDef() {
		return fieldDef;
	}
	
	public void setFieldDef(FieldDef field) {
		ValidationUtils.checkNull(field);
		this.fieldDef = field;
	}

	public String getFieldName() {
		return fieldDef.getFieldName();
	}

	public DataType<?> getDataType() {
		return dataType;
	}

	public boolean isNullable() {
		return fieldDef.isNullable();
	}

	public StorageAccessor getAccessor() {
		return accessor;
	}

	/**
	 * Sets a new StorageAccessor instance for this Field.
	 *
	 * @param accessor
	 */
	public void setAccessor(StorageAccessor accessor) {
		ValidationUtils.checkNull(accessor);
		this.accessor = accessor;
	}

	public void checkConstraints(Object value) throws InvalidFieldValueException {
		if (value == null) {
			if (! isNullable()) {
				throw new InvalidFieldValueException("field not nullable: " + getFieldName());
			}
		} else {
			// Uses class equality, so a subclass of the data type's class is rejected too.
			if (!dataType.getClazz().equals(value.getClass())) {
				throw new InvalidFieldValueException(String.format("cannot store value of type %s into a field of type %s (%s) for field %s",
						value.getClass().getName(),
						dataType.getDataTypeName(), dataType.getClazz().getName(), getFieldName()));
			}
		}
	}

}

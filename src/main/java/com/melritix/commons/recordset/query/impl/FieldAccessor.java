package com.melritix.commons.recordset.query.impl;

/**
 * Represents a read-write accessor to a field.
 */
public interface FieldAccessor extends FieldReader, FieldWriter
{
}

/*
 * Adapts a separate FieldReader and FieldWriter into one FieldAccessor by forwarding each call
 * unchanged. Both parts are required to be non-null when constructed.
 */
package com.melritix.commons.recordset.query.impl;

import com.melritix.commons.recordset.impl.InternalRecordReader;
import com.melritix.commons.recordset.impl.InternalRecordWriter;
import com.melritix.commons.util.ValidationUtils;

import java.util.List;

/**
 * <code>FieldAccessor</code> implementation that delegates calls to external field reader and writer.
 * 
 */
public final class FieldReaderWriter implements FieldAccessor
{
	private final FieldReader reader;
	private final FieldWriter writer;

	public FieldReaderWriter(FieldReader reader, FieldWriter writer)
	{
		ValidationUtils.checkNull(reader);
		ValidationUtils.checkNull(writer);
		
		this.reader = reader;
		this.writer = writer;
	}

	/**
	 * The readers list is passed through as is, so the wrapped reader's own expectations about its
	 * positions apply.
	 */
	@Override
	public Object readFieldValue(List<? extends InternalRecordReader> readers)
	{
		return reader.readFieldValue(readers);
	}

	@Override
	public void writeFieldValue(InternalRecordWriter record, Object value)
	{
		writer.writeFieldValue(record, value);
	}
}

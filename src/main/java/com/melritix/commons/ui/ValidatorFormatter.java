package com.melritix.commons.ui;

import com.melritix.commons.validator.Validator;

import java.text.ParseException;

import javax.swing.text.DefaultFormatter;

/**
 * Wraps a formatter. Conversion is delegated, and the validator is applied in both directions. A
 * rejected value becomes a ParseException at offset 0.
 */
public class ValidatorFormatter<T> extends DefaultFormatter {

	private Validator<T> validator;
	private DefaultFormatter delegate;
	
	public ValidatorFormatter(Validator<T> validator, DefaultFormatter delegate) {
		
		if(validator == null) {
			throw new IllegalArgumentException("validator is null");
		}
		
		if(delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		
		this.validator = validator;
		this.delegate = delegate;		
	}
	
	@Override
	public void setValueClass(Class<?> valueClass) {
		super.setValueClass(valueClass);
		// Keeps the delegate's value class in step with this formatter's, so both convert to the
		// same type.
		delegate.setValueClass(valueClass);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public String valueToString(Object o) throws ParseException {
		
		// The cast is unchecked. A value of the wrong type fails inside validate with a
		// ClassCastException, not a ParseException.
		if(!validator.validate((T)o)) {
			throw new ParseException("invalid value", 0);
		}
		
		return delegate.valueToString(o);
	}
	
    /**
     * Converts the string <code>s</code> to an Object. You can
     * call <i>valueToString</i> with the return value to get a
     * String equivalent to <code>s</code>.
     * Throws a ParseException if the delegate cannot convert
     * <code>s</code> or the validator rejects the result.
     *
     * @param s String to convert
     * @exception ParseException if there is an error in the conversion
     * @return Object representation of s
     * @see #valueToString
     */
	@Override	
	@SuppressWarnings("unchecked")
	public Object stringToValue(String s) throws ParseException {

		Object o = delegate.stringToValue(s);

		if(!validator.validate((T)o)) {
			throw new ParseException("invalid value", 0);
		}
		
		return o;
	}	
}

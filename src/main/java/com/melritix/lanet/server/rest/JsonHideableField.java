package com.melritix.lanet.server.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;

//Hideable field, only works when working with Jackson
public interface JsonHideableField {

	/**
	 * @return the wrapped object class
	 */
	@JsonIgnore
	Class<?> getFieldClass();

	/**
	 * @return the wrapped object or null.
	 */
	@JsonIgnore
	Object getValue();

	/**
	 * @return true when the object is hidden
	 */
	@JsonIgnore
	boolean isHidden();
}

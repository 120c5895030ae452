package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One report parameter in the stored configuration: its key and value. JAXB writes the value with
 * its xsi:type, so simple values read back with their type.
 */
@XmlRootElement
@XmlType(propOrder = {"key", "value"})
public class ParameterStorageResource {
	private String key;
	private Object value;

	// JAXB needs this no-argument constructor to unmarshal.
	public ParameterStorageResource() {
	}

	public ParameterStorageResource(String key, Object value) {
		ValidationUtils.checkNull(key);
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ParameterStorageResource that = (ParameterStorageResource) o;
		return Objects.equals(key, that.key) && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, value);
	}
}

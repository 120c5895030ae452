/*
 * Holds one named series, identified by a path of strings, with an optional current value and
 * object pair. Each constructor chains to the two-argument one, so name and path always pass
 * through ValidationUtils.checkNull.
 */
package com.melritix.lanet.client.ui.qos.interfce;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.qos.util.QosObjectPair;

import java.io.Serializable;
import java.util.Collection;

public class Legend implements Serializable {
	private String name;
	private Collection<String> path;
	private Number current;
	private QosObjectPair objectPair;

	/**
	 * The path collection is stored by reference, not copied. current and objectPair stay null
	 * unless a longer constructor or setCurrent sets them.
	 */
	public Legend(String name, Collection<String> path) {
		ValidationUtils.checkNull(name);
		ValidationUtils.checkNull(path);

		this.name = name;
		this.path = path;
	}

	public Legend(String name, Collection<String> path, Number current) {
		this(name, path);
		this.current = current;
	}

	public Legend(String name, Collection<String> path, Number current, QosObjectPair objectPair) {
		this(name, path, current);
		this.objectPair = objectPair;
	}

	public void setCurrent(Number current) {
		this.current = current;
	}

	public Number getCurrent() {
		return current;
	}

	public String getName() {
		return name;
	}

	public Collection<String> getPath() {
		return path;
	}

	public QosObjectPair getObjectPair() {
		return objectPair;
	}
}

/*
 * Registry contract mapping each typed Sid to a service of that same type.
 */
package com.melritix.commons.service;

import com.melritix.commons.ex.NoSuchObjectException;

public interface ServiceMap {
	public <T> void register(Sid<T> sid, T service);

	public void remove(Sid<?> sid);

	public <T> T get(Sid<T> sid) throws NoSuchObjectException;

	public <T> T getOrNull(Sid<T> sid);
}

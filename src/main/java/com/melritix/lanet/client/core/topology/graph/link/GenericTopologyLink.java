/*
 * Exposes the two end points of a link, typed separately as T and U.
 */
package com.melritix.lanet.client.core.topology.graph.link;

public interface GenericTopologyLink<T, U>
{
	public T getEndPoint1();

	public U getEndPoint2();
}

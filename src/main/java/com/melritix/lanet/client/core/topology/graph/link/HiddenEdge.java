/*
 * An empty final class with no fields or methods.
 */
package com.melritix.lanet.client.core.topology.graph.link;

public final class HiddenEdge
{
}

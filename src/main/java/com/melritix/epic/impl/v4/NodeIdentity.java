/*
 * Immutable identity of a tree node, made of an integer id, a link to the parent identity and the
 * node's path. One shared root instance uses id 0, a null parent and the root path. Every other
 * identity is built through create, which reserves id 0 and demands a parent. Equality, hashing
 * and ordering use only the id, so two identities with the same id but different paths or parents
 * are equal.
 */
package com.melritix.epic.impl.v4;

import com.melritix.epic.Path;

import net.jcip.annotations.Immutable;

@Immutable
final class NodeIdentity<N> implements Comparable<NodeIdentity<N>>
{
	private static final int ROOT_NODE_ID = 0;
	/**
	 * Single instance for every type argument; root() hands it out through an unchecked cast.
	 */
	private static final NodeIdentity<?> ROOT = new NodeIdentity<>(0, null, Path.root());

	private final int nodeId;
	private final NodeIdentity<N> parentNodeIdentity;
	private final Path<N> nodePath;

	private NodeIdentity(int nodeId, NodeIdentity<N> parentNodeIdentity, Path<N> nodePath)
	{
		if(nodePath == null)
		{
			throw new IllegalArgumentException("nodePath is null");
		}

		// Only a root path may come without a parent; a non-root path with a null parent is
		// rejected.
		if(!nodePath.isRoot())
		{
			if(parentNodeIdentity == null)
			{
				throw new IllegalArgumentException("parentNodeIdentity is null");
			}
		}

		this.nodeId = nodeId;
		this.parentNodeIdentity = parentNodeIdentity;
		this.nodePath = nodePath;
	}

	public static <N> NodeIdentity<N> create(int nodeId, NodeIdentity<N> parentNodeIdentity, Path<N> nodePath)
	{
		if(nodeId == ROOT_NODE_ID)
		{
			throw new IllegalArgumentException(String.format("node id %d is reserved for the root node", ROOT_NODE_ID));
		}

		if(parentNodeIdentity == null)
		{
			throw new IllegalArgumentException("parentNodeIdentity is null");
		}

		return new NodeIdentity<>(nodeId, parentNodeIdentity, nodePath);
	}

	@SuppressWarnings("unchecked")
	public static <N> NodeIdentity<N> root()
	{
		return (NodeIdentity<N>)ROOT;
	}

	public boolean isRoot()
	{
		return nodePath.isRoot();
	}

	public int getNodeId()
	{
		return nodeId;
	}

	public NodeIdentity<N> getParentNodeIdentity()
	{
		return parentNodeIdentity;
	}

	public Path<N> getNodePath()
	{
		return nodePath;
	}

	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}

		if(!(o instanceof NodeIdentity<?>))
		{
			return false;
		}

		// Parent and path are not compared, which keeps equals consistent with hashCode and
		// compareTo.
		return nodeId == ((NodeIdentity<?>)o).getNodeId();
	}

	@Override
	public int hashCode()
	{
		return nodeId;
	}

	@Override
	public String toString()
	{
		return "NodeIdentity[nodeId=" + nodeId + ",nodePath=" + nodePath + "]";
	}

	@Override
	public int compareTo(NodeIdentity<N> o)
	{
		return Integer.compare(nodeId, o.getNodeId());
	}

}

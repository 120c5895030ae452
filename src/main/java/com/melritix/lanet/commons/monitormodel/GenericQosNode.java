package com.melritix.lanet.commons.monitormodel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Mutable base class of the QoS hierarchy tree (router, interface, direction, policy map, class
 * and the class actions). Each node holds its name and the SNMP indexes it was read with; its
 * children are further GenericQosNode instances, kept in the order added. {@link
 * ImmutableGenericQosNode} is the immutable counterpart.
 */
public abstract class GenericQosNode implements Serializable {

	protected String name;
	protected String objectIndex;
	protected String configIndex;
	protected String policyIndex;
	protected String parentIndex;

	private GenericQosNode parent;
	private final List<GenericQosNode> childList = new ArrayList<>();

	protected GenericQosNode () {
	}

	protected GenericQosNode (String name,
		String objectIndex,
		String configIndex,
		String policyIndex,
		String parentIndex
	) {
		this.name = name;
		this.objectIndex = objectIndex;
		this.configIndex = configIndex;
		this.policyIndex = policyIndex;
		this.parentIndex = parentIndex;
	}

	/**
	 * Copies this node and, recursively, all of its children. The copy is not attached to a
	 * parent.
	 */
	public abstract GenericQosNode deepCopy ();

	/**
	 * Appends child as the last child of this node. A child that already has a parent is first
	 * removed from it, so a node is never in two trees.
	 */
	public void add (GenericQosNode child) {
		if (child == null) {
			throw new IllegalArgumentException("child is null");
		}
		if (child.parent != null) {
			child.parent.childList.remove(child);
		}
		child.parent = this;
		childList.add(child);
	}

	/**
	 * Removes the child at index from this node; the removed child no longer has a parent.
	 */
	public void remove (int index) {
		GenericQosNode child = childList.remove(index);
		child.parent = null;
	}

	public int getChildCount () {
		return childList.size();
	}

	public GenericQosNode getChildAt (int index) {
		return childList.get(index);
	}

	/**
	 * The children in the order added. The element type is the caller's: every child is a
	 * GenericQosNode, and the caller that asks for a subclass (e.g. the InterfaceNode children of a
	 * RouterNode) must know the tree holds only that subclass at this level.
	 */
	@SuppressWarnings("unchecked")
	public <T extends GenericQosNode> Enumeration<T> children () {
		if (childList.isEmpty()) {
			return Collections.emptyEnumeration();
		}
		return Collections.enumeration((List<T>) (List<? extends GenericQosNode>) new ArrayList<>(childList));
	}

	/**
	 * This node and all of its descendants, each node before its children and children in order.
	 */
	@SuppressWarnings("unchecked")
	public <T extends GenericQosNode> Enumeration<T> preorderEnumeration () {
		final List<GenericQosNode> nodes = new ArrayList<>();
		collectPreorder(this, nodes);
		return Collections.enumeration((List<T>) (List<? extends GenericQosNode>) nodes);
	}

	private static void collectPreorder (GenericQosNode node, List<GenericQosNode> nodes) {
		nodes.add(node);
		for (GenericQosNode child : node.childList) {
			collectPreorder(child, nodes);
		}
	}

	public String getName () {
		return name;
	}

	public void setName (String name) {
		this.name = name;
	}

	public String getObjectIndex () {
		return objectIndex;
	}

	public void setObjectIndex (String objectIndex) {
		this.objectIndex = objectIndex;
	}

	public String getConfigIndex () {
		return configIndex;
	}

	public void setConfigIndex (String configIndex) {
		this.configIndex = configIndex;
	}

	public String getPolicyIndex () {
		return policyIndex;
	}

	public void setPolicyIndex (String policyIndex) {
		this.policyIndex = policyIndex;
	}

	public String getParentIndex () {
		return parentIndex;
	}

	public void setParentIndex (String parentIndex) {
		this.parentIndex = parentIndex;
	}

	@Override
	public String toString () {
		// Same form as ImmutableGenericQosNode: name, object index and config index.
		return getClass().getSimpleName() + " Name: " + getName() + " ObjectIdx: " + getObjectIndex() + " ConfigIdx: " + getConfigIndex();
	}
}

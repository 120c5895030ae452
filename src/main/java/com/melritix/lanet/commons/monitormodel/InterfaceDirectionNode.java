/*
 * Tree node for one traffic direction of one interface, keyed by ifIndex and direction, whose
 * display name comes from the direction. Copying, equality and hashing all cover the children
 * beneath it as well.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class InterfaceDirectionNode extends GenericQosNode {
	private final int ifIndex;
	private final InterfaceDirection ifDirection;

	public InterfaceDirectionNode (int ifIndex, InterfaceDirection ifDirection) {
		ValidationUtils.checkNull(ifDirection);
		this.ifIndex = ifIndex;
		this.ifDirection = ifDirection;
		setName(ifDirection.getDisplayName());
	}

	public int getIfIndex () {
		return ifIndex;
	}

	public InterfaceDirection getIfDirection () {
		return ifDirection;
	}

	@Override
	public GenericQosNode deepCopy () {
		// Builds a fresh node from the same key, then adds each child's own deepCopy in
		// enumeration order, so the copy recurses through the whole subtree.
		InterfaceDirectionNode copy = new InterfaceDirectionNode(ifIndex, ifDirection);
		List<GenericQosNode> children = Collections.list(children());
		for (GenericQosNode child : children) {
			copy.add(child.deepCopy());
		}
		return copy;
	}

	@Override
	public boolean equals (Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof InterfaceDirectionNode)) {
			return false;
		}
		InterfaceDirectionNode that = (InterfaceDirectionNode) o;
		// Children are compared as ordered lists, so the same children in a different order make
		// nodes unequal. The display name is not compared.
		return ifIndex == that.ifIndex &&
			ifDirection == that.ifDirection &&
			Objects.equals(Collections.list(children()), Collections.list(that.children()));
	}

	@Override
	public int hashCode () {
		// The hash includes the children list, so adding or removing a child changes the node's
		// hash.
		return Objects.hash(ifIndex, ifDirection, Collections.list(children()));
	}
}

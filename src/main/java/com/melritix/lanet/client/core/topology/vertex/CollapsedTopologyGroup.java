package com.melritix.lanet.client.core.topology.vertex;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Objects;

/**
 * This class represents a collapsed group of topology elements.
 *
 */
public class CollapsedTopologyGroup implements TopologyGroup {

	/**
	 * The group identity; equals and hashCode use only this field.
	 */
	private final GroupIdentifier groupId;
	/**
	 * Zero marks "not yet computed". A race only recomputes the same value, and volatile makes the
	 * stored result visible to other threads.
	 */
	private volatile int hashCode = 0;
	/**
	 * Highlighting is mutable state outside equals and hashCode, so toggling it never moves the
	 * group within a hash set.
	 */
	private volatile boolean highlighted = false;

	/**
	 * Create a topology group which represents a subtopology of topological elements.
	 *
	 * @param groupId
	 *          the topological element subgroup identifier.
	 */
	public CollapsedTopologyGroup(GroupIdentifier groupId) {
		ValidationUtils.checkNull(groupId);
		this.groupId = groupId;
	}

	/**
	 * Get the group identifier associated with this group.
	 *
	 * @return the group identifier.
	 */
	@Override
	public GroupIdentifier getId() {
		return groupId;
	}

	/**
	 * Get the highlighted state of the group.
	 *
	 * @return the highlighted state.
	 */
	@Override
	public boolean isHighlighted() {
		return highlighted;
	}

	/**
	 * Set the highlighted state of the group.
	 *
	 * @param highlighted
	 *          the highlighted state.
	 */
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}

	/**
	 * Indicates whether some other object is "equal to" this one.
	 *
	 * @param obj the object with which to compare.
	 *
	 * @return true if the specified object is equal to this object, false otherwise.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		// The getClass comparison means a subclass instance is never equal to this class, even
		// with the same id.
		if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}

		TopologyGroup other = (TopologyGroup) obj;
		return this.getId().equals(other.getId());
	}

	/**
	 * This method should be overridden anytime the equals method is.
	 *
	 * @return a hash code value of the object.
	 */
	@Override
	public int hashCode() {
		if (this.hashCode == 0) {
			int hash = 3;
			// Example: a groupId hashing to 5 gives 97 * 3 + 5 = 296.
			hash = 97 * hash + Objects.hashCode(this.groupId);
			this.hashCode = hash;
		}
		return this.hashCode;
	}

	/**
	 * Get this object representation as a String.
	 *
	 * @return this object representation as a String.
	 */
	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[groupId=" + this.getId().getIdString() + "]";
	}

}

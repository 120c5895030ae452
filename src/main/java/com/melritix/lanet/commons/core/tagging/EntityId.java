/*
 * Contract for taggable entities: a string key, a parent, and, for each tag type, whether tags
 * come from that parent.
 */
package com.melritix.lanet.commons.core.tagging;

import java.io.Serializable;

public interface EntityId extends Serializable {
	String getEntityString();

	EntityId getParent();

	boolean shouldInherit( EntityTag.EntityTagType type );
	
}

/*
 * Describes adding, removing or updating tags on one entity, with the operation encoded as ADD
 * (1), REMOVE (-1) or UPDATE (0). Two constructors accept either a single tag or a set of tags.
 * Both validate in the same way and store the tags as an ImmutableSet built with
 * CollectionUtils.toImmutableSet.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.Set;

public class EntityTagChangeOp implements UserDefinedEntityPropertyChangeOp  {
	
	public final static int ADD = 1;
	public final static int REMOVE = -1;
	public final static int UPDATE = 0;
	
	private final EntityId id;
	private final ImmutableSet<EntityTag> tags;
	private final int type;

	/**
	 * A single tag is wrapped in a one-element list before conversion, so getTags returns a set
	 * holding just that tag.
	 */
	public EntityTagChangeOp( final EntityId id, final EntityTag tags, final int type ) {
		ValidationUtils.checkNull( id );
		ValidationUtils.checkNull( tags );
		// Any other code, such as 2, is rejected with IllegalArgumentException before a field is
		// assigned.
		if ( !( type == ADD || type == REMOVE || type == UPDATE ) ) {
			throw new IllegalArgumentException( "Invalid change op type" );
		}
		this.id = id;
		this.tags = CollectionUtils.toImmutableSet( Arrays.asList( tags ) );
		this.type = type;
	}
	
	public EntityTagChangeOp( final EntityId id, final Set<EntityTag> tags, final int type ) {
		ValidationUtils.checkNull( id );
		ValidationUtils.checkNull( tags );
		// The same check as the single-tag constructor, so both paths accept exactly the codes 1,
		// -1 and 0.
		if ( !( type == ADD || type == REMOVE || type == UPDATE ) ) {
			throw new IllegalArgumentException( "Invalid change op type" );
		}
		this.id = id;
		this.tags = CollectionUtils.toImmutableSet( tags );
		this.type = type;
	}

	@Override
	public EntityId getEntityId() {
		return id;
	}
	
	public ImmutableSet<EntityTag> getTags() {
		return tags;
	}
	
	public int getType() {
		return type;
	}
}

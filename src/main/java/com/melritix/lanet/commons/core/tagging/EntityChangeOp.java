/*
 * Change operation that marks an entity for removal, recording only its EntityId and a type code.
 */
package com.melritix.lanet.commons.core.tagging;

import com.melritix.commons.util.ValidationUtils;

public class EntityChangeOp implements UserDefinedEntityPropertyChangeOp {
	public static int REMOVE = -1;
	
	private final EntityId id;
	private final int type;

	/**
	 * The constructor always stores REMOVE (-1 as declared), so every instance describes a
	 * removal.
	 */
	public EntityChangeOp( final EntityId id ) {
		ValidationUtils.checkNull( id );
		this.id = id;
		this.type = REMOVE;
	}

	@Override
	public EntityId getEntityId() {
		return id;
	}
	
	public int getType() {
		return type;
	}
}

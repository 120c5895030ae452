package com.melritix.lanet.netflow.filters.display.components.model;

import java.util.UUID;

import net.jcip.annotations.Immutable;

/****************************************************************************************************
 *  ProtocolApplicationDefinitionReference Class
 *
 *  ProtocolApplicationDefinitionReference is an immutable class that can be used to
 *  model a reference to a protocol application.
 ****************************************************************************************************/
@Immutable
public class ProtocolApplicationDefinitionReference extends
		ProtocolApplicationEntry {

	// Class fields
	private final UUID uuid;
	
	
	/************************************************************************************************
	 *  ProtocolApplicationDefinitionReference constructor
	 *
	 *  Constructs a new reference to the protocol application definition with the supplied UUID.
	 ************************************************************************************************/
	private ProtocolApplicationDefinitionReference(UUID uuid) {
		// Check for null
		if (uuid == null) {
			// Rejecting null here means getUuid never returns null, which the UUID comparisons in
			// the repository rely on.
			throw new IllegalArgumentException("uuid is null");
		}

		this.uuid = uuid;
	}


	/************************************************************************************************
	 *  newInstance
	 * 
	 *  Returns a new reference to the protocol application definition with the supplied UUID.
	 ************************************************************************************************/
	public static ProtocolApplicationDefinitionReference newInstance(UUID uuid) {
		return new ProtocolApplicationDefinitionReference(uuid);
	}

	
	/************************************************************************************************
	 *  getUuid
	 * 
	 *  Returns the UUID of the referenced protocol application definition.
	 ************************************************************************************************/
	public UUID getUuid() {
		return this.uuid;
	}
	
	
	/************************************************************************************************
	 *  isEditable
	 * 
	 *  Returns true if the referenced object can be safely edited and false otherwise.
	 *  NOTE: ProtocolApplicationDefinitionReference objects cannot be edited.
	 ************************************************************************************************/
	@Override
	public boolean isEditable() {
		// References are never edited in place; pointing at another definition needs a new
		// reference.
		return false;
	}

	
	/*****************************************************************
	 *  equals
	 * 
	 *  Returns true if the specified object references the same
	 *  protocol application definition and false otherwise.
	 *****************************************************************/
	@Override
	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof ProtocolApplicationDefinitionReference) {
				return equals((ProtocolApplicationDefinitionReference)obj);
			}
		}
		return false;
	}
	public boolean equals(ProtocolApplicationDefinitionReference reference) {
		if (reference != null) {
			// Equality rests on the UUID alone, so any two references to the same definition are
			// interchangeable. List.remove and the multiset compare in
			// ProtocolApplicationDefinition.equals depend on this.
			return (this.getUuid().equals(reference.getUuid()));
		}
		return false;
	}

	/*****************************************************************
	 * hashCode
	 *
	 *  Returns a hash code for this object.
	 *****************************************************************/
	@Override
	public int hashCode() {
		// Hashes the UUID only, matching equals, so equal references give equal hash codes.
		int hash = 3;
		hash = 61 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		return hash;
	}
}

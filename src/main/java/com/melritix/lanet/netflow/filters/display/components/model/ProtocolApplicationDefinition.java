package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.netflow.filters.display.UuidSettingsRepositoryEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.jcip.annotations.NotThreadSafe;

/**
 * Mutable and not for use from several threads at once. The name and the entry list can change
 * after construction, while the UUID and the editable flag are fixed.
 */
@NotThreadSafe
public class ProtocolApplicationDefinition
implements UuidSettingsRepositoryEntry {

	private final UUID uuid;
	private String name;
	/**
	 * Held by reference. getEntryList returns this list itself and setEntryList stores the
	 * caller's list, so changes on either side reach this definition.
	 */
	private List<ProtocolApplicationEntry> entryList;
	private final boolean editable;

	
	/************************************************************************************************
	 *  private ProtocolApplicationDefinition constructor
	 * 
	 *  Constructs a new, empty protocol application definition.
	 ************************************************************************************************/
	private ProtocolApplicationDefinition(String name) {
		// Check for null or ""
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if ("".equals(name)) {
			throw new IllegalArgumentException("name is a blank string");
		}
		
		// A fresh random UUID, so two definitions made with the same name still differ in
		// identity. New definitions are always editable.
		this.uuid = UUID.randomUUID();
		this.name = name;
		this.entryList = new ArrayList<ProtocolApplicationEntry>();
		this.editable = true;
	}
	
	/************************************************************************************************
	 *  private ProtocolApplicationDefinition constructor
	 * 
	 *  Constructs a new protocol application definition from the supplied values, holding
	 *  a deep copy of the supplied entry list.
	 ************************************************************************************************/
	private ProtocolApplicationDefinition(boolean isEditable,
			                              UUID uuid,
			                              String name,
			                              List<ProtocolApplicationEntry> entryList) {
		// Check for null or ""
		if (uuid == null) {
			throw new IllegalArgumentException("uuid is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if ("".equals(name)) {
			throw new IllegalArgumentException("name is a blank string");
		}
		if (entryList == null) {
			throw new IllegalArgumentException("entryList is null");
		}
		
		this.editable = isEditable;
		this.uuid = uuid;
		this.name = name;

		// Build the new entry list
		List<ProtocolApplicationEntry> entryListCopy = new ArrayList<ProtocolApplicationEntry>();
		// Each entry is rebuilt rather than shared. Port entries are copied in the editable or
		// fixed form chosen by isEditable, and references are recreated with the same UUID.
		// Entries of any other subclass are not carried into the copy.
		for (ProtocolApplicationEntry entry : entryList) {
			if (entry instanceof L4ProtocolPortsEntry) {
				L4ProtocolPortsEntry newEntry = null;
				if (isEditable) {
					newEntry = L4ProtocolPortsEntry.newEditableInstance((L4ProtocolPortsEntry)entry);
				} else {
					newEntry = L4ProtocolPortsEntry.newInstance((L4ProtocolPortsEntry)entry);
				}
				entryListCopy.add(newEntry);
			} else if (entry instanceof ProtocolApplicationDefinitionReference) {
				ProtocolApplicationDefinitionReference newEntry
					= ProtocolApplicationDefinitionReference.newInstance(((ProtocolApplicationDefinitionReference)entry).getUuid());
				entryListCopy.add(newEntry);
			}
		}
		// Only the rebuilt list is kept, so later changes to the supplied list do not reach this
		// object.
		this.entryList = entryListCopy;
	}

	
	/************************************************************************************************
	 *  newInstance
	 * 
	 *  Returns a new, empty protocol application definition.
	 ************************************************************************************************/
	public static ProtocolApplicationDefinition newInstance(String name) {
		return new ProtocolApplicationDefinition(name);
	}
	
	/************************************************************************************************
	 *  newInstance
	 * 
	 *  Returns a new protocol application definition built from the supplied values, holding
	 *  a deep copy of the supplied entry list.
	 ************************************************************************************************/
	public static ProtocolApplicationDefinition newInstance(boolean isEditable,
			                                                UUID uuid,
			                                                String name,
			                                                List<ProtocolApplicationEntry> entryList) {
		return new ProtocolApplicationDefinition(isEditable,
				                                 uuid,
				                                 name,
				                                 entryList);
	}
	
	/************************************************************************************************
	 *  getCopy
	 * 
	 *  Returns a deep copy of this object.
	 ************************************************************************************************/
	public ProtocolApplicationDefinition getCopy() {
		// Keeps the same UUID and editable flag, so the copy stands for the same definition and
		// can replace it in a repository keyed by UUID.
		return new ProtocolApplicationDefinition(this.editable,
                                                 this.uuid,
                                                 this.name,
                                                 this.entryList);		
	}
	
	
	/*****************************************************************
	 *  clone
	 * 
	 *  Returns an editable deep copy of this object with a new UUID
	 *  and the name specified by newName.
	 *****************************************************************/
	public ProtocolApplicationDefinition clone(String newName) {
		// Check for null
		if (newName == null) {
			// Only null is checked here; an empty newName is rejected by the constructor. The
			// clone is always editable and gets a new random UUID, even when this definition is
			// fixed.
			throw new IllegalArgumentException("newName is null");
		}
		
		// Create the clone
		return new ProtocolApplicationDefinition(true,
				                                 UUID.randomUUID(),
				                                 newName,
				                                 this.entryList);		
	}

	
	/************************************************************************************************
	 *  getAlternateId
	 * 
	 *  Returns the alternate ID for this entry.
	 ************************************************************************************************/
	@Override
	public UUID getAlternateId() {
		return this.uuid;
	}

	/************************************************************************************************
	 *  getName
	 * 
	 *  Returns the protocol application definition name.
	 ************************************************************************************************/
	@Override
	public String getName() {
		return this.name;
	}

	/************************************************************************************************
	 *  setName
	 * 
	 *  Sets the protocol application definition name.
	 ************************************************************************************************/
	@Override
	public void setName(String name) {
		// Check for null or ""
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if ("".equals(name)) {
			throw new IllegalArgumentException("name is a blank string");
		}
		
		this.name = name;
	}

	/************************************************************************************************
	 *  addEntry
	 * 
	 *  Adds the specified entry to the protocol application definition returning the index of
	 *  the entry added.
	 ************************************************************************************************/
	public int addEntry(ProtocolApplicationEntry entry) {
		// There is no null or duplicate check. The entry is appended, so the returned index is the
		// new last position, for example 3 when the list held 3 entries before.
		this.entryList.add(entry);
		return this.entryList.size() - 1;
	}

	/************************************************************************************************
	 *  getEntryList
	 * 
	 *  Returns a list of the entries that define the protocol application.
	 *  NOTE: The supplied list is NOT a copy that can be freely modified.
	 *        Changing this list will directly change the record entry definition
	 *  	  list.  Significant discipline must be implemented by the programmer
	 *  	  to ensure that this list is never modified and the caller should
	 *  	  *ALWAYS* make a copy of the supplied list first.
	 ************************************************************************************************/
	public List<ProtocolApplicationEntry> getEntryList() {
		return this.entryList;
	}

	/************************************************************************************************
	 *  setEntryList
	 * 
	 *  Sets the entry that define the protocol application.
	 *  NOTE: The supplied list will not be modified in any way.  The original
	 *        list will be referenced as a sub-member of this object for future
	 *        use.  Changing the supplied list after setEntryList has been invoked
	 *  	  will also change this entry definition list.  Significant discipline
	 *  	  must be implemented by the programmer to ensure that this list is never
	 *  	  modified.
	 ************************************************************************************************/
	public void setEntryList(List<ProtocolApplicationEntry> entryList) {
		// Check for null
		if (entryList == null) {
			throw new IllegalArgumentException("entryList is null");
		}

		// Set the field
		this.entryList = entryList; 
	}

	/************************************************************************************************
	 *  isEditable
	 * 
	 *  Returns true if the referenced object can be safely edited and false otherwise.
	 ************************************************************************************************/
	@Override
	public boolean isEditable() {
		return this.editable;
	}

	
	/************************************************************************************************
	 *  equals
	 * 
	 *  Returns true if the specified object is equal to this object and false otherwise.
	 ************************************************************************************************/
	@Override
	public boolean equals(Object obj) {
		if (obj != null) {
			if (obj instanceof ProtocolApplicationDefinition) {
				return equals((ProtocolApplicationDefinition)obj);
			}
		}
		return false;
	}
	/**
	 * Entry lists compare as multisets: order is ignored, but each duplicate must be matched.
	 * Besides the entries, the UUID, name and editable flag must all match.
	 */
	public boolean equals(ProtocolApplicationDefinition definition) {
		if (definition != null) {
			// Check the list separately as the order doesn't matter.
			if (this.entryList.size() != definition.entryList.size()) {
				return false;
			}
			// Work on a copy so that removing matched entries leaves the other definition
			// untouched. Each entry of this list removes one equal element. For [A, A, B] against
			// [A, B, B], the second A finds none and the result is false.
			List<ProtocolApplicationEntry> definitionEntryList = new ArrayList<ProtocolApplicationEntry>();
			definitionEntryList.addAll(definition.getEntryList());
			for (ProtocolApplicationEntry entry : this.entryList) {
				if (definitionEntryList.remove(entry) == false) {
					return false;
				}
			}
			
			// Check the remaining fields
			return ((this.uuid.equals(definition.getAlternateId())) && (this.name.equals(definition.getName())) && (this.editable == definition.isEditable()));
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
		int hash = 5;
		hash = 97 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
		hash = 97 * hash + (this.name != null ? this.name.hashCode() : 0);
		hash = 97 * hash + (this.entryList != null ? new HashSet<ProtocolApplicationEntry>(this.entryList).hashCode() : 0);
		hash = 97 * hash + (this.editable ? 1 : 0);
		return hash;
	}
    
}

package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ReturnObjectValueMatcher;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterAttributeMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterReturnObjectMatcherFactory;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.netflow.filters.display.NameObjectMappingObjectRepository;
import com.melritix.lanet.netflow.filters.display.StringDoubleMapAttributeMapper;
import com.melritix.lanet.netflow.filters.display.StringDoubleMapWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds protocol/application definitions keyed by their UUID. Definitions may reference each
 * other, so several methods follow references recursively through the repository.
 */
public class ProtocolApplicationRepository
       extends NameObjectMappingObjectRepository<UUID, ProtocolApplicationDefinition> {

	// Class constants
	private static final Logger LOGGER = LogManager.getLogger();

	// Class fields
	private final StringDoubleMapAttributeMapper stringDoubleMapAttributeMapper = new StringDoubleMapAttributeMapper();
	private final NFDisplayFilterReturnObjectMatcherFactory matcherFactory = new NFDisplayFilterReturnObjectMatcherFactory();


	/************************************************************************************************
	 *  private ProtocolApplicationRepository constructor
	 * 
	 *  Constructs a new, empty protocol application repository definition.
	 ************************************************************************************************/
	private ProtocolApplicationRepository() {
	}

	/************************************************************************************************
	 *  private ProtocolApplicationRepository constructor
	 * 
	 *  Constructs a new protocol application repository definition populated by copies of the
	 *  supplied protocol application definitions.
	 ************************************************************************************************/
	private ProtocolApplicationRepository(List<ProtocolApplicationDefinition> protocolApplicationsList) {
		// A null list gives an empty repository. Each definition is copied, so the repository
		// holds none of the caller's definition objects.
		if (protocolApplicationsList != null) {
			for (ProtocolApplicationDefinition oldDefinition : protocolApplicationsList) {
				ProtocolApplicationDefinition newDefinition
					= ProtocolApplicationDefinition.newInstance(oldDefinition.isEditable(),
							                                    oldDefinition.getAlternateId(),
							                                    oldDefinition.getName(),
							                                    oldDefinition.getEntryList());
				// A definition whose name or ID duplicates one already added is logged at debug
				// level, and loading continues with the rest.
				try {
					this.addEntry(newDefinition);
				} catch (DuplicateNameException dne) {
					LOGGER.debug("An unexpected duplicate name ({}) was encountered while setting up the protocol/application repository", () -> dne.getDuplicateName());
				} catch (DuplicateAlternateIdException daie) {
					LOGGER.debug("An unexpected duplicate ID ({}) was encountered while setting up the protocol/application repository", () -> daie.getDuplicateAlternateId());
				}					
			}
		}
	}
	
	
	/************************************************************************************************
	 *  newInstance
	 * 
	 *  Returns a new protocol application repository definition.
	 ************************************************************************************************/
	public static ProtocolApplicationRepository newInstance() {
		return new ProtocolApplicationRepository();
	}
	
	/************************************************************************************************
	 *  newInstance
	 * 
	 *  Returns a new protocol application repository definition populated by the supplied
	 *  list of protocol application definition objects.
	 ************************************************************************************************/
	public static ProtocolApplicationRepository newInstance(List<ProtocolApplicationDefinition> protocolApplicationsList) {
		return new ProtocolApplicationRepository(protocolApplicationsList);
	}
	
	
	/************************************************************************************************
	 *  getEntryCopy
	 * 
	 *  Returns a deep copy of the supplied entry.
	 ************************************************************************************************/
	@Override
	public ProtocolApplicationDefinition getEntryCopy(ProtocolApplicationDefinition entry) {
		return ProtocolApplicationDefinition.newInstance(entry.isEditable(), entry.getAlternateId(), entry.getName(), entry.getEntryList());
	}
	
	
	/************************************************************************************************
	 *  getCopy
	 * 
	 *  Returns a deep copy of this object.
	 ************************************************************************************************/
	public ProtocolApplicationRepository getCopy() {
		// The constructor copies every definition again, so the new repository holds none of this
		// repository's definition objects.
		return new ProtocolApplicationRepository(super.getEntryListCopy());
	}

	
	/************************************************************************************************
	 *  getEntryEntryList
	 * 
	 *  Returns the protocol/application entry list for the definition.
	 *  NOTE: This method returns a direct reference to the entry list rather than a copy of
	 *        the entry list.  The setEntryList method will directly reference the supplied entry
	 *        list, so the list returned here should be copied before being supplied to setEntryList.
	 ************************************************************************************************/
	public static List<ProtocolApplicationEntry> getEntryEntryList(ProtocolApplicationDefinition definition) {
		// check for null
		if (definition == null) {
			throw new IllegalArgumentException("definition is null");
		}
		
		// Return the list
		return definition.getEntryList();
	}
	
	/************************************************************************************************
	 *  getResolvedFullProtocolPortsEntryList
	 * 
	 *  Returns a list of ResolvedL4ProtocolPortsEntry objects of any ProtocolPortsEntry objects in
	 *  the specified entryList as well as any ProtocolPortsEntry objects in any protocol/port definitions
	 *  referenced by the specified entryList.  NOTE: This will recurse the entire reference list every
	 *  time that it is run.
	 ************************************************************************************************/
	public List<ResolvedL4ProtocolPortsEntry> getResolvedFullProtocolPortsEntryList(List<ProtocolApplicationEntry> entryList) {
		// recursively add entries for each definition referenced
		List<ResolvedL4ProtocolPortsEntry> result = new ArrayList<ResolvedL4ProtocolPortsEntry>();
		// A null list throws NullPointerException. Port entries keep their list position, and each
		// reference is replaced in place by the flattened ports of its definition: [P1, ref X, P4]
		// with X = [P2, P3] yields [P1, P2, P3, P4]. The whole reference tree is walked again on
		// every call.
		for (ProtocolApplicationEntry entry : entryList) {
			if (entry instanceof L4ProtocolPortsEntry) {
				result.add(ResolvedL4ProtocolPortsEntry.newInstance((L4ProtocolPortsEntry) entry));
			} else if (entry instanceof ProtocolApplicationDefinitionReference) {
				UUID referenceUuid = ((ProtocolApplicationDefinitionReference) entry).getUuid();
				if (referenceUuid != null) {
					List<ResolvedL4ProtocolPortsEntry> referenceEntryList = getResolvedFullProtocolPortsEntryList(referenceUuid);
					if (referenceEntryList != null) {
						result.addAll(referenceEntryList);
					}
				}
			}
		}
		return result;
	}
	
	public List<ResolvedL4ProtocolPortsEntry> getResolvedFullProtocolPortsEntryList(UUID definitionUuid) {
		// check for null
		if (definitionUuid == null) {
			throw new IllegalArgumentException("definitionUuid is null");
		}

		// pull in all of the entries from the nested defintions
		List<ResolvedL4ProtocolPortsEntry> result = new ArrayList<ResolvedL4ProtocolPortsEntry>();
		try {
			ProtocolApplicationDefinition definition = super.getEntry(definitionUuid);
			// A missing definition, at the top or anywhere down the reference chain, contributes
			// an empty list with a warning instead of an exception.
			result = getResolvedFullProtocolPortsEntryList(definition.getEntryList());
		} catch (EntryDoesNotExistException ednee) {
			LOGGER.warn("The selected protocol definition " + definitionUuid + " does not exist.");
		}
		return result;
	}

	/************************************************************************************************
	 *  getEntryName
	 * 
	 *  Returns the name of the protocol application definition referenced by the supplied entry.
	 *  NOTE: If the protocol application definition does not exist, an empty string ("") is returned.
	 ************************************************************************************************/
	public String getEntryName(ProtocolApplicationDefinitionReference entry) {
		// Check for null
		if (entry == null) {
			throw new IllegalArgumentException("ProtocolApplicationDefinitionReference is null");
		}

		// Returned unchanged when the definition is missing, so callers get an empty name rather
		// than an exception.
		String name = "";
		try {
			ProtocolApplicationDefinition definition = super.getEntry(entry.getUuid());
			name = definition.getName();
		} catch (EntryDoesNotExistException ednee) {
			LOGGER.warn("The selected protocol definition " + entry.getUuid() + " does not exist.");
		}
		return name;
	}

	
	/************************************************************************************************
	 *  copyEntry
	 *
	 *  Copies the entry matching the supplied uuid to a new entry named by newName.
	 ************************************************************************************************/
	public ProtocolApplicationDefinition copyEntry(UUID uuid, String newName) throws DuplicateNameException, DuplicateAlternateIdException, EntryDoesNotExistException {
		// Check for null
		if (uuid == null) {
			throw new IllegalArgumentException("uuid is null");
		}
		if (newName == null) {
			throw new IllegalArgumentException("newName is null");
		}
		if ("".equals(newName)) {
			throw new IllegalArgumentException("newName is an empty string");
		}

		// Clone the entry, configure, and add to the repository
		ProtocolApplicationDefinition original = super.getEntry(uuid);
		// The clone gets a new random UUID and is always editable, so even a fixed definition can
		// be copied into an editable one. addEntry may then throw DuplicateNameException.
		ProtocolApplicationDefinition copy = original.clone(newName);
		this.addEntry(copy);

		return copy;
	}
	
	
	/************************************************************************************************
	 *  areThereReferenceableProtocolApplications
	 *
	 *  Returns true if there are UUIDs currently configured that can be safely referenced by
	 *  the protocol application UUID specified by the selectedUuid parameter.
	 ************************************************************************************************/
	public boolean areThereReferenceableProtocolApplications(UUID selectedUuid) {
		Set<UUID> usedUuidSet = getUsedUuidSet(selectedUuid);
		// Subtracts the selected definition itself and every definition it already reaches. With 6
		// definitions and 2 already reachable, 6 - 2 - 1 = 3 remain, so the result is true.
		int referenceableProtocolApplications = (this.size() - usedUuidSet.size() - 1);
		return (referenceableProtocolApplications > 0);
	}

	/************************************************************************************************
	 *  getUsedUuidSet
	 * 
	 *  Returns a set of UUIDs that are currently being referenced by the protocol/application
	 *  definition associated with the supplied UUID.
	 ************************************************************************************************/
	public Set<UUID> getUsedUuidSet(UUID uuid) {
		// Create a set of elements referenced by this definition
		Set<UUID> result = new HashSet<UUID>();
		
		try {
			// Loop through the entries of each protocol/application definition
			ProtocolApplicationDefinition definition = super.getEntry(uuid);
			for (ProtocolApplicationEntry entry : definition.getEntryList()) {
				// If the entry is a ProtocolApplicationDefinitionReference, add its UUID to the overall set of UUIDs found
				if (entry instanceof ProtocolApplicationDefinitionReference) {
					// The reference is recorded before recursing, so the set is the full
					// transitive closure: A referring to B, and B to C, gives {B, C} for A. A UUID
					// with no definition is still included, and its own lookup only logs a
					// warning.
					result.add(((ProtocolApplicationDefinitionReference) entry).getUuid());
					result.addAll(getUsedUuidSet(((ProtocolApplicationDefinitionReference) entry).getUuid()));
				}
			}
		} catch (EntryDoesNotExistException ednee) {
			LOGGER.warn("Protocol application definition " + uuid + " does not exist.");
		}
		return result;
	}

	
	/******************************************************************************************
	 *  findUuidReferences
	 *
	 *  This method searches through all of the protocol/application definitions to find all
	 *  cases where the protocol/application definition reference UUID specified by uuid is
	 *  referenced.
	 ******************************************************************************************/
	public Set<UUID> findUuidReferences(UUID uuid) {
		// Parameter check
		if (uuid == null) {
			throw new IllegalArgumentException("uuid is null");
		}

		// Create a set of protocol/application definitions that contain the referenced UUID
		Collection<ProtocolApplicationDefinition> definitionCollection = super.entriesMap.values();
		Set<UUID> result = new HashSet<UUID>();
		for (ProtocolApplicationDefinition definition : definitionCollection) {
			// Loop through all of the entries of each protocol/application definition
			for (ProtocolApplicationEntry entry : definition.getEntryList()) {
				// If the entry is a ProtocolApplicationDefinitionReference, check the UUID
				if (entry instanceof ProtocolApplicationDefinitionReference) {
					if (((ProtocolApplicationDefinitionReference)entry).getUuid().equals(uuid)) {
						result.add(definition.getAlternateId());
					}
				}
			}
		}
		return result;
	}
	
	/******************************************************************************************
	 *  removeUuidReferences
	 *
	 *  This method searches through all of the protocol/application definitions to remove all
	 *  found cases where the protocol/application UUID specified by uuid is referenced.
	 ******************************************************************************************/
	public void removeUuidReferences(UUID uuid) {
		// Parameter check
		if (uuid == null) {
			throw new IllegalArgumentException("uuid is null");
		}
		
		// Find all of the protocol/application definitions that contain the referenced UUID
		Set<UUID> foundUuidReferenceSet = findUuidReferences(uuid);
		
		// Remove the ProtocolApplicationDefinitionReference in each containing definition
		removeUuidReferences(uuid, foundUuidReferenceSet);
	}
	
	/******************************************************************************************
	 *  removeUuidReferences
	 *
	 *  This method removes referencing entries to the Uuid in all of the UUID referenced
	 *  in the containedInUuidSet.
	 ******************************************************************************************/
	public void removeUuidReferences(UUID uuid, Set<UUID> containedInUuidSet) {
		// Parameter checks
		if (uuid == null) {
			throw new IllegalArgumentException("uuid is null");
		}
		if (containedInUuidSet == null) {
			throw new IllegalArgumentException("containedInUuidSet is null");
		}
		
		// Remove the ProtocolApplicationDefinitionReference from each containedInUuid definition
		for (UUID containedInUuid : containedInUuidSet) {
			// Every UUID in the set must be a key of the map; an unknown one leaves definition
			// null.
			ProtocolApplicationDefinition definition = super.entriesMap.get(containedInUuid);
			ProtocolApplicationDefinitionReference reference = ProtocolApplicationDefinitionReference.newInstance(uuid);
			// A new reference with the same UUID matches because reference equality uses the UUID
			// only. The live entry list is changed directly, and List.remove drops only the first
			// equal entry.
			definition.getEntryList().remove(reference);
		}
	}

	/******************************************************************************************
	 *  definitionContainsUuid
	 *
	 *  Returns true if definition contains the specified UUID and false otherwise.
	 ******************************************************************************************/
	public boolean definitionContainsUuid(ProtocolApplicationDefinition definition, UUID uuid) {
		// If this definition contains a reference to the ProtocolApplicationEntry, return true
		for (ProtocolApplicationEntry entry : definition.getEntryList()) {
			// Searches the whole reference chain, not just direct entries. With A referring to B
			// and B to C, asking A about C returns true.
			if (entry instanceof ProtocolApplicationDefinitionReference) {
				ProtocolApplicationDefinitionReference reference = (ProtocolApplicationDefinitionReference)entry;
				if (reference.getUuid().equals(uuid)) {
					return true;
				} else {
					// If not, check all entries further referenced by the definition.
					ProtocolApplicationDefinition childDefinition = super.entriesMap.get(reference.getUuid());
					// References to definitions no longer in the repository are skipped rather
					// than failing the search.
					if (childDefinition != null && definitionContainsUuid(childDefinition, uuid)) {
						return true;
					}
				}
			}
		}
		
		// If no reference has been found to the ProtocolApplicationEntry, return false
		return false;
	}
	
	
	/************************************************************************************************
	 *  onDeleteEntry
	 * 
	 *  Performs any necessary operations on the other currently configured entries
	 *  in this repository when the specified entry is deleted.  Nothing is done here.
	 ************************************************************************************************/
	@Override
	protected void onDeleteEntry(UUID uuid) {		
	}
	
	
	/************************************************************************************************
	 *  getFlowValueObjectWrapper
	 *  
	 *  Returns a wrapper for the supplied map of double values stored as java.util.Map objects.
	 ************************************************************************************************/
	private NFValueObject getFlowValueObjectWrapper(Map<String,Double> valueObject) {
		// Check for null
		ValidationUtils.checkNull(valueObject);
		return new StringDoubleMapWrapper(this.stringDoubleMapAttributeMapper, valueObject);
	}

	  
	/************************************************************************************************
	 * findBestMatchDefinition
	 * 
	 *  Searches through the list of defined protocol/application matches to find a match to
	 *  the specified protocol value destPort.  If a match is found, the UUID of the matching
	 *  object will be returned.  This method will always return the most specific match to
	 *  the supplied protocol value in the shortest list of matches.
	 *  
	 *  This is a loose port match that uses logic to try to find the best match.
	 *  
	 *  NOTE: This can be very inefficient if the protocol/application definitions
	 *        are not already resolved.
	 *  
	 *  If there is no match, null will be returned.
	 ************************************************************************************************/
	public UUID findBestMatchDefinition(IpProtocol ipProtocol,
			                            int sourcePort,
			                            int destPort,
			                            boolean handleEphemeralPorts,
			                            PortAssignmentsManager portAssignmentsManager) {
		// Parameter validation
		ValidationUtils.checkNull(ipProtocol);

		// Port value parameter validation and setup
		// Match type is source or destination if the source port and destination port are identical
		// Match type is source and destination if the source port and destination port are not identical
		boolean isTcpOrUdp = true;
		// Ports only count for TCP and UDP. For any other protocol, the source port is set to the
		// destination port, which forces a SOURCE_OR_DESTINATION match, and no port attributes are
		// put in the value map.
		if ( (ipProtocol.getValue() != StandardIpProtocol.TCP.getValue()) && (ipProtocol.getValue() != StandardIpProtocol.UDP.getValue()) ) {
			sourcePort = destPort;
			isTcpOrUdp = false;
		} else {
			if (handleEphemeralPorts) {
				// Get the Application Ports from the two provided ports.
				int applicationPort = NFResources.getMainApplicationPort(sourcePort,
						                                               NFResources.getPortApplicationString(ipProtocol.getValue(),
						                                                                                  sourcePort,
						                                                                                  portAssignmentsManager),
						                                               destPort,
						                                               NFResources.getPortApplicationString(ipProtocol.getValue(),
						                                                                                  destPort,
						                                                                                  portAssignmentsManager) );
				// A negative result means no application port was found, and the two ports are
				// kept as given. When one is found, both ports take it, so the match type becomes
				// SOURCE_OR_DESTINATION.
				if (applicationPort > -1) {
					sourcePort = applicationPort;
					destPort = applicationPort;
				}
			}
		}
		// Equal ports, for example 80 and 80, can match either side; different ports must match
		// the entry on both sides.
		SourceDestinationMatchType matchType = (sourcePort == destPort) ?SourceDestinationMatchType.SOURCE_OR_DESTINATION
				                                                        : SourceDestinationMatchType.SOURCE_AND_DESTINATION;

		// Build the flow value object wrapper to check any non-resolved protocol/application definitions.
		Map<String,Double> attributeMap = new HashMap<String,Double>();
		attributeMap.put("Protocol", (double)ipProtocol.getValue());
		if (isTcpOrUdp) {
			attributeMap.put("Source Port", (double)sourcePort);
			attributeMap.put("Dest Port", (double)destPort);
		}
		NFValueObject attributeMapWrapper = getFlowValueObjectWrapper(attributeMap);
		
		// Determine if the best matching entry is the one with the fewest rules
		UUID bestUuid = null;               // The UUID of the best matching protocol definition
		// Tracking state for the best definition so far. bestUuid stays null until some definition
		// has a matching entry.
		int bestNumEntries = 0;             // The number of entries in the best matching protocol definition
		int bestNumMatches = 0;             // The number of matches in the best matching protocol definition
		ResolvedL4ProtocolPortsEntry bestMatchingEntry = null; // The best matching protocol definition entry
		boolean bestIsEditable = true;                         // Indicates whether the best matching protocol definition is editable
		
		// Loop through each protocol/application definition
		for (UUID definitionUuid : super.entriesMap.keySet()) {
			try {
				boolean isEditable = getEntry(definitionUuid).isEditable();
				// The references of every definition are resolved again here on each call, which
				// is what makes this search costly.
				List<ResolvedL4ProtocolPortsEntry> definitionEntries = getResolvedFullProtocolPortsEntryList(definitionUuid);
				int numMatches = 0;
				ResolvedL4ProtocolPortsEntry matchingEntry = null; // The matching entry in each protocol/application definition
				
				for (ResolvedL4ProtocolPortsEntry entry : definitionEntries) {
					// When the flow has two different ports, only entries that are themselves
					// SOURCE_AND_DESTINATION are considered.
					if (matchType.equals(SourceDestinationMatchType.SOURCE_AND_DESTINATION)) {
						if (!matchType.equals(SourceDestinationMatchType.SOURCE_AND_DESTINATION)
							|| !entry.getMatchType().equals(SourceDestinationMatchType.SOURCE_AND_DESTINATION) ) {
							continue;
						}
					}
					// Find Port Matcher
					ReturnObjectValueMatcher<NFValueObject, ResolvedColorMappingDefinition> matcher = matcherFactory.getProtocolPortsEntryMatcher(entry, NFDisplayFilterAttributeMatcherFactory.NO_COLOR_MAPPING_RETURN_VALUE, false);
					// if we're checking ports, we need to make sure that the ports were actually set.
					if (matcher.matches(attributeMapWrapper) != null && (!isTcpOrUdp || 
							(isTcpOrUdp && (entry.getSourceValuesList().size() > 0 || entry.getDestinationValuesList().size() > 0) && !entry.getMatchType().equals(SourceDestinationMatchType.ANY))) ) {
						numMatches++;
						// The first matching entry is kept unless a later one has exactly the
						// flow's match type while the kept one does not.
						if ( (matchingEntry == null)
							 || !(matchingEntry.getMatchType().equals(matchType)) && entry.getMatchType().equals(matchType)) {
							matchingEntry = entry;
						}
					}
				}
				// See if this matching entry is the best so far. If so, use it.
				if (matchingEntry != null) {
					// A definition replaces the current best when it wins on the first of these
					// that differs: its entry has the exact match type where the best's does not, it is fixed where
					// the best is editable, it has fewer matches, or it has fewer resolved
					// entries.
					if ( bestUuid == null 
						|| ( bestUuid != null && (
						                           // Use the exact match type before we use approximate/not exact match type
						                          (!bestMatchingEntry.getMatchType().equals(matchType) && matchingEntry.getMatchType().equals(matchType))
						                          // Use the non-editable one before the editable one
						                          // Use this one if it has the fewest number of matches for this port/protocol
 						                          // Use this one if it has the fewest number of entries
						                          || (bestMatchingEntry.getMatchType().equals(matchType) == matchingEntry.getMatchType().equals(matchType) && (
						                              (bestIsEditable && !isEditable)
						                              || (bestIsEditable == isEditable && (bestNumMatches > numMatches
						                              || (bestNumMatches == numMatches && bestNumEntries > definitionEntries.size())))))
						                         ) ) ) {
						bestUuid = definitionUuid;
						bestNumEntries = definitionEntries.size();
						bestNumMatches = numMatches;
						bestMatchingEntry = matchingEntry;
						bestIsEditable = isEditable;
					}
				}
			} catch (EntryDoesNotExistException ednee) {
				// A definition that cannot be found is logged and skipped, and the search
				// continues with the rest.
				LOGGER.warn("Protocol application definition " + definitionUuid + " does not exist.");
			}
		}
		
		// Only return the best definition if it had at least one match.
		if(bestNumMatches > 0) {
			return bestUuid;
		}
		
		return null;
	}
}

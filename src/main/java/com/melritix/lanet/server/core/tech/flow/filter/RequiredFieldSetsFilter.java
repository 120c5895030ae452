/*
 * Template filter that accepts a template when at least one of several info element id sets is
 * wholly present in it, after translating the ids for the template's flow version. The constructor
 * builds the untranslated sets plus index-aligned IPFIX and NetFlow v9 copies, and records whether
 * any set is empty. accept returns early on that flag, uses a cached copy for the two known
 * versions and translates on the fly for others. Equality and hashing use only the untranslated
 * sets.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Checks if the given template contains one set of required fields.
 */
@Immutable
public class RequiredFieldSetsFilter implements TemplateFilter {

	/**
	 * Untranslated sets in input order; this is the only state compared by equals and hashCode.
	 */
	private final List<Set<InfoElementId>> infoElementIdSets = new ArrayList<>();

	/*
	 * IPFIX and v9 caches
	 */
	private final List<Set<InfoElementId>> ipfixInfoElementIdSets = new ArrayList<>();
	/**
	 * Entry i of each cache is the translation of entry i above; as HashSets, they drop ids that
	 * translate to the same versioned id.
	 */
	private final List<Set<InfoElementId>> v9InfoElementIdSets = new ArrayList<>();

	// Special cases filter optimization variables
	private boolean unknownSetFound; // set by constructor

	/**
	 * Wraps the varargs array with Arrays.asList and delegates, so both constructors share one
	 * path.
	 */
	public RequiredFieldSetsFilter(Collection<InfoElementId>... infoElementIdSets) {
		this(Arrays.asList(infoElementIdSets));
	}

	public RequiredFieldSetsFilter(List<Collection<InfoElementId>> infoElementIdSets) {
		if (infoElementIdSets == null) {
			throw new IllegalArgumentException("infoElementIdSets is null");
		}

		for (Collection<InfoElementId> infoElementIds : infoElementIdSets) {
			// Copying into a set first drops duplicate input ids before they are translated.
			Set<InfoElementId> infoElementIdSet = CollectionUtils.toImmutableSet(infoElementIds);

			/*
			 * IPFIX and v9 caches
			 */
			Set<InfoElementId> ipfixInfoElementIdSet = new HashSet<>();
			Set<InfoElementId> v9InfoElementIdSet = new HashSet<>();
			for (InfoElementId infoElementId : infoElementIdSet) {
				ipfixInfoElementIdSet.add(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, infoElementId));
				v9InfoElementIdSet.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId));
			}

			this.infoElementIdSets.add(infoElementIdSet);

			/*
			 * IPFIX and v9 caches
			 */
			this.ipfixInfoElementIdSets.add(CollectionUtils.toImmutableSet(ipfixInfoElementIdSet));
			this.v9InfoElementIdSets.add(CollectionUtils.toImmutableSet(v9InfoElementIdSet));

			// An empty set is satisfied by any template, so recording it here lets accept skip
			// every lookup.
			if (infoElementIdSet.isEmpty()) {
				// Special cases filter optimization
				unknownSetFound = true;
			}
		}
	}

	@Override
	public boolean accept(BareTemplate flowTemplate) {
		// Any empty required set means every template passes, whatever the other sets hold.
		if (unknownSetFound) {
			return true;
		}

		// Running total of ids across the sets tried.
		int requiredFieldSize = 0;
		if (FlowVersion.NETFLOW_V9.equals(flowTemplate.getFlowVersion())) {
			for (Collection<InfoElementId> infoElementIds : this.v9InfoElementIdSets) {
				if (flowTemplate.hasInfoElementIds(infoElementIds)) {
					return true;
				}
				requiredFieldSize += infoElementIds.size();
			}
		} else if (FlowVersion.IPFIX.equals(flowTemplate.getFlowVersion())) {
			for (Collection<InfoElementId> infoElementIds : this.ipfixInfoElementIdSets) {
				if (flowTemplate.hasInfoElementIds(infoElementIds)) {
					return true;
				}
				requiredFieldSize += infoElementIds.size();
			}
		} else {
			// Other versions have no cache, so each set is translated for the template's version
			// on every call.
			for (Collection<InfoElementId> infoElementIds : this.infoElementIdSets) {
				List<InfoElementId> versionedInfoElementIds = new ArrayList<>();
				for (InfoElementId infoElementId : infoElementIds) {
					versionedInfoElementIds.add(SnmpInfoElements.getInfoElementId(flowTemplate.getFlowVersion(), infoElementId));
				}
				if (flowTemplate.hasInfoElementIds(versionedInfoElementIds)) {
					return true;
				}
				requiredFieldSize += infoElementIds.size();
			}
		}

		// This can only be zero when no sets were given at all, since any empty set already
		// returned at the top. A filter built with no sets therefore accepts every template.
		if (requiredFieldSize == 0) {
			// No field is required at all
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.infoElementIdSets == null) ? 0 : this.infoElementIdSets.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RequiredFieldSetsFilter other = (RequiredFieldSetsFilter) obj;
		if (this.infoElementIdSets == null) {
			if (other.infoElementIdSets != null)
				return false;
		} else if (!this.infoElementIdSets.equals(other.infoElementIdSets))
			return false;
		return true;
	}

}

/*
 * Template filter that rejects a template containing any excluded info element, then accepts it
 * only if at least one required id set is wholly present. Both inputs are translated through
 * SnmpInfoElements once in the constructor into IPFIX and NetFlow v9 copies, so accept only does
 * lookups for those two versions. Templates of any other version get their ids translated on every
 * call. Equality and hashing use only the untranslated inputs, which the caches are derived from.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public class RequiredAndMustNotHaveFieldsFilter implements TemplateFilter {

	private final List<Set<InfoElementId>> requiredInfoElementIdSets;
	private final Set<InfoElementId> mustNotHaveInfoElementIds;

	/*
	 * IPFIX and v9 caches
	 */
	private final List<Set<InfoElementId>> ipfixRequiredInfoElementIdSets = new ArrayList<>();
	/**
	 * Entry i of each cache list is the translation of entry i of requiredInfoElementIdSets, built
	 * in the same loop, so the three lists stay index-aligned.
	 */
	private final List<Set<InfoElementId>> v9RequiredInfoElementIdSets = new ArrayList<>();
	/**
	 * Flat translated exclusion sets; being HashSets, two input ids that translate to the same
	 * versioned id collapse into one.
	 */
	private final Set<InfoElementId> ipfixMustNotHaveInfoElementIdSet = new HashSet<>();
	private final Set<InfoElementId> v9MustNotHaveInfoElementIdSet = new HashSet<>();

	/**
	 * Both arguments must be non-null. An empty required list demands no field set, and an empty
	 * mustNotHave excludes nothing.
	 */
	public RequiredAndMustNotHaveFieldsFilter(List<Collection<InfoElementId>> required, Collection<InfoElementId> mustNotHave) {
		if (required == null) {
			throw new IllegalArgumentException("required is null");
		}
		if (mustNotHave == null) {
			throw new IllegalArgumentException("mustNotHave is null");
		}

		List<Set<InfoElementId>> requiredInfoElementIdSets = new ArrayList<>();
		for (Collection<InfoElementId> requiredCollection : required) {
			requiredInfoElementIdSets.add(CollectionUtils.toImmutableSet(requiredCollection));
			this.ipfixRequiredInfoElementIdSets.add(CollectionUtils.toImmutableSet(convertInfoElementIds(FlowVersion.IPFIX, requiredCollection)));
			this.v9RequiredInfoElementIdSets.add(CollectionUtils.toImmutableSet(convertInfoElementIds(FlowVersion.NETFLOW_V9, requiredCollection)));
		}
		this.requiredInfoElementIdSets = CollectionUtils.toImmutableList(requiredInfoElementIdSets);
		this.mustNotHaveInfoElementIds = CollectionUtils.toImmutableSet(mustNotHave);

		/*
		 * IPFIX and v9 caches
		 */
		this.ipfixMustNotHaveInfoElementIdSet.addAll(convertInfoElementIds(FlowVersion.IPFIX, mustNotHave));
		this.v9MustNotHaveInfoElementIdSet.addAll(convertInfoElementIds(FlowVersion.NETFLOW_V9, mustNotHave));
	}

	/**
	 * Maps each id to its form for the given version, keeping input order and duplicates; callers
	 * copy the result into a set.
	 */
	private static Collection<InfoElementId> convertInfoElementIds(FlowVersion flowVersion, Collection<InfoElementId> infoElementIds) {
		List<InfoElementId> convertedInfoElementIds = new ArrayList<>();
		for (InfoElementId infoElementId : infoElementIds) {
			convertedInfoElementIds.add(SnmpInfoElements.getInfoElementId(flowVersion, infoElementId));
		}
		return convertedInfoElementIds;
	}

	public Set<InfoElementId> getMustNotHaveInfoElementIds() {
		return this.mustNotHaveInfoElementIds;
	}

	@Override
	public boolean accept(BareTemplate flowTemplate) {
		/*
		 * No field in the given exclusion list must be included in the template.
		 */
		FlowVersion flowVersion = flowTemplate.getFlowVersion();
		// NetFlow v9 and IPFIX use their precomputed exclusion sets. The first excluded id found
		// rejects the template before any required set is looked at.
		if (FlowVersion.NETFLOW_V9.equals(flowVersion)) {
			for (InfoElementId mustNotHaveFieldId : v9MustNotHaveInfoElementIdSet) {
				if (flowTemplate.hasInfoElementId(mustNotHaveFieldId)) {
					return false;
				}
			}
		} else if (FlowVersion.IPFIX.equals(flowVersion)) {
			for (InfoElementId mustNotHaveFieldId : ipfixMustNotHaveInfoElementIdSet) {
				if (flowTemplate.hasInfoElementId(mustNotHaveFieldId)) {
					return false;
				}
			}
		} else {
			// Other versions have no cache, so each excluded id is translated for the template's
			// version on every call.
			for (InfoElementId mustNotHaveFieldId : this.mustNotHaveInfoElementIds) {
				if (flowTemplate.hasInfoElementId(SnmpInfoElements.getInfoElementId(flowTemplate.getFlowVersion(), mustNotHaveFieldId))) {
					return false;
				}
			}
		}

		/*
		 * At least one of the required field sets must be fully included in the
		 * template. The sets are tried in order.
		 */
		if (this.requiredInfoElementIdSets.size() == 0) {
			return true;
		}

		if (FlowVersion.NETFLOW_V9.equals(flowVersion)) {
			for (Set<InfoElementId> infoElementIds : this.v9RequiredInfoElementIdSets) {
				// An empty required set is met by any template, so it accepts at once and the sets
				// after it are never tried.
				if (infoElementIds.size() == 0) {
					return true;
				}
				if (flowTemplate.hasInfoElementIds(infoElementIds)) {
					return true;
				}
			}
		} else if (FlowVersion.IPFIX.equals(flowTemplate.getFlowVersion())) {
			for (Set<InfoElementId> infoElementIds : this.ipfixRequiredInfoElementIdSets) {
				if (infoElementIds.size() == 0) {
					return true;
				}
				if (flowTemplate.hasInfoElementIds(infoElementIds)) {
					return true;
				}
			}
		} else {
			for (Set<InfoElementId> infoElementIds : this.requiredInfoElementIdSets) {
				if (infoElementIds.size() == 0) {
					return true;
				}

				// Translated per call, as for the exclusions above; hasInfoElementIds receives a
				// fresh list here instead of a cached set.
				List<InfoElementId> versionedInfoElementIds = new ArrayList<>();
				for (InfoElementId infoElementId : infoElementIds) {
					versionedInfoElementIds.add(SnmpInfoElements.getInfoElementId(flowTemplate.getFlowVersion(), infoElementId));
				}
				if (flowTemplate.hasInfoElementIds(versionedInfoElementIds)) {
					return true;
				}
			}
		}

		// Every required set lacked at least one id. Example: with required sets {a,b} and {c}, a
		// template holding only a fails both sets and ends here.
		return false;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the untranslated inputs are hashed; the per-version caches are derived from them
		// and take no part.
		result = prime * result + ((this.mustNotHaveInfoElementIds == null) ? 0 : this.mustNotHaveInfoElementIds.hashCode());
		result = prime * result + ((this.requiredInfoElementIdSets == null) ? 0 : this.requiredInfoElementIdSets.hashCode());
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
		RequiredAndMustNotHaveFieldsFilter other = (RequiredAndMustNotHaveFieldsFilter) obj;
		if (this.mustNotHaveInfoElementIds == null) {
			if (other.mustNotHaveInfoElementIds != null)
				return false;
		} else if (!this.mustNotHaveInfoElementIds.equals(other.mustNotHaveInfoElementIds))
			return false;
		if (this.requiredInfoElementIdSets == null) {
			if (other.requiredInfoElementIdSets != null)
				return false;
		} else if (!this.requiredInfoElementIdSets.equals(other.requiredInfoElementIdSets))
			return false;
		return true;
	}

}

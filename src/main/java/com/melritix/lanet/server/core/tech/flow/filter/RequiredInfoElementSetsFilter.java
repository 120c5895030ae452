/*
 * Template filter that accepts a template when it contains every id of at least one of the given
 * sets, with no translation by flow version. The constructor copies each collection into an
 * immutable set and records whether any set is empty. accept returns early on that flag, and
 * otherwise tries the sets in order. Equality and hashing compare the list of sets.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Checks if the given template contains one set of required fields.
 */
@Immutable
public class RequiredInfoElementSetsFilter implements TemplateFilter {

	/**
	 * Sets in input order; accept stops at the first one that is fully present.
	 */
	private final List<Set<InfoElementId>> infoElementIdSets = new ArrayList<>();
	// Special cases filter optimization variables
	private boolean unknownSetFound; // set by constructor

	public RequiredInfoElementSetsFilter(Collection<InfoElementId>... infoElementIdSets) {
		this(Arrays.asList(infoElementIdSets));
	}

	public RequiredInfoElementSetsFilter(List<Collection<InfoElementId>> infoElementIdSets) {
		if (infoElementIdSets == null) {
			throw new IllegalArgumentException("fieldTypeIdSets is null");
		}

		for (Collection<InfoElementId> infoElementIds : infoElementIdSets) {
			Set<InfoElementId> infoElementIdSet = CollectionUtils.toImmutableSet(infoElementIds);
			this.infoElementIdSets.add(infoElementIdSet);

			// An empty set is met by any template, so the flag makes accept return true without
			// any lookups.
			if (infoElementIdSet.isEmpty()) {
				// Special cases filter optimization
				this.unknownSetFound = true;
			}
		}
	}

	@Override
	public boolean accept(BareTemplate template) {
		if (this.unknownSetFound) {
			return true;
		}

		int requiredFieldSize = 0;
		// Ids are compared exactly as given, whatever the template's flow version.
		for (Collection<InfoElementId> infoElementIds : this.infoElementIdSets) {
			if (template.hasInfoElementIds(infoElementIds)) {
				return true;
			}
			requiredFieldSize += infoElementIds.size();
		}

		// This can only be zero when the list had no sets, since an empty set returns earlier.
		// Such a filter accepts every template.
		if (requiredFieldSize == 0) {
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
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RequiredInfoElementSetsFilter other = (RequiredInfoElementSetsFilter) obj;
		if (this.infoElementIdSets == null) {
			if (other.infoElementIdSets != null) {
				return false;
			}
		} else if (!this.infoElementIdSets.equals(other.infoElementIdSets)) {
			return false;
		}
		return true;
	}

}

/*
 * Template filter that accepts a template only when it has every one of a fixed group of info
 * element ids. The ids are kept as given for IPFIX templates and translated once to NetFlow v9
 * form for all other templates. accept chooses between the two lists by the template's flow
 * version.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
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

import net.jcip.annotations.Immutable;

@Immutable
public class RequiredInfoElementIdsFilter implements TemplateFilter {

	private final List<InfoElementId> infoElementIds;
	/**
	 * Holds the same ids as infoElementIds, in the same positions, translated for NetFlow v9.
	 */
	private final List<InfoElementId> v9InfoElementIds;

	public RequiredInfoElementIdsFilter(InfoElementId infoElementId) {
		ValidationUtils.checkNull(infoElementId);

		this.infoElementIds = CollectionUtils.toImmutableList(Arrays.asList(infoElementId));
		this.v9InfoElementIds = CollectionUtils.toImmutableList(
		    Arrays.asList(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId)));
	}

	public RequiredInfoElementIdsFilter(Collection<InfoElementId> infoElementIds) {
		ValidationUtils.checkNull(infoElementIds);

		// Passing through a HashSet drops duplicates but leaves the list in hash order instead of
		// input order. The v9 list is built from this list, so the two stay aligned.
		this.infoElementIds = CollectionUtils.toImmutableList(new HashSet<>(infoElementIds));

		List<InfoElementId> v9InfoElementIds = new ArrayList<>();
		for (InfoElementId infoElementId : this.infoElementIds) {
			v9InfoElementIds.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId));
		}

		this.v9InfoElementIds = CollectionUtils.toImmutableList(v9InfoElementIds);
	}

	@Override
	public boolean accept(BareTemplate template) {
		FlowVersion flowVersion = template.getFlowVersion();

		// IPFIX templates are checked against the untranslated ids. Every non-IPFIX version, not
		// only v9, is checked against the v9 ids.
		return template.hasInfoElementIds(
		    FlowVersion.IPFIX.equals(flowVersion) ? this.infoElementIds : this.v9InfoElementIds);
	}
}

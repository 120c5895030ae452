/*
 * Template filter that accepts a template only when it carries every listed info element,
 * translated for the template's version. The ids are translated once at construction into an IPFIX
 * list and a NetFlow v9 list, and accept picks one of the two by the template's flow version.
 */
package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.collection.ImmutableCollectors;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Checks if the given template contains all the required fields.
 */
@Immutable
public final class RequiredEquivalentFieldsTemplateFilter implements TemplateFilter {

	/**
	 * Both lists hold the same ids in input order, one translated for IPFIX and one for NetFlow
	 * v9.
	 */
	private final List<InfoElementId> ipfixInfoElementIds;
	private final List<InfoElementId> netflowInfoElementIds;

	public RequiredEquivalentFieldsTemplateFilter(InfoElementId... infoElementIds) {
		this(Arrays.asList(infoElementIds));
	}

	/**
	 * The varargs constructor wraps its array with Arrays.asList and lands here, so both routes
	 * share the null check and the translation.
	 */
	public RequiredEquivalentFieldsTemplateFilter(List<InfoElementId> infoElementIds) {
		if (infoElementIds == null) {
			throw new IllegalArgumentException("infoElementIds is null");
		}

		this.ipfixInfoElementIds = infoElementIds.stream()
		    .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, id))
		    .collect(ImmutableCollectors.toImmutableList());

		this.netflowInfoElementIds = infoElementIds.stream()
		    .map(id -> SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, id))
		    .collect(ImmutableCollectors.toImmutableList());
	}

	@Override
	public boolean accept(BareTemplate template) {
		if (template == null) {
			throw new IllegalArgumentException("template is null");
		}

		/*
		 * IPFIX templates are checked against the IPFIX ids, all others against the
		 * NetFlow v9 ids.
		 */
		return template.getFlowVersion() == FlowVersion.IPFIX
		    ? template.hasInfoElementIds(this.ipfixInfoElementIds)
		    : template.hasInfoElementIds(this.netflowInfoElementIds);
	}
}

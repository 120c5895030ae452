/*
 * Immutable value key for a flow template, identified by exporter id, template id, source and
 * destination ports, source id and flow version.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

public class TemplateIdentifier {
	private final ExporterId exporterId;
	private final int templateId;
	private final int srcPort;
	private final int dstPort;
	private final int sourceId;
	private final FlowVersion flowVersion;
	private final int hash;

	public TemplateIdentifier(ExporterId exporterId, int templateId, int srcPort, int dstPort, int sourceId,
			FlowVersion flowVersion) {
		ValidationUtils.checkNull(exporterId);
		ValidationUtils.checkNull(flowVersion);
		this.exporterId = exporterId;
		this.templateId = templateId;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.sourceId = sourceId;
		this.flowVersion = flowVersion;

		// All fields are final, so the hash can be computed once here with a 31-multiplier fold
		// and stay valid for the object's whole life; hashCode just returns it.
		final int prime = 31;
		int result = 1;
		result = prime * result + dstPort;
		result = prime * result + ((flowVersion == null) ? 0 : flowVersion.hashCode());
		result = prime * result + ((exporterId == null) ? 0 : exporterId.hashCode());
		result = prime * result + sourceId;
		result = prime * result + srcPort;
		result = prime * result + templateId;
		hash = result;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		// Only objects of exactly this class match; flow version is compared by reference and
		// exporter id by equals, covering the same six fields the hash uses.
		if (obj.getClass() == getClass()) {
			TemplateIdentifier ti = (TemplateIdentifier) obj;
			return ti.exporterId.equals(exporterId) && ti.templateId == templateId
					&& ti.srcPort == srcPort
					&& ti.dstPort == dstPort
					&& ti.sourceId == sourceId
					&& ti.flowVersion == flowVersion;
		}
		return false;
	}

}

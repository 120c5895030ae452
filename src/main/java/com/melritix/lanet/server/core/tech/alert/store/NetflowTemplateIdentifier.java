/*
 * Value key for a flow template that adds a trigger to exporter id, template id, ports, source id
 * and flow version. equals and hashCode cover exactly these seven fields, so two instances built
 * from the same values find the same entry in a hash-based map.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

public class NetflowTemplateIdentifier {

	private ExporterId exporterId;
	private int templateId;
	private int srcPort;
	private int dstPort;
	private int sourceId;
	private FlowVersion flowVersion;
	private Triggers trigger;

	/**
	 * Exporter id, flow version and trigger are checked for null; the int fields take any value,
	 * including negative ones.
	 */
	public NetflowTemplateIdentifier(ExporterId exporterId, int templateId, int srcPort, int dstPort, int sourceId,
			FlowVersion flowVersion, Triggers trigger) {
		ValidationUtils.checkNull(exporterId);
		ValidationUtils.checkNull(flowVersion);
		ValidationUtils.checkNull(trigger);
		this.exporterId = exporterId;
		this.templateId = templateId;
		this.srcPort = srcPort;
		this.dstPort = dstPort;
		this.sourceId = sourceId;
		this.flowVersion = flowVersion;
		this.trigger = trigger;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class matching means an instance of a subclass never equals an instance of this
		// class.
		if (getClass() != obj.getClass()) {
			return false;
		}

		NetflowTemplateIdentifier other = (NetflowTemplateIdentifier) obj;
		if (dstPort != other.dstPort) {
			return false;
		}
		// Flow version and trigger are compared by reference, so equal keys need the same
		// instances of those values.
		if (flowVersion != other.flowVersion) {
			return false;
		}
		if (exporterId == null) {
			if (other.exporterId != null) {
				return false;
			}
		} else if (!exporterId.equals(other.exporterId)) {
			return false;
		}
		if (sourceId != other.sourceId) {
			return false;
		}
		if (srcPort != other.srcPort) {
			return false;
		}
		if (templateId != other.templateId) {
			return false;
		}
		if (trigger != other.trigger) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each step multiplies the running result by 31 before adding the next field, so from a
		// start of 1 the first step gives 31 + dstPort, and field order affects the hash.
		result = prime * result + dstPort;
		result = prime * result + ((flowVersion == null) ? 0 : flowVersion.hashCode());
		result = prime * result + ((exporterId == null) ? 0 : exporterId.hashCode());
		result = prime * result + sourceId;
		result = prime * result + srcPort;
		result = prime * result + templateId;
		result = prime * result + ((trigger == null) ? 0 : trigger.hashCode());
		return result;
	}
}

/*
 * Resolves the application-id mapping for a given exporter. It first looks in a per-exporter table
 * and falls back to an optional default mapping when the exporter has no entry. With the
 * one-argument constructor there is no default, so unknown exporters resolve to null.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NbarEasyQosSystemMapping implements Serializable {

	// ExporterId, NbarEasyQosExporterIdMapping
	private final Map<ExporterId, NbarEasyQosExporterIdMapping> systemMapping = new HashMap<>();

	/**
	 * Null when built with the one-argument constructor, or when null is passed to the
	 * two-argument one.
	 */
	private final NbarEasyQosExporterIdMapping defaultMapping;

	public NbarEasyQosSystemMapping(Map<ExporterId, NbarEasyQosExporterIdMapping> systemMapping) {
		ValidationUtils.checkNull(systemMapping);

		this.systemMapping.putAll(systemMapping);
		this.defaultMapping = null;
	}

	public NbarEasyQosSystemMapping(Map<ExporterId, NbarEasyQosExporterIdMapping> systemMapping, NbarEasyQosExporterIdMapping defaultMapping) {
		ValidationUtils.checkNull(systemMapping);

		this.systemMapping.putAll(systemMapping);
		this.defaultMapping = defaultMapping;
	}

	public Map<ExporterId, NbarEasyQosExporterIdMapping> getMapping() {
		return CollectionUtils.toImmutableMap(systemMapping);
	}

	/**
	 * A key mapped to a null value also falls back to the default.
	 */
	public NbarEasyQosExporterIdMapping get(ExporterId exporterId) {
		NbarEasyQosExporterIdMapping nbarEasyQosExporterIdMapping = systemMapping.get(exporterId);
		if (nbarEasyQosExporterIdMapping == null) {
			return defaultMapping;
		}
		return nbarEasyQosExporterIdMapping;
	}

	public NbarEasyQosExporterIdMapping getDefault() {
		return defaultMapping;
	}

}

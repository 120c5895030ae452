/*
 * Holds one exporter's lookup from application id to NbarEasyQosMappingRecord, copied from the
 * given map when the object is built.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class NbarEasyQosExporterIdMapping implements Serializable {

	private final Map<Long, NbarEasyQosMappingRecord> mapping = new HashMap<>();

	public NbarEasyQosExporterIdMapping(Map<Long, NbarEasyQosMappingRecord> mapping) {
		ValidationUtils.checkNull(mapping);

		// The entries are copied, so later puts or removes on the caller's map do not change this
		// mapping.
		this.mapping.putAll(mapping);
	}

	public Map<Long, NbarEasyQosMappingRecord> getMapping() {
		return CollectionUtils.toImmutableMap(mapping);
	}

	/**
	 * Returns null for an id that has no record.
	 */
	public NbarEasyQosMappingRecord get(Long applicationId) {
		return mapping.get(applicationId);
	}

}

/*
 * Immutable value that ties an application id to its name, traffic class and business-relevance
 * name. Instances are built from taxonomy entries and looked up through
 * NbarEasyQosExporterIdMapping.
 */
package com.melritix.lanet.server.core.tech.netflow.task;

import com.melritix.commons.util.ValidationUtils;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

@Immutable
public class NbarEasyQosMappingRecord implements Serializable {

	private final long applicationId;
	private final String applicationName;
	private final String trafficClassName;
	private final String businessRelevanceName;

	public NbarEasyQosMappingRecord(long applicationId, String applicationName, String trafficClassName, String businessRelevanceName) {
		// applicationId is a primitive and is boxed before the check, so it can never be null.
		ValidationUtils.checkNull(applicationId);
		ValidationUtils.checkNull(trafficClassName);
		ValidationUtils.checkNull(businessRelevanceName);

		this.applicationId = applicationId;
		// Of the three text fields, only applicationName is not passed to checkNull, so it may be
		// null, and toString then shows "null".
		this.applicationName = applicationName;
		this.trafficClassName = trafficClassName;
		this.businessRelevanceName = businessRelevanceName;
	}

	public long getApplicationId() {
		return applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getTrafficClassName() {
		return trafficClassName;
	}

	public String getBusinessRelevanceName() {
		return businessRelevanceName;
	}

	@Override
	public String toString() {
		return "NbarEasyQosMappingRecord [applicationId=" + applicationId + ", applicationName=" + applicationName + ", trafficClassName=" + trafficClassName + ", businessRelevanceName="
				+ businessRelevanceName + "]";
	}

}

/*
 * Holds the monitoring state of one service policy, named by a string that
 * ValidationUtils.checkEmptyString checks at construction. The default constructor uses the
 * QosStrings.NO_POLICY name, and hasPolicy() reports false for that name. Whether the policy drops
 * traffic is not stored as a flag. It is derived from the set of class names with drops, which is
 * always held as an immutable copy. Equality and hashing cover all five fields.
 */
package com.melritix.lanet.commons.monitormodel;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ServicePolicyMonitorModel implements Serializable {

	private final String name;

	private QosNodeStatus trueStatus = QosNodeStatus.NORMAL;

	/**
	 * Starts empty, so hasDrops() is false until setClassesWithDrops receives a non-empty set.
	 */
	private Set<String> classesWithDrops = CollectionUtils.emptyImmutableSet();

	private boolean hasMultiplePolicies;
	private boolean isTunnelPolicy;

	public ServicePolicyMonitorModel() {
		this(QosStrings.NO_POLICY);
	}

	public ServicePolicyMonitorModel(String name) {
		this(name, false, false);
	}

	public ServicePolicyMonitorModel(String name, boolean hasMultiplePolicies, boolean isTunnelPolicy) {
		ValidationUtils.checkEmptyString(name);
		this.name = name;
		this.hasMultiplePolicies = hasMultiplePolicies;
		this.isTunnelPolicy = isTunnelPolicy;
	}

	private ServicePolicyMonitorModel(ServicePolicyMonitorModel spmm) {
		if (spmm == null) {
			throw new IllegalArgumentException("spmm is null");
		}
		name = spmm.name;
		hasMultiplePolicies = spmm.hasMultiplePolicies;
		isTunnelPolicy = spmm.isTunnelPolicy;
		trueStatus = spmm.trueStatus;
		// The source's set is copied into a fresh HashSet before being wrapped, so the copy never
		// shares a set with the original.
		classesWithDrops = CollectionUtils.toImmutableSet(new HashSet<>(spmm.classesWithDrops));
	}

	public ServicePolicyMonitorModel copy() {
		return new ServicePolicyMonitorModel(this);
	}

	public String getName() {
		return name;
	}

	public boolean hasMultiplePolicies() {
		return hasMultiplePolicies;
	}

	public boolean isTunnelPolicy() {
		return isTunnelPolicy;
	}

	public QosNodeStatus getTrueStatus() {
		return trueStatus;
	}

	public void setTrueStatus(QosNodeStatus status) {
		if (status == null) {
			throw new IllegalArgumentException("status is null");
		}
		trueStatus = status;
	}

	/**
	 * For example, a set of {"voice"} gives true and an empty set gives false.
	 */
	public boolean hasDrops() {
		return !classesWithDrops.isEmpty();
	}

	public Set<String> getClassesWithDrops() {
		return classesWithDrops;
	}

	public void setClassesWithDrops(Set<String> classesWithDrops) {
		ValidationUtils.checkNull(classesWithDrops);
		// The copy into a new HashSet means later changes to the caller's set do not reach this
		// model.
		this.classesWithDrops = CollectionUtils.toImmutableSet(new HashSet<>(classesWithDrops));
	}

	public boolean hasPolicy() {
		return !name.equals(QosStrings.NO_POLICY);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || !(o instanceof ServicePolicyMonitorModel)) return false;
		ServicePolicyMonitorModel that = (ServicePolicyMonitorModel)o;
		// Unlike the router model, every field counts here, so the same name with a different
		// status or drop set is not equal.
		return (hasMultiplePolicies == that.hasMultiplePolicies) &&
				(isTunnelPolicy == that.isTunnelPolicy) &&
				Objects.equals(name, that.name) &&
				(trueStatus == that.trueStatus) &&
				Objects.equals(classesWithDrops, that.classesWithDrops);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, trueStatus, classesWithDrops, hasMultiplePolicies, isTunnelPolicy);
	}

	@Override
	public String toString() {
		return "ServicePolicyMonitorModel{" +
				"name='" + name + '\'' +
				", trueStatus=" + trueStatus +
				", classesWithDrops=" + classesWithDrops +
				", hasMultiplePolicies=" + hasMultiplePolicies +
				", isTunnelPolicy=" + isTunnelPolicy +
				'}';
	}
}

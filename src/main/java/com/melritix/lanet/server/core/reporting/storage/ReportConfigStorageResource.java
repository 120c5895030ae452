/*
 * JAXB bean for one stored report, with the element order fixed by propOrder and each parameter
 * written as a nested parameter element. Equality and hashing cover all five fields, so two
 * reports compare equal only when every parameter matches in list order.
 */
package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * One report of a saved report group in the stored configuration: the report id and category
 * string, its parameters, name and description.
 */
@XmlRootElement
@XmlType(propOrder = {"id", "category", "parameter", "reportName", "reportDescription"})
public class ReportConfigStorageResource {
	private String id;
	private String category;
	// Starts empty so a report stored without parameters reads back with an empty list.
	private List<ParameterStorageResource> parameter = new ArrayList<>();
	private String reportName;
	private String reportDescription;

	// JAXB needs this no-argument constructor to unmarshal.
	public ReportConfigStorageResource() {
	}

	// id, category and the parameter list are required here, while the name and description may be
	// null.
	public ReportConfigStorageResource(String id, String category, List<ParameterStorageResource> parameter, String reportName, String reportDescription) {
		ValidationUtils.checkNull(id);
		ValidationUtils.checkNull(category);
		ValidationUtils.checkNull(parameter);
		this.id = id;
		this.category = category;
		// Keeps the caller's list itself, not a copy, so later changes to that list show in this
		// object and in its hash code.
		this.parameter = parameter;
		this.reportName = reportName;
		this.reportDescription = reportDescription;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public List<ParameterStorageResource> getParameter() {
		return parameter;
	}

	public void setParameter(List<ParameterStorageResource> parameter) {
		this.parameter = parameter;
	}

	public String getReportName() {
		return reportName;
	}

	public void setReportName(String reportName) {
		this.reportName = reportName;
	}

	public String getReportDescription() {
		return reportDescription;
	}

	public void setReportDescription(String reportDescription) {
		this.reportDescription = reportDescription;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ReportConfigStorageResource that = (ReportConfigStorageResource) o;
		// List equality is ordered, so the same parameters in another order make the two reports
		// unequal.
		return Objects.equals(id, that.id) && Objects.equals(category, that.category) && Objects.equals(parameter, that.parameter)
				&& Objects.equals(reportName, that.reportName) && Objects.equals(reportDescription, that.reportDescription);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, category, parameter, reportName, reportDescription);
	}
}

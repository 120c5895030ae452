package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The reports of a saved report group in the stored configuration, one report element each.
 */
@XmlRootElement
public class ReportConfigsStorageResource {
	// Starts empty, so a group with no report elements unmarshals to an empty list.
	private List<ReportConfigStorageResource> report = new ArrayList<>();

	public ReportConfigsStorageResource() {
	}

	public ReportConfigsStorageResource(List<ReportConfigStorageResource> report) {
		ValidationUtils.checkNull(report);
		this.report = report;
	}

	public List<ReportConfigStorageResource> getReport() {
		return report;
	}

	public void setReport(List<ReportConfigStorageResource> report) {
		ValidationUtils.checkNull(report);
		this.report = report;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		return Objects.equals(report, ((ReportConfigsStorageResource) o).report);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(report);
	}
}

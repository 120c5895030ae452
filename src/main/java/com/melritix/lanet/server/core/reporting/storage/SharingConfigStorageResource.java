/*
 * JAXB bean for one sharing entry, whose type string selects the kind of sharing and whose single
 * value string carries the matching target. The propOrder fixes the child element order when
 * written. The five-argument constructor and the type and value setters reject null, while the
 * flags and limit may be null.
 */
package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The sharingConfig class is a smaller xml node in the report configuration file. It holds different types of SharingConfig : EmailConfig for
 * email and ActiveDirectoryConfig for active directory entities. The differentiation is made in the type field.
 */
@XmlRootElement
@XmlType(propOrder = {"type", "value", "attachPdf","pdfLimit","attachCsv"})
public class SharingConfigStorageResource {

	private String type;
	private String value;
	private Boolean attachPdf;
	private Integer pdfLimit;
	private Boolean attachCsv;

	// JAXB needs this no-argument constructor to create the object before filling it; type and
	// value stay null until set.
	public SharingConfigStorageResource() {
	}

	public SharingConfigStorageResource(String type, String value, Boolean attachPdf, Integer pdfLimit, Boolean attachCsv) {
		ValidationUtils.checkNull(type);
		ValidationUtils.checkNull(value);

		this.type = type;
		this.value = value;
		this.attachPdf = attachPdf;
		this.pdfLimit = pdfLimit;
		this.attachCsv = attachCsv;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		ValidationUtils.checkNull(type);
		this.type = type;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		ValidationUtils.checkNull(value);
		this.value = value;
	}

	public Boolean getAttachPdf() {
		// A missing flag reads as false, so callers get a non-null Boolean here and in
		// getAttachCsv.
		return Boolean.TRUE.equals(attachPdf);
	}

	public void setAttachPdf(Boolean attachPdf) {
		this.attachPdf = attachPdf;
	}

	public Integer getPdfLimit() {
		// No default is applied, so an entry stored without a limit returns null.
		return pdfLimit;
	}

	public void setPdfLimit(Integer pdfLimit) {
		this.pdfLimit = pdfLimit;
	}

	public Boolean getAttachCsv() {
		return Boolean.TRUE.equals(attachCsv);
	}

	public void setAttachCsv(Boolean attachCsv) {
		this.attachCsv = attachCsv;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SharingConfigStorageResource that = (SharingConfigStorageResource) o;
		// Compares the stored fields themselves, not the getter results.
		return Objects.equals(type, that.type) &&
				Objects.equals(value, that.value) &&
				Objects.equals(attachPdf, that.attachPdf) &&
				Objects.equals(pdfLimit, that.pdfLimit) &&
				Objects.equals(attachCsv, that.attachCsv);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, value, attachPdf, pdfLimit, attachCsv);
	}
}

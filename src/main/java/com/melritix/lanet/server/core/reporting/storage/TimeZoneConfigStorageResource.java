package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Storage form of a time zone setting: the zone id text and the DST flag.
 */
@XmlRootElement
@XmlType(propOrder = {"zoneId", "enableDst"})
public class TimeZoneConfigStorageResource {
	private String zoneId;
	private Boolean enableDst;

	// JAXB needs this no-argument constructor to unmarshal.
	public TimeZoneConfigStorageResource() {
	}

	public TimeZoneConfigStorageResource(String zoneId, Boolean enableDst) {
		ValidationUtils.checkNull(zoneId);
		ValidationUtils.checkNull(enableDst);
		this.zoneId = zoneId;
		this.enableDst = enableDst;
	}

	public String getZoneId() {
		return zoneId;
	}

	public void setZoneId(String zoneId) {
		this.zoneId = zoneId;
	}

	/**
	 * A file without the element reads as DST enabled, as the zone's own rules apply.
	 */
	public Boolean getEnableDst() {
		return enableDst == null ? Boolean.TRUE : enableDst;
	}

	public void setEnableDst(Boolean enableDst) {
		this.enableDst = enableDst;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TimeZoneConfigStorageResource that = (TimeZoneConfigStorageResource) o;
		return Objects.equals(zoneId, that.zoneId) && Objects.equals(enableDst, that.enableDst);
	}

	@Override
	public int hashCode() {
		return Objects.hash(zoneId, enableDst);
	}
}

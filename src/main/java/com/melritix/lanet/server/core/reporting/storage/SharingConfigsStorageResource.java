/*
 * Root JAXB element wrapping the ordered list of sharing entries that ReportStorageConverter turns
 * into runtime SharingConfig objects; equality and hash code depend only on that list.
 */
package com.melritix.lanet.server.core.reporting.storage;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SharingConfigsStorageResource {
	/**
	 * Starts empty so a newly constructed instance has a list to iterate rather than null.
	 */
	private List<SharingConfigStorageResource> sharingConfig = new ArrayList<>();

	public SharingConfigsStorageResource() {
	}

	public SharingConfigsStorageResource(List<SharingConfigStorageResource> sharingConfig) {
		ValidationUtils.checkNull(sharingConfig);
		// The given list itself is stored, so later changes made through the caller's reference
		// show through this object.
		this.sharingConfig = sharingConfig;
	}

	public List<SharingConfigStorageResource> getSharingConfig() {
		return sharingConfig;
	}

	public void setSharingConfig(List<SharingConfigStorageResource> sharingConfig) {
		ValidationUtils.checkNull(sharingConfig);
		this.sharingConfig = sharingConfig;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the usual 31-based pattern, with the null branch contributing 0 for the list.
		result = prime * result + ((this.sharingConfig == null) ? 0 : this.sharingConfig.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SharingConfigsStorageResource other = (SharingConfigsStorageResource) obj;
		if (this.sharingConfig == null) {
			if (other.sharingConfig != null)
				return false;
		} else if (!this.sharingConfig.equals(other.sharingConfig))
			return false;
		return true;
	}
}

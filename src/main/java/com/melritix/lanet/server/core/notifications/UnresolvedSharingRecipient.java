/*
 * An email recipient standing for a set of sharing configurations that have not yet become
 * concrete recipients, together with an optional results URL. The report email translator reads
 * this URL to add a results link to the message body.
 */
package com.melritix.lanet.server.core.notifications;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.reports.SharingConfig;

import java.util.Collection;
import java.util.Objects;

/**
 * Encapsulates a list of {@link SharingConfig}s that are yet to be realized as {@link Recipient}s
 */
public class UnresolvedSharingRecipient extends Recipient {

	private final Collection<SharingConfig> sharingConfigs;
	private final String resultsUrl;

	public UnresolvedSharingRecipient(final Collection<SharingConfig> sharingConfigs, final String resultsUrl) {
		super(DeliveryKeyType.EMAIL);
		// The configuration collection must not be null; the results URL may be null, and the
		// email body then has no link.
		ValidationUtils.checkNull(sharingConfigs);
		this.sharingConfigs = CollectionUtils.toImmutableList(sharingConfigs);
		this.resultsUrl = resultsUrl;
	}

	public Collection<SharingConfig> getSharingConfigs() {
		return sharingConfigs;
	}

	public String getResultsUrl() {
		return resultsUrl;
	}

	@Override
	public String toString() {
		return "UnresolvedSharingRecipient [sharingConfigs=" + sharingConfigs + ", resultsUrl=" + resultsUrl + "]";
	}

	/**
	 * Compares both fields using Objects.equals, so two recipients with null URLs and equal
	 * configurations are equal. hashCode uses the same two fields.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final UnresolvedSharingRecipient that = (UnresolvedSharingRecipient) o;
		return Objects.equals(sharingConfigs, that.sharingConfigs) && Objects.equals(resultsUrl, that.resultsUrl);
	}

	@Override
	public int hashCode() {
		return Objects.hash(sharingConfigs, resultsUrl);
	}

}

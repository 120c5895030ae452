/*
 * Holds one report request: who asked, under what classification, which spec, and which callback
 * will get the outcome, with the time the object was built. Equality and hashing use only the
 * execution id, so two entries with the same id but different specs or users count as the same
 * entry in any collection.
 */
package com.melritix.lanet.server.core.reporting;

import static com.melritix.commons.util.ValidationUtils.checkNull;
import com.melritix.lanet.commons.core.report.ReportExecutionClassification;
import com.melritix.lanet.commons.websecurity.oauth.LiveActionUser;

import java.time.Instant;

public class ReportExecutionQueueEntry<S extends ReportExecutionSpec<T>, T> {
	private final ReportExecutionClassification classification;
	private final LiveActionUser liveActionUser;
	private final ReportExecutionId reportExecutionId;
	private final S reportExecutionSpec;
	private final ReportExecutionResultCallback<S, T> reportExecutionResultCallback;
	/**
	 * Taken from the clock when the entry is built, which is when the request is submitted, not
	 * when it is offered to a queue.
	 */
	private final Instant reportQueuedInstant;

	public ReportExecutionQueueEntry(ReportExecutionClassification classification, final LiveActionUser liveActionUser,
			final ReportExecutionId reportExecutionId, final S reportExecutionSpec, final ReportExecutionResultCallback<S, T> reportExecutionResultCallback) {
		checkNull(liveActionUser);
		checkNull(reportExecutionId);
		checkNull(reportExecutionSpec);
		checkNull(reportExecutionResultCallback);

		this.classification = classification;
		this.liveActionUser = liveActionUser;
		this.reportExecutionId = reportExecutionId;
		this.reportExecutionSpec = reportExecutionSpec;
		this.reportExecutionResultCallback = reportExecutionResultCallback;

		// Set last, so the instant follows the null checks on the other arguments.
		this.reportQueuedInstant = Instant.now();
	}

	public ReportExecutionClassification getClassification() {
		return classification;
	}

	public LiveActionUser getLiveActionUser() {
		return liveActionUser;
	}

	public ReportExecutionId getReportExecutionId() {
		return reportExecutionId;
	}

	public S getReportExecutionSpec() {
		return reportExecutionSpec;
	}

	public ReportExecutionResultCallback<S, T> getReportExecutionResultCallback() {
		return reportExecutionResultCallback;
	}

	public Instant getReportQueuedInstant() {
		return reportQueuedInstant;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With only the id hashed, the result is 31 plus the id's hash, or 31 when the id is null.
		result = prime * result + ((reportExecutionId == null) ? 0 : reportExecutionId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (obj == null) {
			return false;
		}

		// The exact class must match, so a subclass instance never equals a plain entry even with
		// the same id.
		if (getClass() != obj.getClass()) {
			return false;
		}

		ReportExecutionQueueEntry other = (ReportExecutionQueueEntry) obj;
		// Only the id is compared; specs, users, callbacks and queued times are ignored.
		if (reportExecutionId == null) {
			if (other.reportExecutionId != null) {
				return false;
			}
		} else if (!reportExecutionId.equals(other.reportExecutionId)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return "ReportExecutionQueueEntry [liveActionUser=" + liveActionUser + ", reportExecutionId=" + reportExecutionId + ", reportExecutionSpec="
				+ reportExecutionSpec + ", reportExecutionResultCallback=" + reportExecutionResultCallback + "]";
	}
}

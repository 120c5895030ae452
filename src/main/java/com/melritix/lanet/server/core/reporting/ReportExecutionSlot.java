/*
 * Immutable value naming the priority of one execution slot. Two slots are equal when their
 * priorities match, and the hash comes from the priority alone, so slots of the same priority
 * merge into one in a set or as a map key.
 */
package com.melritix.lanet.server.core.reporting;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReportExecutionSlot {
	private final ReportExecutionPriority priority;

	public ReportExecutionSlot(final ReportExecutionPriority priority) {
		checkNull(priority);

		this.priority = priority;
	}

	public ReportExecutionPriority getPriority() {
		return priority;
	}

	@Override
	public String toString() {
		return "ReportExecutionSlot{" +
				"priority=" + priority +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ReportExecutionSlot that = (ReportExecutionSlot) o;
		return priority == that.priority;
	}

	@Override
	public int hashCode() {
		return Objects.hash(priority);
	}
}

package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A custom application with the priority it was given by its position in the resolver's list. A
 * lower number is a higher priority, and natural order puts the highest priority first.
 */
@Immutable
public final class PrioritizedCustomApplication implements Comparable<PrioritizedCustomApplication> {

	private final int priority;
	private final CustomApplication customApp;

	public PrioritizedCustomApplication(int priority, CustomApplication customApp) {
		ValidationUtils.checkNull(customApp);
		this.priority = priority;
		this.customApp = customApp;
	}

	public int getPriority() {
		return priority;
	}

	public CustomApplication getCustomApp() {
		return customApp;
	}

	@Override
	public int compareTo(PrioritizedCustomApplication other) {
		return Integer.compare(priority, other.priority);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PrioritizedCustomApplication)) {
			return false;
		}
		PrioritizedCustomApplication that = (PrioritizedCustomApplication) o;
		return priority == that.priority && customApp.equals(that.customApp);
	}

	@Override
	public int hashCode() {
		return Objects.hash(priority, customApp);
	}

	@Override
	public String toString() {
		return "PrioritizedCustomApplication[priority=" + priority + ", customApp=" + customApp + "]";
	}
}

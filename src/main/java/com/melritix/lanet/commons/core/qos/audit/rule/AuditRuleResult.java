/*
 * Holds one rule's outcome: a violation flag, the data the rule collected, and three text parts.
 * Every field is final and set only in the constructor. The data reference is kept as passed, so a
 * rule that hands over its live collection still sees later additions through getData.
 */
package com.melritix.lanet.commons.core.qos.audit.rule;

public class AuditRuleResult<T> {
	private final boolean hasViolated;
	private final T data;
	private final String violationCategory;
	private final String violationSummary;
	private final String violationExplanation;
	
	public AuditRuleResult(boolean hasViolated, T data, String violationCategory, String violationSummary, String violationExplanation) {
		this.hasViolated = hasViolated;
		this.data = data;
		this.violationCategory = violationCategory;
		this.violationSummary = violationSummary;
		this.violationExplanation = violationExplanation;
	}

	public boolean hasViolated() {
		return this.hasViolated;
	}

	public String getViolationCategory() {
		return this.violationCategory;
	}

	public String getViolationSummary() {
		return this.violationSummary;
	}

	public String getViolationExplanation() {
		return this.violationExplanation;
	}

	/**
	 * The format is category, then ": ", summary, a space, then explanation. An empty explanation
	 * leaves a trailing space, and a null part prints as the text null.
	 */
	public String getViolationMessage() {
		return getViolationCategory() + ": " + getViolationSummary() + " " + getViolationExplanation();
	}

	public T getData() {
		return data;
	}
}

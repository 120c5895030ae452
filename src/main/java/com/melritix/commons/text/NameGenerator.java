/*
 * Supplies names one at a time through nextName.
 */
package com.melritix.commons.text;

public interface NameGenerator {
	public String nextName();
}

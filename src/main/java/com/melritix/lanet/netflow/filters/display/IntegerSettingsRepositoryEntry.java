/*
 * An AlternateIdRepositoryEntry keyed by Integer, adding no members.
 */
package com.melritix.lanet.netflow.filters.display;

public interface IntegerSettingsRepositoryEntry extends AlternateIdRepositoryEntry<Integer> {
}

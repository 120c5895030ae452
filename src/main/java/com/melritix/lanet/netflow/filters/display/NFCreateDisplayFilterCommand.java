/*
 * Contract for building display filter entries from a repository set; implementations may throw
 * any exception.
 */
package com.melritix.lanet.netflow.filters.display;

import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;

import java.util.List;

public interface NFCreateDisplayFilterCommand {
    List<NFDisplayFilterEntry> createDisplayFilterEntries(NFDisplayFilterRepositorySet set) throws Exception;
}

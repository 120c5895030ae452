/*
 * Carries the settings for an export of the topology: the destination file path, whether the main
 * topology is included, and which groups are exported. Only the path is checked for null.
 */
package com.melritix.lanet.commons.core.topology;

import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;

import java.util.Collection;

import net.jcip.annotations.Immutable;

@Immutable
public class VisioExportOptions {
    private final Collection<GroupIdentifier> exportGroups;
    private final boolean exportMainTopology;
    private final String exportFilePath;

    public VisioExportOptions(String exportFilePath, boolean exportMainTopology, Collection<GroupIdentifier> exportGroups) {
        if (exportFilePath == null) {
            throw new IllegalArgumentException("exportFilePath is null");
        }

        this.exportFilePath = exportFilePath;
        this.exportMainTopology = exportMainTopology;
        // The group collection is kept by reference, not copied or checked, so it may be null and
        // the getter returns the caller's own collection.
        this.exportGroups = exportGroups;
    }

    public String getExportFilePath() {
        return exportFilePath;
    }

    public boolean isExportMainTopology() {
        return exportMainTopology;
    }

    public Collection<GroupIdentifier> getExportGroups() {
        return exportGroups;
    }
}

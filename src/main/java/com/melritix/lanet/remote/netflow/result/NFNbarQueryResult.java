/*
 * Holds NBAR lookup tables as a command and node result: a per-exporter map from id string to
 * name, plus three combined tables that give a name by string id, a name by ByteBuffer id, and a
 * set of integer ids by name. The constructor copies each passed map's entries into its own
 * HashMap. Later changes to the caller's outer maps therefore do not show here, but the inner maps
 * and sets are shared. Getters return the internal maps themselves, so callers can change this
 * result's contents.
 */
package com.melritix.lanet.remote.netflow.result;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NFNbarQueryResult implements CommandResult, NodeResult
{
    // ExporterId -> [ id -> name ]
    private final Map<ExporterId, Map<String, String>> exporterIdNbarMap = new HashMap<>();

    // combine [id -> name]
    private final Map<String, String> combinedNbarIdToNameMap = new HashMap<>();
    private final Map<ByteBuffer, String> combinedNbarIdIntToNameMap = new HashMap<>();
    private final Map<String, Set<Integer>> combinedNbarNameToIdMap = new HashMap<>();

    public NFNbarQueryResult(Map<ExporterId, Map<String, String>> exporterIdNbarMap,
                             Map<String, String> combinedNbarIdToNameMap,
                             Map<String, Set<Integer>> combinedNbarNameToIdMap,
                             Map<ByteBuffer, String> combinedNbarIdIntToNameMap)
    {
        // A null argument makes putAll throw NullPointerException, since no null check runs first.
        this.exporterIdNbarMap.putAll(exporterIdNbarMap);
        this.combinedNbarIdToNameMap.putAll(combinedNbarIdToNameMap);
        this.combinedNbarNameToIdMap.putAll(combinedNbarNameToIdMap);
        this.combinedNbarIdIntToNameMap.putAll(combinedNbarIdIntToNameMap);
    }

    public Map<ExporterId, Map<String, String>> getExporterIdNbarMap()
    {
        return this.exporterIdNbarMap;
    }

    public Map<String, String> getCombinedNbarMap()
    {
        return this.combinedNbarIdToNameMap;
    }

    public Map<ByteBuffer, String> getCombinedNbarIdToNameMap()
    {
        return this.combinedNbarIdIntToNameMap;
    }

    public Map<String, Set<Integer>> getCombinedNbarNameToIdMap()
    {
        return this.combinedNbarNameToIdMap;
    }
}

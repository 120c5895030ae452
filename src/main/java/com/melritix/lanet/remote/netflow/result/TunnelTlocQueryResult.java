/*
 * Command and node result that maps each ExporterId to its tunnel TLOC tables, keyed by
 * UnsignedInteger. The constructor checks the argument with ValidationUtils.checkNull and copies
 * its entries into a private HashMap. The getter hands out CollectionUtils.toImmutableMap of that
 * map, not the map itself. Equality, hash code and text form all come from that one map, so two
 * results with equal maps are equal and hash alike.
 */
package com.melritix.lanet.remote.netflow.result;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.TunnelTlocTable;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.nodedistro.NodeResult;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class TunnelTlocQueryResult implements CommandResult, NodeResult
{
    /**
     * Only the outer entries are copied by putAll; the inner maps stay the caller's own objects.
     */
    private final Map<ExporterId, Map<UnsignedInteger, TunnelTlocTable>> exporterIdTlocTableMap = new HashMap<>();

    public TunnelTlocQueryResult(Map<ExporterId, Map<UnsignedInteger, TunnelTlocTable>> exporterIdTlocTableMap)
    {
        ValidationUtils.checkNull(exporterIdTlocTableMap);
        this.exporterIdTlocTableMap.putAll(exporterIdTlocTableMap);
    }

    public Map<ExporterId, Map<UnsignedInteger, TunnelTlocTable>> getExporterIdTlocTableMap()
    {
        return CollectionUtils.toImmutableMap(this.exporterIdTlocTableMap);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Compares exact classes, so only another TunnelTlocQueryResult can be equal.
        if (o == null || getClass() != o.getClass()) return false;
        TunnelTlocQueryResult that = (TunnelTlocQueryResult) o;
        return Objects.equals(exporterIdTlocTableMap, that.exporterIdTlocTableMap);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(exporterIdTlocTableMap);
    }

    @Override
    public String toString()
    {
        return "TunnelTlocQueryResult{"
                + "exporterIdTlocTableMap=" + exporterIdTlocTableMap
                + '}';
    }
}

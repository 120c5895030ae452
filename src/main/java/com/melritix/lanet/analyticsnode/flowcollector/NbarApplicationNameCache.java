/*
 * Keeps a thread-safe map per exporter from NBAR application id bytes to application name. An
 * exporter's map is created on its first update, seeded from the default id-to-name table, and
 * then overwritten by names that exporter reports. Lookups only read, so an exporter that has
 * never sent an update has no map and gets null for every id, defaults included.
 */
package com.melritix.lanet.analyticsnode.flowcollector;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.netflow.task.NFNbarQueryTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NbarApplicationNameCache
{
    private static final Logger LOGGER = LogManager.getLogger();

    private static final Map<ByteBuffer, String> DEFAULT_NBAR_ID_NAME_MAP = NFNbarQueryTask.DEFAULT_IDBUFFER_TO_NAME_MAP;

    /**
     * Both the outer and inner maps are concurrent, so updates and lookups from different threads
     * run without explicit locking.
     */
    private final ConcurrentMap<ExporterId, ConcurrentMap<ByteBuffer, String>> deviceNbarIdNameMap = new ConcurrentHashMap<>();

    public void updateApplicationName(ExporterId exporterId, ByteBuffer applicationId, String applicationName)
    {
        ValidationUtils.checkNull(exporterId);
        ValidationUtils.checkNull(applicationId);
        ValidationUtils.checkNull(applicationName);

        // An exporter's first update seeds its map with a copy of the defaults. A reported name
        // replaces any default or earlier name for the id.
        deviceNbarIdNameMap.computeIfAbsent(exporterId, __ -> new ConcurrentHashMap<>(DEFAULT_NBAR_ID_NAME_MAP))
                .put(applicationId, applicationName);
    }

    /**
     * Returns null when the exporter has no map yet or the id is neither a default nor reported.
     * For example, before any update for exporter E, a lookup of a default id returns null; after
     * one update for E with some other id, the same lookup returns the default name.
     */
    public String getApplicationName(ExporterId exporterId, ByteBuffer applicationId)
    {
        ValidationUtils.checkNull(exporterId);
        ValidationUtils.checkNull(applicationId);

        ConcurrentMap<ByteBuffer, String> nbarIdNameMap = deviceNbarIdNameMap.get(exporterId);
        String applicationName = nbarIdNameMap != null
                ? nbarIdNameMap.get(applicationId)
                : null;

        return applicationName;
    }
}

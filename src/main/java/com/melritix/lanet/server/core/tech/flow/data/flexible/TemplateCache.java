/*
 * Hands out a per-exporter template cache keyed by band path together with source and destination
 * ports, so each exporter and port pair keeps its own templates. Lookups go through a map built
 * with a factory for new ExporterTemplateCache instances, and the class is marked not thread safe,
 * so callers must confine it to one thread at a time.
 */
package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.server.core.tech.flow.store.util.LazyMap;

import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class TemplateCache {

    private final Map<ImmutablePair<BandPath<String, ExporterId>, Integer>, ExporterTemplateCache> exporterTemplateCacheMap =
            new LazyMap<ImmutablePair<BandPath<String, ExporterId>, Integer>, ExporterTemplateCache>(
                    () -> new ExporterTemplateCache());

    public ExporterTemplateCache getExporterTemplateCache(BandPath<String, ExporterId> bandPath,
                                                          int sourcePort, int destPort) {
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        // Packs both ports into one int, with the source port in the high 16 bits and the
        // destination port in the low 16. Example: 2055 and 9995 give 2055 * 65536 + 9995 =
        // 134686475. Source-port bits above 16 shift out of the int.
        int sourcePortDestPort = ((sourcePort << 16) | (destPort & 0x0000FFFF));
        ImmutablePair<BandPath<String, ExporterId>, Integer> key =
                new ImmutablePair<BandPath<String, ExporterId>, Integer>(bandPath, sourcePortDestPort);

        return exporterTemplateCacheMap.get(key);
    }
}

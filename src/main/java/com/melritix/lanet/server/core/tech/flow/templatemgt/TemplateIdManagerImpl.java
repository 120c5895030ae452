/*
 * Hands out template ids from a separate counter for each band path, so ids repeat across paths
 * but not within one. Each counter starts at the configured first id (500 by default) and rises by
 * one per call. Counters live in a concurrent map, so threads can ask for ids without locking.
 */
package com.melritix.lanet.server.core.tech.flow.templatemgt;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TemplateIdManagerImpl implements TemplateIdManager {
    private static final int MIN_TEMPLATE_ID = 256;
    private static final int MAX_TEMPLATE_ID = 65535;
    private static final int DEFAULT_FIRST_TEMPLATE_ID = 500;

    private final int firstTemplateId;
    /**
     * One counter per band path, created on first use. The counter holds the id the next call will
     * return.
     */
    private final ConcurrentMap<BandPath<String, ExporterId>, AtomicInteger> exporterNextTemplateIdMap = new ConcurrentHashMap<>();

    public TemplateIdManagerImpl() {
        this(DEFAULT_FIRST_TEMPLATE_ID);
    }

    /**
     * Accepts any first id from 256 to 65535 inclusive and throws IllegalArgumentException outside
     * that range.
     */
    public TemplateIdManagerImpl(final int firstTemplateId) {
        if (firstTemplateId < MIN_TEMPLATE_ID) {
            throw new IllegalArgumentException(
                    String.format("firstTemplateId must not be less than %,d; was %,d", MIN_TEMPLATE_ID, firstTemplateId));
        }

        if (firstTemplateId > MAX_TEMPLATE_ID) {
            throw new IllegalArgumentException(
                    String.format("firstTemplateId must not be greater than %,d; was %,d", MAX_TEMPLATE_ID, firstTemplateId));
        }

        this.firstTemplateId = firstTemplateId;
    }


    @Override
    public int getNextTemplateId(BandPath<String, ExporterId> bandPath) {
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        // computeIfAbsent creates the counter once per key, even under concurrent first calls.
        // With the default of 500, the first call for a path returns 500 and the second returns
        // 501.
        AtomicInteger nextTemplateId = exporterNextTemplateIdMap.computeIfAbsent(bandPath, key -> new AtomicInteger(firstTemplateId));
        int templateId = nextTemplateId.getAndIncrement();

        // The highest id ever returned is 65534. Since the counter is never reset, every later
        // call for that path throws as well.
        if (templateId >= MAX_TEMPLATE_ID) {
            throw new RuntimeException("template ids exhausted");
        }

        return templateId;
    }

}

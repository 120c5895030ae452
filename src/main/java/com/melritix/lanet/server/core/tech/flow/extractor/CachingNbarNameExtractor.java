/*
 * Resolves application names for flow records from a static cache that non-flow records fill. A
 * non-flow record stores its trimmed application name under the pair (exporter id, application
 * tag) and returns null. A flow record looks up that pair, then the default map in
 * AlertStoreUtils, and falls back to "unknown". The cache is one ConcurrentHashMap shared by all
 * callers, so names learned on one thread are seen on others.
 */
package com.melritix.lanet.server.core.tech.flow.extractor;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.alert.store.AlertStoreUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class CachingNbarNameExtractor {
    // Key is (exporter id, application tag)
    private static final Map<ImmutablePair<ExporterId, ByteBuffer>, String> appTagNameMap = new ConcurrentHashMap<>();

    public static String extract(DataRecord dataRecord) {
        if (dataRecord == null) {
            throw new IllegalArgumentException("Source is null");
        }
        ExporterId exporterId = DataRecordExtractors.EXPORTER_ID_FROM_RECORD.extract(dataRecord);
        ByteBuffer appTagFromDataExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_ID).extract(dataRecord);
        String appName = null;
        // For flow records the result is never null: a cache hit, a default-map hit, or "unknown".
        if (dataRecord.isFlowRecord()) {
            if (appTagFromDataExtractor != null) {
                // The key includes the exporter, so a tag learned from one exporter is looked up
                // separately from the same tag sent by another.
                String mappedName = appTagNameMap.get(new ImmutablePair<>(exporterId, appTagFromDataExtractor));
                if (mappedName != null) {
                    appName = mappedName;
                } else {
                    appName = AlertStoreUtils.checkInDefaultMap(appTagFromDataExtractor);
                    if (appName == null) {
                        appName = "unknown";
                    }
                }
            } else {
                appName = "unknown";
            }
        } else {
            String appNameFromDataExtractor = DataRecordExtractors.extractInfoElement(SnmpInfoElements.APPLICATION_NAME).extract(dataRecord).trim();
            // A later record with the same exporter and tag replaces the stored name; this branch
            // leaves appName null, so the caller gets null.
            appTagNameMap.put(new ImmutablePair<>(exporterId, appTagFromDataExtractor), appNameFromDataExtractor);
        }
        return appName;
    }
}

/*
 * Contract for one storage version in a store directory, as createReaders uses it: every non-lock
 * file is offered to accept, and at most one handler may accept a given file.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.common;

import com.melritix.commons.management.JmxContext;
import com.melritix.epic.impl.common.EpicVersion;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.UnitBandCacheGroup;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;

import java.io.File;

public interface FlowStoreVersionHandler {

    public EpicVersion getEpicVersion();

    /**
     * isStoreDir returns true as soon as this accepts any file in the directory.
     */
    public boolean accept(File file);

    /**
     * In write mode createReaders asks this of every handler except the first, before creating
     * that handler's reader; any true answer makes it offer the directory's files again to the
     * first handler.
     */
    public boolean hasRecoveryFile();

    /**
     * May return null, which createReaders skips; readOnly is passed through as given, so it is
     * false for handlers that only read beside a writer.
     */
    public FlowStoreVersionReader createReader(String instanceName,
                                               FlowStoreConfig flowStoreConfig,
                                               MetaIndexCacheGroup metaIndexCacheGroup,
                                               IndexCacheGroup indexCacheGroup,
                                               UnitBandCacheGroup unitBandCacheGroup,
                                               JmxContext jmxContext,
                                               PacketErrorHandler errorHandler,
                                               boolean readOnly) throws FlowStoreException;

    /**
     * createReaders calls this only on the first handler and only when not read-only; the result
     * also serves as a reader.
     */
    public FlowStoreVersionWriter createWriter(String instanceName,
                                               FlowStoreConfig flowStoreConfig,
                                               MetaIndexCacheGroup metaIndexCacheGroup,
                                               IndexCacheGroup indexCacheGroup,
                                               UnitBandCacheGroup unitBandCacheGroup,
                                               JmxContext jmxContext,
                                               PacketErrorHandler errorHandler) throws FlowStoreException;

}

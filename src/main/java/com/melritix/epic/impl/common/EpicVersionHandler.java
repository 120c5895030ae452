/*
 * Per-version contract for data files: it reports its EpicVersion, tests whether it accepts a
 * given file, and builds readers or writers. Both factories take the same data manager, config,
 * cache groups and customizer. Only createReader takes an allowRecovery flag, and only
 * createWriter's cache groups are named as the latest ones.
 */
package com.melritix.epic.impl.common;

import com.melritix.epic.EpicStoreException;
import com.melritix.epic.impl.datahandler.DataManager;
import com.melritix.epic.impl.util.IndexCacheGroup;
import com.melritix.epic.impl.util.MetaIndexCacheGroup;
import com.melritix.epic.impl.util.UnitBandCacheGroup;

import java.io.File;

public interface EpicVersionHandler {

	public EpicVersion getEpicVersion();
	
    public boolean accept(File dataFile);
    
    /**
     * The type parameters N, B, V and M pass through unchanged from the data manager and
     * customizer to the returned reader.
     */
    public <N, B, V, M> EpicVersionReader<N,B,V,M> createReader(String instanceName, DataManager<N,B,V,M> dataManager, EpicStoreConfig config, MetaIndexCacheGroup metaIndexCacheGroup, IndexCacheGroup indexCacheGroup, UnitBandCacheGroup unitBandCacheGroup, EpicCustomizer<N,B,V,M> customizer, boolean allowRecovery) throws EpicStoreException;
    
    public <N, B, V, M> EpicVersionWriter<N,B,V,M> createWriter(String instanceName, DataManager<N,B,V,M> dataManager, EpicStoreConfig config, MetaIndexCacheGroup latestMetaIndexCacheGroup, IndexCacheGroup latestIndexCacheGroup, UnitBandCacheGroup unitBandCacheGroup, EpicCustomizer<N,B,V,M> customizer) throws EpicStoreException;
    
    /**
     * Check if this version uses a recovery file.
     *
     * @return {@code true} if the version has a recovery file, {@code false} otherwise
     */
    public boolean hasRecoveryFile();
    
}

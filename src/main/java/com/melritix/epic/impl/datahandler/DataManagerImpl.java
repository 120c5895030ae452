/*
 * Indexes a non-empty list of data handlers by id in a frozen map and treats the last handler in
 * the list as the current one. Every shorter constructor ends up in the list constructor. Those
 * without a magic number pass zero and log a warning after the object is built. Duplicate ids are
 * rejected, so each id maps to exactly one handler.
 */
package com.melritix.epic.impl.datahandler;

import com.melritix.commons.collection.ImmutableMapBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Immutable
public final class DataManagerImpl<N, B, V, M> implements DataManager<N, B, V, M> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final int dataMagicNumber;
    private final DataHandler<N, B, V, M> currentDataHandler;
    private final Map<Integer, DataHandler<N, B, V, M>> dataHandlerMap;

    public DataManagerImpl(DataHandler<N, B, V, M> dataHandlers) {
        // Wraps the single handler in a one-element array and goes through the varargs
        // constructor, so it also uses magic number zero and logs the warning.
        this(new DataHandler[]{dataHandlers});
    }

    public DataManagerImpl(DataHandler<N, B, V, M>... dataHandlers) {
        this(0, dataHandlers);
        LOGGER.warn("using non-unique data magic number: 0");
    }

    public DataManagerImpl(List<DataHandler<N, B, V, M>> dataHandlers) {
        this(0, dataHandlers);
        LOGGER.warn("using non-unique data magic number: 0");
    }

    public DataManagerImpl(int dataMagicNumber, DataHandler<N, B, V, M>... dataHandlers) {
        this(dataMagicNumber, Arrays.asList(dataHandlers));
    }

    public DataManagerImpl(int dataMagicNumber, List<DataHandler<N, B, V, M>> dataHandlers) {
        if (dataHandlers == null) throw new IllegalArgumentException("dataHandlers is null");
        if (dataHandlers.isEmpty()) throw new IllegalArgumentException("dataHandlers is empty");

        this.dataMagicNumber = dataMagicNumber;

        ImmutableMapBuilder<Integer, DataHandler<N, B, V, M>> dataHandlerMap = new ImmutableMapBuilder<>();
        for (DataHandler<N, B, V, M> dataHandler : dataHandlers) {
            // A non-null return from put marks an id that is already taken; for ids 1, 2, 1 the
            // third handler throws before the map is frozen.
            if (dataHandlerMap.put(dataHandler.getDataHandlerId(), dataHandler) != null) {
                throw new IllegalArgumentException("duplicate data handler for id: " + dataHandler.getDataHandlerId());
            }
        }
        this.dataHandlerMap = dataHandlerMap.freeze();

        // The last element wins regardless of id order: for handlers with ids 5 then 2, the
        // current handler is id 2.
        this.currentDataHandler = dataHandlers.get(dataHandlers.size() - 1);
    }

    @Override
    public int getDataMagicNumber() {
        return dataMagicNumber;
    }

    @Override
    public DataHandler<N, B, V, M> getCurrentDataHandler() {
        return currentDataHandler;
    }

    @Override
    public DataHandler<N, B, V, M> getDataHandler(int signature) {
        return dataHandlerMap.get(signature);
    }

    @Override
    public Map<Integer, DataHandler<N, B, V, M>> getDataHandlerMap() {
        return dataHandlerMap;
    }
}

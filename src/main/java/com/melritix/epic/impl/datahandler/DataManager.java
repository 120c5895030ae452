/*
 * Looks up data handlers by id, names the current one and carries a magic number.
 */
package com.melritix.epic.impl.datahandler;

import java.util.Map;

public interface DataManager<N, B, V, M> {
    int getDataMagicNumber();
    DataHandler<N, B, V, M> getCurrentDataHandler();
    DataHandler<N, B, V, M> getDataHandler(int signature);
    Map<Integer, DataHandler<N, B, V, M>> getDataHandlerMap();
}

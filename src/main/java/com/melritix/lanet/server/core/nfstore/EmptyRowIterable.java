/*
 * An NFStoreIterable that yields no NetFlowEntry rows; close() does nothing because nothing is
 * held open.
 */
package com.melritix.lanet.server.core.nfstore;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.util.Collections;
import java.util.Iterator;

public class EmptyRowIterable implements NFStoreIterable<NetFlowEntry> {

    @Override
    public void close() {

    }

    @Override
    public Iterator<NetFlowEntry> iterator() {
        return Collections.<NetFlowEntry>emptyList().iterator();
    }
}

/*
 * Base class for merging one info element's value from two data records into a single value. The
 * element is fixed at construction, and the public aggregate hands it to the subclass's typed
 * aggregate.
 */
package com.melritix.lanet.server.core.tech.alerts.task.aggregators;

import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;

public abstract class CustomInfoElementAggregator<T> {
    private final InfoElement<T> infoElement;

    public CustomInfoElementAggregator(InfoElement<T> infoElement) {
        this.infoElement = infoElement;
    }

    /**
     * The result is typed as Object, so a caller can use this entry point without knowing T.
     */
    public Object aggregate(DataRecord dr1, DataRecord dr2) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        return aggregate(this.infoElement, dr1, dr2);
    }

    /**
     * Implementations read infoElement from both records and return the merged value.
     */
    protected abstract T aggregate(InfoElement<T> infoElement, DataRecord dr1, DataRecord dr2) throws InvalidDataException, com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;

    public InfoElement<T> getInfoElement() {
        return infoElement;
    }
}

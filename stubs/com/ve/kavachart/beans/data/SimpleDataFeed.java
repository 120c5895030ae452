// Stand-in for KavaChart's SimpleDataFeed (commercial, not served by Maven Central): holds an array of
// datasets that subclasses fill, and hands it to its listeners (chart beans) on update().
package com.ve.kavachart.beans.data;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.ve.kavachart.chart.Dataset;

public class SimpleDataFeed implements Serializable {

    protected Dataset[] myDatasetArray = new Dataset[0];
    private final List<DataFeedListener> listeners = new CopyOnWriteArrayList<>();

    public void addDataFeedListener(DataFeedListener listener) {
        listeners.add(listener);
    }

    /** Hands the current datasets to every listener. */
    public void update() {
        for (DataFeedListener listener : listeners) {
            listener.dataFeedUpdated(myDatasetArray);
        }
    }
}

// Part of the KavaChart stand-in (KavaChart is commercial, not served by Maven Central): told the new
// datasets each time a data feed updates.
package com.ve.kavachart.beans.data;

import com.ve.kavachart.chart.Dataset;

public interface DataFeedListener {

    void dataFeedUpdated(Dataset[] datasets);
}

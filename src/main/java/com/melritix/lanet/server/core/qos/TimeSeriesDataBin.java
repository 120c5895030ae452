package com.melritix.lanet.server.core.qos;

import com.melritix.lanet.commons.core.tech.qos.util.DataValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Class tracking a list of combinations of timestamps (epoch millis) and data values.  This
 * class assumes that data is added in the correct timeframe, and simply stores them
 *
 */
public class TimeSeriesDataBin extends AbstractDataBin<Long> {

    /**
     * List of time and value pairs filled by addData(Long, Long).
     */
    private List<DataValue<Long>> data;

    public TimeSeriesDataBin() {
        data = new ArrayList<DataValue<Long>>();
    }

    /**
     * Appends as given, with no ordering or duplicate check. Callers must add points in time
     * order.
     */
    public void addData(Long time, Long value) {
        data.add(DataValue.make(time, value));
    }

    /** @return the list of data points */
    public List<DataValue<Long>> getData() {
        // Returns the live list, so it reflects later adds and clears.
        return data;
    }

    /**
     * Clears in place, so a list obtained earlier from getData becomes empty as well.
     */
    public void clearDataBin() {
        data.clear();
    }

    /** {@inheritDoc} */
    @Override
    public Long getAverage() {
        // no op for now
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public Long getSum() {
        // no op for now
        return null;
    }

}

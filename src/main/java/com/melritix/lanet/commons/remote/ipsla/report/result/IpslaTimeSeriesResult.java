/*
 * Report result holding an ordered list of IpslaTimeSeriesItem values. Items are appended one by
 * one with addItem or swapped in as a whole list with setItems. Both pass their argument through
 * ValidationUtils.checkNull, and getItems returns the live list.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IpslaTimeSeriesResult extends IpslaReportResult {

    private List<IpslaTimeSeriesItem> items = new ArrayList<>();

    public IpslaTimeSeriesResult(Date startDate, Date endDate) {
        super(startDate, endDate);
    }

    public List<IpslaTimeSeriesItem> getItems() {
        return items;
    }

    public void setItems(List<IpslaTimeSeriesItem> items) {
        ValidationUtils.checkNull(items);
        this.items = items;
    }

    public void addItem(IpslaTimeSeriesItem item) {
        ValidationUtils.checkNull(item);
        this.items.add(item);
    }
}

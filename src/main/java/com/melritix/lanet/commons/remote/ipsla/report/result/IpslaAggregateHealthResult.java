/*
 * Collects IpslaAggregateItem entries for one report window, whose start and end dates go to
 * IpslaReportResult.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IpslaAggregateHealthResult extends IpslaReportResult {

    private final List<IpslaAggregateItem> items = new ArrayList<>();

    public IpslaAggregateHealthResult(Date startDate, Date endDate) {
        super(startDate, endDate);
    }

    /**
     * Items are passed to checkNull first and then appended in arrival order; duplicates are kept.
     */
    public void addItem(IpslaAggregateItem item) {
        ValidationUtils.checkNull(item);
        this.items.add(item);
    }

    public List<IpslaAggregateItem> getItems() {
        // Returns the live list, so changes made by a caller show up in this result.
        return this.items;
    }

    @Override
    public String toString() {
        return "Result= " + items.toString();
    }
}

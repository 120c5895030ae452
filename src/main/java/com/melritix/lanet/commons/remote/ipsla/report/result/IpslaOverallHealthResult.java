/*
 * Collects IpslaAggregateItem entries for a report window whose dates are held by
 * IpslaReportResult, with the same list handling as IpslaAggregateHealthResult.
 */
package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IpslaOverallHealthResult extends IpslaReportResult {

    private final List<IpslaAggregateItem> items = new ArrayList<>();

    public IpslaOverallHealthResult(Date startDate, Date endDate) {
        super(startDate, endDate);
    }

    /**
     * checkNull is applied to each item, which is then appended; order is kept and duplicates are
     * allowed.
     */
    public void addItem(IpslaAggregateItem item) {
        ValidationUtils.checkNull(item);
        this.items.add(item);
    }

    /**
     * Returns the live list, not a copy, so callers can change its contents.
     */
    public List<IpslaAggregateItem> getItems() {
        return this.items;
    }

    @Override
    public String toString() {
        return "Result= " + items.toString();
    }

}

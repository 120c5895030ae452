/*
 * Accepts a flow record only if every Filter in the list accepts the record's flex data record,
 * stopping at the first one that refuses.
 */
package com.melritix.lanet.netflow.filters.display.validators;

import com.melritix.commons.validator.Validator;
import com.melritix.lanet.netflow.filters.display.NFValueObject;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;

import java.util.ArrayList;
import java.util.List;

public class FilterValidator implements Validator<NFValueObject> {

    private final List<Filter> filters = new ArrayList<>();

    public FilterValidator(List<Filter> filters) {
        // The entries are copied into this validator's own list, so later changes to the caller's
        // list do not alter it.
        this.filters.addAll(filters);
    }

    @Override
    public boolean validate(NFValueObject nfValueObject) {
        for (Filter filter : filters) {
            if(!filter.accept(nfValueObject.getFlexDataRecord())) {
                return false;
            }
        }
        // With an empty filter list every record is accepted.
        return true;
    }
}

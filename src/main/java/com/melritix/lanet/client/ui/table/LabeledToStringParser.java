/*
 * Renders any Labeled value by its display name. A null value gets the null text given at
 * construction.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

public class LabeledToStringParser implements ToStringParser<Labeled> {

    private final String nullValueString;

    public LabeledToStringParser(String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    @Override
    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(Labeled value) throws Exception {
        // Null is answered here, so getDisplayName is only called on a real value.
        if (value == null) {
            return getNullValueString();
        }

        return value.getDisplayName();
    }

}

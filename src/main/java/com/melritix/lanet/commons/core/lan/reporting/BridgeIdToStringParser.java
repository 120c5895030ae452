/*
 * Renders a BridgeId as report text. A null or zero-valued ID becomes the placeholder string given
 * to the constructor, and any other ID becomes "Bridge ID " followed by its dash format.
 */
package com.melritix.lanet.commons.core.lan.reporting;

import com.melritix.commons.text.ToStringParser;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.lan.BridgeId;

public class BridgeIdToStringParser implements ToStringParser<BridgeId> {

    private final String nullValueString;

    public BridgeIdToStringParser(String nullValueString) {
        ValidationUtils.checkNull(nullValueString);
        this.nullValueString = nullValueString;
    }

    public String getNullValueString() {
        return nullValueString;
    }

    @Override
    public String parse(BridgeId value) throws Exception {
        // A zero value is treated the same as a missing ID, so both show the placeholder.
        if ((value == null) || (value.getValue() == 0L)) {
            return getNullValueString();
        } else {
            return "Bridge ID " + value.format(BridgeId.Format.DASH);
        }
    }

}

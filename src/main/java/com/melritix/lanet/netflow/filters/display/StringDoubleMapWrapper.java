/*
 * Presents a String-to-Double map as an NFValueObject by pairing it with an attribute mapper, a
 * new StringDoubleMapAttributeMapper unless the caller supplies one.
 */
package com.melritix.lanet.netflow.filters.display;

import java.util.Map;

public class StringDoubleMapWrapper extends AbstractFlowValueObjectWrapper<Map<String, Double>> implements NFValueObject {

    public StringDoubleMapWrapper(Map<String, Double> valueObject) {
        super(new StringDoubleMapAttributeMapper(), valueObject);
    }

    public StringDoubleMapWrapper(NFValueObjectAttributeMapper<Map<String, Double>> mapper, Map<String, Double> valueObject) {
        super(mapper, valueObject);
    }
}

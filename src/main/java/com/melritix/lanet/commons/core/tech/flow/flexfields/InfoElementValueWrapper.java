/*
 * Pairs an info element with a value held as Object, so nothing checks the value against the
 * element's data type.
 */
package com.melritix.lanet.commons.core.tech.flow.flexfields;

public class InfoElementValueWrapper {

    private InfoElement<?> infoElement;
    private Object value;

    public InfoElementValueWrapper(InfoElement<?> infoElement, Object value) {
        this.infoElement = infoElement;
        this.value = value;
    }

    public InfoElement<?> getInfoElement() {
        return infoElement;
    }

    public Object getValue() {
        return value;
    }
}

package com.melritix.lanet.cbqosviewer.routerimage;

import java.io.Serializable;
import java.util.Objects;

/**
 * The index part of a cbQos table row OID, kept as its dotted text, for example "1058" or
 * "1058.2340". The text is what gets appended to a column OID, so toString returns it unchanged.
 * A row without the entry gives a null index.
 */
public abstract class SnmpIndex implements Serializable {

    private static final long serialVersionUID = 4106468716573546390L;

    protected final String index;

    protected SnmpIndex(String index) {
        this.index = index;
    }

    public String getValue() {
        return index;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SnmpIndex)) {
            return false;
        }
        return Objects.equals(index, ((SnmpIndex) obj).index);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(index);
    }

    @Override
    public String toString() {
        return index;
    }
}

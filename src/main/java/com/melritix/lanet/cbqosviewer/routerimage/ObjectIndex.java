package com.melritix.lanet.cbqosviewer.routerimage;

/**
 * The cbQosObjectsIndex of an instance (or the ifIndex of an interface). Identical index values
 * compare equal only when both objects are ObjectIndex instances.
 */
public class ObjectIndex extends SnmpIndex {

    private static final long serialVersionUID = 2753311938725420175L;

    public ObjectIndex(String index) {
        super(index);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ObjectIndex)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}

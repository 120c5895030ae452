/*
 * Index type that wraps a string value through SnmpIndex and reports itself equal only to other
 * ConfigIndex objects.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

public class ConfigIndex extends SnmpIndex {

    private static final long serialVersionUID = -379037945953945859L;

    public ConfigIndex(String index) {
        super(index);
    }

    /**
     * Copy constructor that builds a new instance from the other index's value.
     */
    public ConfigIndex(ConfigIndex index) {
        super(index.getValue());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConfigIndex)) {
            return false;
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }


}

/*
 * Represents one interface of a Router, keyed by its ifIndex, and pairs a config object with a
 * stats object that both derive from that same index. Equality and hashing use the router and the
 * instance identifier together.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;

import java.util.ArrayList;
import java.util.List;

public class StandardInterface extends BaseInterface<InterfaceConfigObject, StandardInterfaceStats> {
    public StandardInterface(Router router, ObjectIndex ifIndex) {
        // The config index reuses the ifIndex value and the stats identifier is typed INTERFACE,
        // so both sides refer to the same interface.
        super(router, ifIndex, new InterfaceConfigObject(router, new ConfigIndex(ifIndex.getValue())), new StandardInterfaceStats(new InstanceIdentifier(ifIndex, InstanceIdentifier.InstanceType.INTERFACE)));
    }


    public String getName() {
        return this.configObject.getInfo().getName().toString();
    }

    /**
     * Returns a new empty list on every call, so callers may modify it without affecting this
     * object.
     */
    public List<Integer> getVlanMembership() {
        return new ArrayList<>();
    }


    public boolean equals(Object obj) {
        if (!(obj instanceof StandardInterface))
            return false;
        StandardInterface inter = (StandardInterface)obj;
        return (inter.router.equals(this.router) && inter.instanceIdentifier.equals(this.instanceIdentifier));
    }


    /**
     * XORs the same two fields that equals compares, which keeps hashCode consistent with equals.
     */
    public int hashCode() {
        return this.router.hashCode() ^ this.instanceIdentifier.hashCode();
    }
}

/*
 * Models one router interface as an instance object keyed by its ifIndex and typed INTERFACE. The
 * constructor links it to the router's interface table and hands its stats' refresh task to the
 * router; addObjectToRouter later puts it into that table. Inbound and outbound service policies
 * are attached through the setters, and each also adds the policy's identifier to this object.
 * Subclasses supply the name and the VLAN membership.
 */
package com.melritix.lanet.cbqosviewer.routerimage.inter;

import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationObject;
import com.melritix.lanet.cbqosviewer.routerimage.RouterConfigurationSet;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInfoObject;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.policymap.PolicyMapInstance;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseInterface<ConfigType extends RouterConfigurationObject<RouterConfigurationSet<?>, ? extends RouterInfoObject>, StatsType extends InterfaceStats> extends RouterInstanceObject<ConfigType, StatsType> {
    private static final Logger LOGGER = LogManager.getLogger();

    private Interfaces interfaceTable;
    private PolicyMapInstance inServicePolicy;
    private PolicyMapInstance outServicePolicy;

    public BaseInterface(Router router, ObjectIndex ifIndex, ConfigType configObject, StatsType statsObject) {
        // Passes no parent, which matches getParent returning null for every interface.
        super(router, new InstanceIdentifier(ifIndex, InstanceIdentifier.InstanceType.INTERFACE), null, configObject, statsObject);
        this.router = router;
        this.interfaceTable = router.getInterfaces();
        this.inServicePolicy = null;
        this.outServicePolicy = null;
        // Every new interface queues its summary stats refresh on the router here, before it is
        // added to the interface table.
        router.submitSnmpTask(statsObject.getSummaryStats().getRefreshStatsTask());
    }

    /**
     * addObjectToRouter always goes through this method, so a subclass can override it to change
     * how the interface is registered.
     */
    protected void addToTable() {
        interfaceTable.add(this);
    }

    public void addObjectToRouter() {
        addToTable();
    }

    public PolicyMapInstance getInServicePolicy() {
        return inServicePolicy;
    }

    public void setInServicePolicy(PolicyMapInstance inServicePolicy) {
        this.inServicePolicy = inServicePolicy;
        // A null policy only clears the field and adds no identifier.
        if (inServicePolicy != null)
            add(inServicePolicy.getInstanceIdentifier());
    }

    public PolicyMapInstance getOutServicePolicy() {
        return outServicePolicy;
    }

    public void setOutServicePolicy(PolicyMapInstance outServicePolicy) {
        this.outServicePolicy = outServicePolicy;
        if (outServicePolicy != null)
            add(outServicePolicy.getInstanceIdentifier());
    }

    public ObjectIndex getIfIndex() {
        // The ifIndex given to the constructor is stored only inside the instance identifier, so
        // it is read back from there.
        return instanceIdentifier.getObjectIndex();
    }

    public abstract String getName();

    @Override
    public RouterInstanceObject<?,?> getParent() {
        return null;
    }

    public Interfaces getInterfaceTable() {
        return interfaceTable;
    }

    public abstract List<Integer> getVlanMembership();

}

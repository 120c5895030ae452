/*
 * Models one attachment of a policy map, either directly to an interface or beneath a class map
 * instance, identified by its object index. Each constructor looks up the configured PolicyMap by
 * config index, so the router's policy map set must already hold it, and then calls retrieveInfo.
 * For a top-level instance, retrieveInfo queues an SNMP request for the direction and interface
 * index. The response stores the direction and registers this instance as the input or output
 * service policy of the matching interface. Name lookups and toString delegate to the configured
 * PolicyMap.
 */
package com.melritix.lanet.cbqosviewer.routerimage.policymap;

import com.melritix.lanet.cbqosviewer.routerimage.ConfigIndex;
import com.melritix.lanet.cbqosviewer.routerimage.InstanceIdentifier;
import com.melritix.lanet.cbqosviewer.routerimage.ObjectIndex;
import com.melritix.lanet.cbqosviewer.routerimage.Router;
import com.melritix.lanet.cbqosviewer.routerimage.RouterInstanceObject;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpResponseProcessor;
import com.melritix.lanet.cbqosviewer.routerimage.SnmpRetrieveListTask;
import com.melritix.lanet.cbqosviewer.routerimage.classmap.ClassMapInstance;
import com.melritix.lanet.cbqosviewer.routerimage.inter.BaseInterface;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.TrafficDirectionType;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.mib.CiscoClassBasedQosMib;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PolicyMapInstance extends RouterInstanceObject<PolicyMap, PolicyMapStats> {

    /**
     * An instance of a policy map attached to a parent (an interface or a class map instance).
     * The same policy map can be applied to different parents, so there is one instance per attachment.
     */

    private static final long serialVersionUID = 5638040628031070843L;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Stays null for nested instances and until the SNMP response is processed.
     * getAppliedInterfaces in PolicyMap skips instances while it is null.
     */
    private TrafficDirectionType policyDirection;

    public PolicyMapInstance(Router router, ConfigIndex configIndex, ObjectIndex objectIndex) {
        // The top-level form passes a null parent. If getPolicyMap finds no map for the config
        // index, the config object is null.
        super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.POLICY_MAP), null,
                router.getPolicyMaps().getPolicyMap(configIndex),
                new PolicyMapStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.POLICY_MAP)));
        retrieveInfo();
    }

    public PolicyMapInstance(Router router, ClassMapInstance cmi, ConfigIndex configIndex, ObjectIndex objectIndex) {
        // In the nested form, the class map instance becomes the parent.
        super(router, new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.POLICY_MAP), cmi,
                router.getPolicyMaps().getPolicyMap(configIndex),
                new PolicyMapStats(new InstanceIdentifier(objectIndex, InstanceIdentifier.InstanceType.POLICY_MAP)));
        retrieveInfo();
    }

    public TrafficDirectionType getDirection() {
        return policyDirection;
    }

    public BaseInterface<?, ?> getInter() {
        //classes with policy maps can be nested, but we only need the parent interface!
        RouterInstanceObject<?, ?> instance_parent = this.parent;
        // Follows getParent upward until an interface is reached and returns null if the chain
        // ends first. For a chain of instance, then class map instance, then interface, it returns
        // that interface.
        while (instance_parent != null) {
            if (instance_parent instanceof BaseInterface) {
                return (BaseInterface) instance_parent;
            } else {
                instance_parent = instance_parent.getParent();
            }
        }
        return null;
    }

    public String getInterfaceName() {
        return getInter().getName();
    }

    private void retrieveInfo() {
        String indexString = this.instanceIdentifier.getObjectIndex().getValue();
        // the object index has the form "<policyIndex>.<objectIndex>"
        String policyIndex = indexString.substring(0, indexString.indexOf('.'));
        String objectIndex = indexString.substring(indexString.indexOf('.') + 1);

        // Equal halves such as "12.12" mark a top-level instance. "12.34" returns here with no
        // request sent and no direction set.
        if (!policyIndex.equals(objectIndex)) {
            // only top-level policy instances carry a direction and an interface
            return;
        }

        int index = Integer.parseInt(policyIndex);

        List<Oid> requestList = Arrays.asList(CiscoClassBasedQosMib.cbQosPolicyDirection.getOid().append(index),
                CiscoClassBasedQosMib.cbQosIfIndex.getOid().append(index));

        this.router.submitSnmpTask(new SnmpRetrieveListTask<PolicyMapInstance>(this, requestList, new SnmpResponseProcessor() {
            @Override
            public void processResponse(List<SnmpVarBind> result) throws Exception {
                try {
                    // Result order follows requestList: 0 is the direction, and 1 is the interface
                    // index used to look up the interface.
                    policyDirection = TrafficDirectionType.getTypeByValue(result.get(0).getVariableString());

                    // set policymap instances inside interface instances
                    BaseInterface<?, ?> inter = router.getInterfaces().getInterface(result.get(1).getVariableString());
                    if (inter != null) {
                        // Any direction other than OUTPUT or INPUT leaves the interface untouched.
                        // A null direction or any other failure is caught below and only logged.
                        if (policyDirection.equals(TrafficDirectionType.OUTPUT)) {
                            inter.setOutServicePolicy(PolicyMapInstance.this);
                        } else if (policyDirection.equals(TrafficDirectionType.INPUT)) {
                            inter.setInServicePolicy(PolicyMapInstance.this);
                        }
                    }
                } catch (Exception ex) {
                    LOGGER.error("", ex);
                }
            }
        }));
    }

    public String getPolicyMapName() {
        return this.configObject.getName();
    }

    public String getPolicyMapDescription() {
        return this.configObject.getDescription();
    }

    @Override
    public RouterInstanceObject<?, ?> getParent() {
        return this.parent;
    }

    @Override
    public String toString() {
        // Chooses the label by parent kind. No parent gives just the map name, an interface gives
        // name->interface,index, and a class map instance gives name->class map name,index.
        if (this.parent == null) {
            return getPolicyMapName();
        }

        if (this.parent instanceof BaseInterface) {
            return getPolicyMapName() + "->"
                    + this.getInterfaceName() + "," + instanceIdentifier.getObjectIndex();
        }

        if (this.parent instanceof ClassMapInstance) {
            return getPolicyMapName() + "->"
                    + ((ClassMapInstance) this.parent).getConfigObject().getName().toString() + ","
                    + instanceIdentifier.getObjectIndex();
        }

        return getPolicyMapName();
    }

}

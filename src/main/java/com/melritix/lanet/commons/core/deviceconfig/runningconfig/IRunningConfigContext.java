/*
 * Defines the state a running-config parser is in while it reads the lines of one enclosing block,
 * and how that block is committed. A context reports its kind as a ConfigState. When the block
 * ends, it turns what it gathered into a change on the given ConfigChanger, and a rejected change
 * surfaces as InvalidChangeException.
 */
package com.melritix.lanet.commons.core.deviceconfig.runningconfig;

import com.melritix.commons.util.Labeled;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;

public interface IRunningConfigContext {
    public ConfigState getConfigState();
    public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException;

    public enum ConfigState implements Labeled {
        INTERFACE("Interface"),
        INTERFACE_VLAN_RANGE("Interface VLAN Range"),
        POLICYMAP( "Policy-map"),
        POLICYMAPCLASS( "Policy-map Class"),
        CLASSMAP("Class-map"),
        POLICE( "Police"),
        FRAME_RELAY_MAPCLASS( "Frame Relay Map-class"),
        NAMED_ACL( "Named ACL"),
        IP_SLA("Ip Sla"),
        IP_SLA_TYPE("Ip Sla Type"),
        ROUTE_MAP_ENTRY( "Route map entry"),
        IP_FLOW_TOP_TALKERS( "Ip Flow top talkers"),
        FLOW_EXPORTERS("Flow Exporters"),
        FLOW_RECORD_CONFIGS("Flow Record Configs"),
        FLOW_MONITORS("Flow Monitors"),
        VRF("VRF"),
        TABLE_MAP("Table-map"),
        OBJECT_GROUP("Object Group"),
        IWAN_DOMAIN("IWAN Domain"),
        TIME_RANGE_DEF("Time Range Definition"),
        NONE("None");

        /**
         * Human-readable label returned through Labeled; for example, TIME_RANGE_DEF reads as
         * "Time Range Definition".
         */
        private String displayName;

        ConfigState(String displayName) {
            this.displayName = displayName;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}

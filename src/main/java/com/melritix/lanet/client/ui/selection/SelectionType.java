package com.melritix.lanet.client.ui.selection;

import java.io.Serializable;

/**
 * Only HOME, DEVICE, INTERFACE and GROUP have field checks in SelectionManagerEvent.
 */
public enum SelectionType implements Serializable {
   HOME, /* Main view: global overview */
   DEVICE, /* Router overview */
   INTERFACE, /* Interface or VLAN overview */
   GROUP, /* Group overview */
   TOPOLOGY_DEVICE, /* Topology: selected device */
   TOPOLOGY_ROUTER, /* Topology: selected router */
   TOPOLOGY_INTERFACE /* Topology: selected interface */
}

/*
 * Presents a tree whose root holds a fixed label string, whose children are the devices that have
 * any misc polling items, and whose leaves are each device's items with a type other than
 * "STRING". The devices and items are read once in the constructor, so later config changes need a
 * new instance. Nodes are made fresh on every getChild and getRoot call, and parents are told
 * apart only by their user object: the root label string, a DeviceSerial or an item.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.jidesoft.tree.AbstractTreeModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A class representing the tree model constructed with a root node, the devices
 * under it, then the non-string fields as leafs under each device
 * Format:
 *
 *             -- Miscellaneous Device Fields --
 *                        |
 *                   --DeviceSerial--
 *                        |
 *       MiscMibItem---------------------
 *      /         |           \          \
 *
 */
public class MiscPollingDeviceTreeModel extends AbstractTreeModel {
    private DeviceSerial deviceSerial;
    private List<MiscMibPollingItem> oidList;

    /**
     * Keeps the order of getDeviceSerials, since getChild picks devices by index from this list.
     */
    private List<DeviceSerial> devices = new ArrayList<DeviceSerial>();
    private Map<DeviceSerial, List<MiscMibPollingItem>> treeMap = new HashMap<DeviceSerial, List<MiscMibPollingItem>>();

    private final String ROOT_NAME = "Polled Devices";

    public MiscPollingDeviceTreeModel(ClientServices services) {
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        final SdfConfigManager configManager = services.getSdfConfigManager();

        for (DeviceSerial srl : configManager.getDeviceSerials()) {
            // Devices with an empty polling list are left out; a device whose items are all
            // strings is still added, with an empty list, and shows with no children.
            if (configManager.getDeviceSettings(srl).getMiscPollingList().size() > 0) {
                Set<MiscMibPollingItem> oids = services.getSdfConfigManager().getDeviceSettings(srl).getMiscPollingList();
                List<MiscMibPollingItem> numericOids = new ArrayList<MiscMibPollingItem>();
                for (MiscMibPollingItem item : oids) {
                    // The type is upper-cased first, so "string" or "String" is also left out.
                    if (!"STRING".equals(item.getType().toUpperCase())) {
                        numericOids.add(item);
                    }
                }
                treeMap.put(srl, numericOids);
                devices.add(srl);
            }
        }
    }

    @Override
    public Object getChild(Object parent, int childIndex) {
        final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)parent;

        // The root is recognized by its user object equalling the label that getRoot sets.
        if (parentNode.getUserObject() instanceof String) {
            final String value = (String) parentNode.getUserObject();

            if (value.equals("Miscellaneous Device Fields")) {
                final DefaultMutableTreeNode nd = new DefaultMutableTreeNode();
                nd.setUserObject(devices.get(childIndex));
                return nd;
            }
            else {
                return null;
            }
        } else if (parentNode.getUserObject() instanceof DeviceSerial) {
            final DefaultMutableTreeNode nd = new DefaultMutableTreeNode();
            final DeviceSerial srl = (DeviceSerial) (parentNode.getUserObject());
            // The child is a leaf node whose user object is the item at that index in the device's
            // filtered list.
            nd.setUserObject(treeMap.get(srl).get(childIndex));
            return nd;
        }

        return null;
    }

    @Override
    public int getChildCount(Object parent) {
        final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)parent;

        int childrenSize = 0;

        if (parentNode.getUserObject() instanceof String) {
            final String value = (String)parentNode.getUserObject();

            if (value.equals("Miscellaneous Device Fields")) {
                childrenSize = devices.size();
            }
        } else if (parentNode.getUserObject() instanceof DeviceSerial) {
            final DeviceSerial srl = (DeviceSerial) (parentNode.getUserObject());
            // A serial with no entry in treeMap would throw here, since get returns null for it.
            childrenSize = treeMap.get(srl).size();
        } else {
            childrenSize = 0;
        }
        return childrenSize;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        final DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent;
        final DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) child;

        if (parentNode.getUserObject() instanceof String) {
            final String value = (String)parentNode.getUserObject();
            if (value.equals("Miscellaneous Device Fields")) {
                return devices.indexOf(childNode.getUserObject());
            } else {
                // Any string other than the root label is treated as a serial's text and looked up
                // in treeMap.
                final DeviceSerial srl = new DeviceSerial(value);
                return treeMap.get(srl).indexOf(childNode.getUserObject());
            }
        } else if (parentNode.getUserObject() instanceof DeviceSerial) {
            final DeviceSerial srl = (DeviceSerial) (parentNode.getUserObject());
            return treeMap.get(srl).indexOf(childNode.getUserObject());
        }
        // Any other kind of parent, such as an item node, gets -1.
        return -1;
    }

    @Override
    public Object getRoot() {
        final DefaultMutableTreeNode tn = new DefaultMutableTreeNode();
        tn.setUserObject("Miscellaneous Device Fields");
        return tn;
    }

    @Override
    public boolean isLeaf(Object node) {
        // A node is a leaf when its user object casts to MiscMibPollingItem; a null user object
        // also casts, so such a node counts as a leaf.
        final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) node;
        boolean isLeaf = false;
            try {
                MiscMibPollingItem item = (MiscMibPollingItem) tn.getUserObject();
                isLeaf = true;
            } catch (Exception ex) {
                isLeaf = false;
            }
        return isLeaf;
    }
}

/*
 * Checks that MiscPollingTreeRenderer still takes its device branch when the tree asks for a node
 * with row -1, as it does when sizing a node that has no visible row. The renderer is built from
 * ClientServices, so two dynamic proxies stand in for it: the services proxy hands back the config
 * manager, and the config manager reports an empty list of device serials. The serial in the node
 * therefore matches no device the config manager knows.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.client.core.configmanager.CSPSdfConfigManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

class MiscPollingTreeRendererTest {

    /** The tree may size a node that has no visible row (row -1); it still renders as a device. */
    @Test
    void rendersDeviceNodeWithoutRow() {
        // getDeviceSerials returns an empty list and every other method returns null, so the
        // renderer sees no devices.
        CSPSdfConfigManager configManager = (CSPSdfConfigManager) Proxy.newProxyInstance(
                CSPSdfConfigManager.class.getClassLoader(), new Class<?>[]{CSPSdfConfigManager.class},
                (proxy, method, args) -> "getDeviceSerials".equals(method.getName()) ? Collections.emptyList() : null);
        // Only getSdfConfigManager gives a value, the config manager proxy above; every other
        // services call returns null.
        ClientServices services = (ClientServices) Proxy.newProxyInstance(
                ClientServices.class.getClassLoader(), new Class<?>[]{ClientServices.class},
                (proxy, method, args) -> "getSdfConfigManager".equals(method.getName()) ? configManager : null);
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("root");
        DefaultMutableTreeNode device = new DefaultMutableTreeNode(new DeviceSerial("R1"));
        root.add(device);
        JTree tree = new JTree(root);

        // The arguments are selected false, expanded false, leaf true, row -1 and hasFocus false,
        // following the JTree renderer signature; the cast expects the returned component to be a
        // JLabel.
        JLabel label = (JLabel) new MiscPollingTreeRenderer(services)
                .getTreeCellRendererComponent(tree, device, false, false, true, -1, false);
        // R1 is not among the known devices, so the device branch leaves no name.
        assertNull(label.getText());
    }
}

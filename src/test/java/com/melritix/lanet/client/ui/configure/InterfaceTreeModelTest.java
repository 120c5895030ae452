/*
 * Checks that changing an interface's frame-relay map class relabels the frame-relay service port
 * nodes in the interface tree. The config has one serial interface using map class old, with old
 * and new both defined. After the change to new, the interface node's third and fourth children
 * must hold input and output service ports named new.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InterfaceTreeModelTest {

    @Test
    void changedMapClassRelabelsTheFrameRelayPorts() throws Exception {
        ConfigModel model = new ConfigModel()
                .setDeviceCapabilities(new DeviceCapabilities(false, DeviceCapabilities.IpSlaConfigType.NORMAL, true, true, CiscoOsType.IOS))
                .addInterface(new Interface("Serial0/0", "", 1_544L, null, null, null, false, false, false, false, false, false, false, false))
                .addFrameRelayMapClass(new FrameRelayMapClass("old"))
                .addFrameRelayMapClass(new FrameRelayMapClass("new"))
                .setFrameRelay("Serial0/0", new FrameRelay(100, "old"));
        // The tree model is built before the change, so it has to pick the change up through the
        // editor, not from a fresh read of the config.
        ConfigEditor editor = new ConfigEditor(new ConfigChangeKit(), model);
        InterfaceTreeModel treeModel = new InterfaceTreeModel(editor);

        editor.performChange(ChangeOpFactory.getInstance().makeChangeFrameRelayOp("Serial0/0", new FrameRelay(100, "new")));

        DefaultMutableTreeNode interfaceNode = (DefaultMutableTreeNode) treeModel.getChild(treeModel.getRoot(), 0);
        // The expected ports are new instances, so the check relies on FrameRelayServicePort
        // equality, not identity; ports still named old fail it.
        assertEquals(new FrameRelayServicePort("new", InterfaceDirection.INPUT), ((DefaultMutableTreeNode) interfaceNode.getChildAt(2)).getUserObject());
        assertEquals(new FrameRelayServicePort("new", InterfaceDirection.OUTPUT), ((DefaultMutableTreeNode) interfaceNode.getChildAt(3)).getUserObject());
    }
}

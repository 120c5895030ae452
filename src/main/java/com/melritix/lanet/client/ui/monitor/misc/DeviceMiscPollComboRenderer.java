/*
 * Renders combo-box entries that are tree paths to miscellaneous polling items as a device icon
 * followed by "device name - item name". The item comes from the path's last node and the device
 * name from looking up the serial string of the DeviceSerial at path position 1 in the map given
 * to the constructor.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DeviceMiscPollComboRenderer extends DefaultListCellRenderer {

    private ImageIcon nodIcon;
    private ImageIcon pollIcon;

    private Map<String, String> devicesMap;

    public DeviceMiscPollComboRenderer(Map<String, String> deviceMap) {

        nodIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png");
        pollIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/options_polling.png");
        devicesMap = new HashMap<String, String>();
        // The new HashMap is replaced at once, so the renderer holds the caller's map itself and
        // sees later changes to it.
        devicesMap = deviceMap;

    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        // The value is a tree path: the last component holds the polling item, the second one its device.
        TreePath tp = (TreePath) value;
        DefaultMutableTreeNode tn;

        // A null value, or a path ending in something other than a TreeNode, keeps the
        // superclass's default label; a value that is not a TreePath fails the cast above with
        // ClassCastException.
        if ((tp != null) && (tp.getLastPathComponent() instanceof TreeNode)) {

            tn = (DefaultMutableTreeNode) tp.getLastPathComponent();
            DefaultMutableTreeNode deviceNode = (DefaultMutableTreeNode) tp.getPathComponent(1);

            MiscMibPollingItem item = (MiscMibPollingItem) tn.getUserObject();

            label.setIcon(nodIcon);
            label.setIconTextGap(6);

            DeviceSerial ds = (DeviceSerial) deviceNode.getUserObject();

            // A serial missing from the map shows as "null - name" through string concatenation.
            label.setText(devicesMap.get(ds.getSerialString()) + " - " + item.getName());
            // Width is fixed at 400 pixels and height taken from the device icon.
            label.setSize(400, nodIcon.getIconHeight());

        }

        return label;

    }

}

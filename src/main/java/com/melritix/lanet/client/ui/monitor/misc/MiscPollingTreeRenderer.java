/*
 * Renders a tree of devices and their polling items, replacing the default labels and icons. The
 * constructor takes one snapshot of every known device, mapping its serial string to its system
 * name, and each render call reads that map for device rows. Polling items show their name and
 * unit. All other rows keep whatever label and icon the default renderer produced.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

public class MiscPollingTreeRenderer extends DefaultTreeCellRenderer {
  /**
   * Both icons are loaded once per class and shared by every renderer instance.
   */
  private static final ImageIcon NODE_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png");
  private static final ImageIcon POLL_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/options_polling.png");

  /**
   * Holds device names keyed by serial string. It is filled only in the constructor, so a device
   * added later is not in it.
   */
  private final Map<String, String> devicesMap;

  public MiscPollingTreeRenderer(ClientServices services) {
    if (services == null) {
      throw new IllegalArgumentException("services is null");
    }

    devicesMap = new HashMap<String, String>();

    // Get the devices from the SDFConfigManager instance
    final SdfConfigManager configManager = services.getSdfConfigManager();
    // Each serial's system name is looked up through the config manager. A later serial with an
    // equal serial string overwrites the earlier entry.
    for (final DeviceSerial serial : configManager.getDeviceSerials()) {
      final String deviceName = configManager.getDeviceInfo(serial).getSystemName();
      this.devicesMap.put(serial.getSerialString(), deviceName);
    }
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    // The default renderer runs first so selection, focus and expansion styling stay in place.
    // Only the text and icon are overridden afterwards.
    final JLabel label = (JLabel) super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    final DefaultMutableTreeNode tn = (DefaultMutableTreeNode) value;
    // Polling items are checked before tree depth, so an item sitting at level 1 still renders as
    // an item. For example, name "CPU" with unit "%" gives the text "CPU (%)".
    if (tn.getUserObject() instanceof MiscMibPollingItem) {
      final MiscMibPollingItem item = (MiscMibPollingItem) tn.getUserObject();
      label.setText(item.getName() + " (" + item.getUnit() + ")");
      label.setIcon(POLL_ICON);
    } else if (tn.getLevel() == 1) {
      final DeviceSerial ds = (DeviceSerial) tn.getUserObject();
      label.setText(devicesMap.get(ds.getSerialString()));
      label.setIcon(NODE_ICON);
    }

    return label;
  }

}

/*
 * Gives a device vertex a radius equal to half the width of its bounds, as reported by the
 * controller's model view. For example, bounds 80 wide give 40.0. transform returns null before a
 * controller is set, and whenever the bounds are missing or have a NaN width.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.geom.Rectangle2D;

import org.apache.commons.collections15.Transformer;

public class SystemTopologyDeviceRadiusTransformer implements Transformer<DeviceSerial, Double> {
  /**
   * Stays null until setSystemTopologyController is called after construction; the setter rejects
   * null.
   */
  private SystemTopologyController systemTopologyController = null;

  public void setSystemTopologyController(SystemTopologyController systemTopologyController) {
    ValidationUtils.checkNull(systemTopologyController);
    this.systemTopologyController = systemTopologyController;
  }

  @Override
  public Double transform(DeviceSerial deviceSerial) {
    if (systemTopologyController != null) {
      Rectangle2D deviceBounds = systemTopologyController.getModelView().getDeviceBounds(deviceSerial);
      if ((deviceBounds != null) && !Double.isNaN(deviceBounds.getWidth())) {
        return deviceBounds.getWidth() / 2.0D;
      }
    }

    return null;
  }
}

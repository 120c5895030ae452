/*
 * Base for NetFlow color-mapping combo actions. It adds a controller and a view id to the
 * component and device data kept by NFAction. It also offers one way to show a color mapping type
 * in the combo and log that choice at debug level.
 */
package com.melritix.lanet.client.ui.bar;

import com.jidesoft.combobox.ListExComboBox;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.topology.colormapping.ColorMappingType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ColorMappingComboAction extends NFAction<ListExComboBox> {

  private final NFViewId viewId;
  private final NFController controller;
  private static final Logger LOGGER = LogManager.getLogger();

  public ColorMappingComboAction(NFController controller, ListExComboBox combo, NFViewId viewId, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
    super(combo, deviceSerial, deviceInfoSystemName, deviceInfoIpAddress);
    ValidationUtils.checkNull(controller);
    ValidationUtils.checkNull(viewId);
    ValidationUtils.checkNull(deviceSerial);
    ValidationUtils.checkNull(deviceInfoSystemName);
    ValidationUtils.checkNull(deviceInfoIpAddress);

    this.controller = controller;
    this.viewId = viewId;
  }

  public NFController getController() {
    return controller;
  }

  public NFViewId getViewId() {
    return viewId;
  }

  /**
   * colorType must not be null, since its display name is read right after the selection is set.
   * Setting the selection may itself fire item events to the combo's listeners, so a subclass
   * handler can run before the log line.
   */
  public void selectColorMappingType(final ColorMappingType colorType) {
    getComponent().setSelectedItem(colorType);
    String colorMappingType = colorType.getDisplayName();

    LOGGER.debug(() -> "generate model cache segments. color mapping type: " + colorMappingType + ", viewSource: " + getViewId());
  }
}

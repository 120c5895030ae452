/*
 * Base for toolbar actions bound to a UI component of type E and to a device, with state and
 * UI-settings hooks left as no-ops for subclasses. An action can keep a list of related actions
 * and enable, disable or update all of them in one call. These calls reach only the directly
 * attached actions, not the related actions of those in turn. cleanUp drops the component
 * reference, after which enable and disable do nothing.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.client.ui.netflow.action.UiSettingsStorable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

public abstract class NFAction<E> extends SdfConfigAdapter implements UiSettingsStorable {

  private E component;
  private final DeviceSerial deviceSerial;
  private final String deviceInfoSystemName;
  private final String deviceInfoIpAddress;
  /**
   * The list is an ArrayList, so the same action can be attached more than once, and each detach
   * call removes one occurrence.
   */
  private List<NFAction<?>> relatedActions = new ArrayList<>();

  public NFAction(E component, DeviceSerial deviceSerial) {
    // Device name and address default to empty strings rather than null.
    this(component, deviceSerial, "", "");
  }


  public NFAction(E component, DeviceSerial deviceSerial, String deviceInfoSystemName, String deviceInfoIpAddress) {
    this.component = component;
    this.deviceSerial = deviceSerial;
    this.deviceInfoSystemName = deviceInfoSystemName;
    this.deviceInfoIpAddress = deviceInfoIpAddress;
  }

  /**
   * Init UI component correct state
   */
  public void initComponentState() {
    //do nothing
  }

  public E getComponent() {
    return component;
  }

  public void cleanUp() {
    component = null;
  }

  @Override
  public void saveUiSettings() {
    //do nothing
  }

  public String getDeviceSystemName() {
    return deviceInfoSystemName;
  }

  public DeviceSerial getDeviceSerial() {
    return deviceSerial;
  }

  public String getDeviceInfoIpAddress() {
    return deviceInfoIpAddress;
  }

  /**
   * Attach the action which related to the current action.
   */
  public void attachAction(NFAction<?> action) {
    relatedActions.add(action);
  }

  /**
   * Detach the action which related to the current action.
   */
  public void detachAction(NFAction<?> action) {
    relatedActions.remove(action);
  }

  public void update() {
    // do nothing
  }

  /**
   * Enable component
   */
  public void enable() {
    // The instanceof test is false for a null component, so after cleanUp, or with a non-Swing
    // component, this method does nothing.
    if (this.component instanceof JComponent) {
      final JComponent component = (JComponent) this.component;
      component.setEnabled(true);
    }
  }

  /**
   * Disable component
   */
  public void disable() {
    if (this.component instanceof JComponent) {
      final JComponent component = (JComponent) this.component;
      component.setEnabled(false);
    }
  }

  /**
   * Enable related action
   */
  public void enableRelatedActions() {
    for (NFAction<?> action : relatedActions) {
      action.enable();
    }
  }

  /**
   * Disable related action
   */
  public void disableRelatedActions() {
    for (NFAction<?> action : relatedActions) {
      action.disable();
    }
  }

  /**
   * Update related action
   */
  public void updateRelatedActions() {
    for (NFAction<?> action : relatedActions) {
      action.update();
    }
  }
}

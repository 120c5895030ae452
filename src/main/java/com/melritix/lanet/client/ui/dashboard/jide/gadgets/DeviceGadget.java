/*
 * Contract for gadgets that take table and column settings and can refill their device and
 * interface choices on request.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

public interface DeviceGadget {

  public void setSettings(String table, String columnName, String columnValue);

  public void populateDeviceComboBox();

  public void populateInterfaceComboBox();

}

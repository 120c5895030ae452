/*
 * Contract for gadgets configured with table, column, value and direction, which refill device and
 * interface lists and refresh.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import javax.swing.JComboBox;

public interface InterfaceGadget {

  public void setSettings(String table, String columnName, String columnValue, String direction);

  public JComboBox populateDeviceComboBox();

  public void populateInterfaceComboBox();

  public void update(boolean updateHistogram);
}

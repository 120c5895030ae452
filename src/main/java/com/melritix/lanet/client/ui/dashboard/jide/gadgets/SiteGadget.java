/*
 * Contract for gadgets configured with just a table and a column name.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

public interface SiteGadget {

  public void setSettings(String table, String columnName);

}

/*
 * Collects the fixed values shared by the device CSV code: three type labels, an ordered list of
 * thirty column titles, and a helper that turns one column title into header text. Everything is
 * static and the private constructor blocks instantiation, so callers only read the constants and
 * call the helper.
 */
package com.melritix.lanet.server.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility methods for the Devices CSV import/export feature. In particular, this
 * Defines the constants used in the export.
 */
public class DevicesCsvUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Text labels for the group, interface and VLAN types; the VLAN label reads "L2VLAN", not the
   * word in the constant's name.
   */
  public static final String GROUP_TYPE = "Group";
  public static final String INTERFACE_TYPE = "Interface";
  public static final String VLAN_TYPE = "L2VLAN";

  /**
   * Thirty titles, from SELECT to POLL_INTERVAL, in a fixed order, so inserting a title here
   * shifts the position of every later one.
   */
  public static final ImmutableList<ExtendedDiscoveryTreeTableModel.ColumnTitle> COLUMNS = CollectionUtils.toImmutableList(
      ExtendedDiscoveryTreeTableModel.ColumnTitle.SELECT,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.NAME,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.TYPE,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.SERIAL,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.IP,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.VENDOR,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.MODEL,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.IOS,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.DESCRIPTION,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.SPEED,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.NODE,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.SITE,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.SITE_IP,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.DATA_CENTER,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.WAN,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.XCON,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.SERVICE_PROVIDER,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.TAGS,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.INTERFACE_INDEX,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.SUBNET_MASK,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.INPUT_CAPACITY,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.OUTPUT_CAPACITY,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.LABEL,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_QOS,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_FLOW,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_IPSLA,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_ROUTING,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_LAN,
      ExtendedDiscoveryTreeTableModel.ColumnTitle.POLL_INTERVAL
  );

  /**
   * Builds header text from the title's name and upper-cased unit: with name "Speed" and unit
   * "bps" the result is "Speed (BPS)". With an empty unit the result is just the name, with no
   * empty parentheses.
   */
  public static String createColumnTitleString(ExtendedDiscoveryTreeTableModel.ColumnTitle columnTitle) {
    ValidationUtils.checkNull(columnTitle);
    final String unit = columnTitle.getUnit().toUpperCase();
    if (!"".equals(unit)) {
      return columnTitle.getName() + " (" + unit + ")";
    } else {
      return columnTitle.getName();
    }
  }

  private DevicesCsvUtils() {
  }
}

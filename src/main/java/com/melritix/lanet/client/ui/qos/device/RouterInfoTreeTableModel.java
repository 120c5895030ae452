/*
 * Builds a JIDE tree table of one router's interfaces. Each top-level InterfaceRow gets two
 * InterfaceDirectionRow children, input first and output second, holding the service policy model
 * and cached bandwidth for that direction. The constructor builds and sorts the rows through
 * makeRows. Later calls add, remove or update rows, locating them by interface name among the
 * original rows. Direction rows read their parent's status when producing bandwidth and icons, so
 * they must stay attached to an InterfaceRow.
 */
package com.melritix.lanet.client.ui.qos.device;

import com.jidesoft.grid.AbstractExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.client.core.service.CSPBandwidthService;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.QosStrings;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.remote.service.bandwidth.BandwidthService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RouterInfoTreeTableModel extends TreeTableModel {

  /**
   * Orders rows in InterfaceRow.compareTo and finds the insertion point in addInterface, so both
   * agree on order; the remove and update methods match names with String.equals instead.
   */
  private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * InterfaceDirectionRow.getValueAt fills indexes 0 to 3 in this order, while InterfaceRow fills
   * only column 0 and leaves the rest blank.
   */
  private static final String[] COLUMN_NAMES = {"Name", "Policy", "Bandwidth(Kbps)", "Class drop"};

  /**
   * Handed to every direction row, which reads device settings from it to choose the class drop
   * icon.
   */
  private final SdfConfigManager configManager;
  /**
   * Kept so addInterface can read cached bandwidth after construction; it is cast to
   * CSPBandwidthService, so callers must pass that type.
   */
  private final BandwidthService bandwidthService;

  public RouterInfoTreeTableModel(HierarchyMonitorModel monitorModel, SdfConfigManager configManager, BandwidthService bandwidthService, DeviceSerial deviceSerial) {
    this.configManager = configManager;
    this.bandwidthService = bandwidthService;
    // makeRows reads the configManager field, so the field assignments above must come before this
    // call.
    setOriginalRows(makeRows(monitorModel, bandwidthService, deviceSerial));
  }

  /**
   * For every interface the monitor model reports for the router, builds a parent row with an
   * input child and an output child, then sorts the list by interface name.
   */
  private List<InterfaceRow> makeRows(HierarchyMonitorModel monitorModel, BandwidthService bandwidthService, DeviceSerial deviceSerial) {
    List<InterfaceRow> interfaces = new ArrayList<>();
    List<InterfaceMonitorModel> interfaceModels = monitorModel.getInterfacesForRouter(deviceSerial);
    for (InterfaceMonitorModel interModel : interfaceModels) {
      // create {@link InterfaceRow} for left panes table
      InterfaceRow interRow = new InterfaceRow(interModel);
      interfaces.add(interRow);
      String interfaceName = interModel.getName();

      // create policy rows
      ServicePolicyMonitorModel policyModelIn = monitorModel.getServicePolicy(deviceSerial, interModel.getName(), InterfaceDirection.INPUT);
      InterfaceDirectionRow dirRowIn = new InterfaceDirectionRow(deviceSerial, interfaceName, InterfaceDirection.INPUT, policyModelIn, configManager);

      // create Bandwidth model
      Float inBandwidth = null;
      Float outBandwidth = null;
      // The pair holds input bandwidth first and output second; when no cached pair exists both
      // directions keep a null bandwidth.
      Pair<Float, Float> bandwidth = ((CSPBandwidthService) bandwidthService).getCachedBandwidth(deviceSerial, interfaceName);
      if (bandwidth != null) {
        inBandwidth = bandwidth.getFirst();
        outBandwidth = bandwidth.getSecond();
      }

      // set BW on input row
      dirRowIn.setBandwidth(inBandwidth);

      // The direction row casts getParent() to InterfaceRow in getBandwidth and getDropIcon, so it
      // only works once added under this row.
      interRow.addChild(dirRowIn);

      ServicePolicyMonitorModel policyModelOut = monitorModel.getServicePolicy(deviceSerial, interModel.getName(), InterfaceDirection.OUTPUT);
      InterfaceDirectionRow dirRowOut = new InterfaceDirectionRow(deviceSerial, interfaceName, InterfaceDirection.OUTPUT, policyModelOut, configManager);
      dirRowOut.setBandwidth(outBandwidth);
      interRow.addChild(dirRowOut);

      // Expanded so both direction rows appear beneath the interface without user action.
      interRow.setExpanded(true);
    }
    // Uses InterfaceRow.compareTo; addInterface relies on this ascending order to find where a new
    // row goes.
    Collections.sort(interfaces);
    return interfaces;
  }

  /**
   * Show interface in the left panes table, keeping the rows sorted by interface name.
   * If interface already exists nothing is changed.
   * Consider to use {@link #updatePolicyModel(String, ServicePolicyMonitorModel, InterfaceDirection)} method when
   * only policy model should be changed.
   *
   * @param deviceSerial  deviceSerial
   * @param interModel    monitor model for interface
   * @param policyModelIn monitor model for Input policy
   * @param policyModelOut monitor model for Output policy
   */
  public void addInterface(DeviceSerial deviceSerial, InterfaceMonitorModel interModel, ServicePolicyMonitorModel policyModelIn, ServicePolicyMonitorModel policyModelOut) {
    // The whole subtree is built before the duplicate check below, so a duplicate name builds rows
    // that are then discarded.
    String interfaceName = interModel.getName();
    InterfaceRow interRow = new InterfaceRow(interModel);

    // create Bandwidth model
    Float inBandwidth = null;
    Float outBandwidth = null;
    Pair<Float, Float> bandwidth = ((CSPBandwidthService) bandwidthService).getCachedBandwidth(deviceSerial, interfaceName);
    if (bandwidth != null) {
      inBandwidth = bandwidth.getFirst();
      outBandwidth = bandwidth.getSecond();
    }

    // add policy rows
    InterfaceDirectionRow dirRowIn = new InterfaceDirectionRow(deviceSerial, interfaceName, InterfaceDirection.INPUT, policyModelIn, configManager);
    // set bw model for input policy
    dirRowIn.setBandwidth(inBandwidth);

    // add policy rows
    InterfaceDirectionRow dirRowOut = new InterfaceDirectionRow(deviceSerial, interfaceName, InterfaceDirection.OUTPUT, policyModelOut, configManager);
    // set bw model for output policy
    dirRowOut.setBandwidth(outBandwidth);

    // Input is added before output; updateBandwidthValues depends on that, reading child 0 as
    // input and child 1 as output.
    interRow.addChild(dirRowIn);
    interRow.addChild(dirRowOut);

    interRow.setExpanded(true);

    // looking for row to insert to
    InterfaceRow insertBefore = null;
    // Walks the sorted rows and stops at the first name collating after the new one. Example: with
    // rows eth0 and eth2, adding eth1 compares positive against eth0, then negative against eth2,
    // so it is inserted before eth2; a zero result leaves the table unchanged.
    for (Object object : getOriginalRows()) {
      if (!(object instanceof InterfaceRow)) {
        continue;
      }
      InterfaceRow row = (InterfaceRow) object;
      int i = PRIMARY_COLLATOR.compare(interfaceName, row.getInterfaceName());
      if (i == 0) {
        //row already exists
        LOGGER.info("Interface already added: " + interModel.getName());
        return;
      }
      if (i < 0) {
        //row should be before
        insertBefore = row;
        break;
      }
    }
    // When no later name exists the new row collates after every existing row and is appended at
    // the end.
    if (insertBefore != null) {
      addRow(getRowIndex(insertBefore), interRow, true);
    } else {
      addRow(interRow);
    }
  }

  /**
   * Remove interface from the left panes table.
   *
   * @param interfaceName interfaceName
   */
  public void removeInterface(String interfaceName) {
    // Removes only the first row whose name is exactly equal and then stops; an unknown name
    // changes nothing.
    for (Object object : getOriginalRows()) {
      if (!(object instanceof InterfaceRow)) {
        continue;
      }
      InterfaceRow row = (InterfaceRow) object;
      if (row.getInterfaceName().equals(interfaceName)) {
        removeRow(row);
        break;
      }
    }
  }

  /**
   * Update bandwidth value in the left panes table.
   *
   * @param interfaceName interfaceName
   * @param bandwidth     bandwidth
   */
  public void updateBandwidthValues(String interfaceName, Pair<Float, Float> bandwidth) {
    // The pair must not be null, since its first and second values are read directly; the first
    // value goes to the input child and the second to the output child.
    for (Object object : getOriginalRows()) {
      if (!(object instanceof InterfaceRow)) {
        continue;
      }
      InterfaceRow row = (InterfaceRow) object;
      if (row.getInterfaceName().equals(interfaceName)) {
        // set new bw model
        ((InterfaceDirectionRow) row.getChildren().get(0)).setBandwidth(bandwidth.getFirst());
        ((InterfaceDirectionRow) row.getChildren().get(1)).setBandwidth(bandwidth.getSecond());
      }
    }
  }

  /**
   * Update interface status in the left panes table.
   *
   * @param interfce new interface data model
   */
  public void updateInterface(InterfaceMonitorModel interfce) {
    // Passes the model to each row with an equal name; the row repeats the check on device serial
    // and name before copying any values.
    for (Object object : getOriginalRows()) {
      if (!(object instanceof InterfaceRow)) {
        continue;
      }
      InterfaceRow row = (InterfaceRow) object;
      if (row.getInterfaceName().equals(interfce.getName())) {
        row.updateInterface(interfce);
      }
    }
  }

  /**
   * Update policy model for given interface and policy direction. Should be called to update Input and Output Service
   * Policy models for each interface.
   *
   * @param interfaceName name of interface
   * @param policy        policy model
   * @param direction     {@link InterfaceDirection} of policy
   */
  public void updatePolicyModel(String interfaceName, ServicePolicyMonitorModel policy, InterfaceDirection direction) {
    // Replaces the policy model on the child with the given direction only; if no child matches,
    // nothing changes.
    for (Object object : getOriginalRows()) {
      if (!(object instanceof InterfaceRow)) {
        continue;
      }
      InterfaceRow row = (InterfaceRow) object;
      if (row.getInterfaceName().equals(interfaceName)) {
        for (Object obj : row.getChildren()) {
          InterfaceDirectionRow child = (InterfaceDirectionRow) obj;
          if (child.getDirection() == direction) {
            child.setPolicyModel(policy);
            break;
          }
        }
      }
    }
  }

  @Override
  public int getColumnCount() {
    return COLUMN_NAMES.length;
  }

  @Override
  public String getColumnName(int columnIndex) {
    // columnIndex must be 0 to 3, or the array access throws ArrayIndexOutOfBoundsException.
    return COLUMN_NAMES[columnIndex];
  }


  //row view for left panes part
  public static class InterfaceRow extends AbstractExpandableRow implements Comparable {

    /**
     * Together with interfaceName, identifies which monitor models updateInterface accepts; both
     * are fixed at construction.
     */
    private DeviceSerial serial;

    private String interfaceName;

    private String description;

    private QosNodeStatus status;

    private Ipv4Address ip;

    /**
     * Holds the two direction rows; hasChildren is true only when this list is non-null and
     * non-empty.
     */
    private List children;

    /**
     * Serial and name are set before updateInterface so the identity check inside it passes for
     * this first model.
     */
    public InterfaceRow(InterfaceMonitorModel interModel) {
      this.serial = interModel.getDeviceSerial();
      this.interfaceName = interModel.getName();
      updateInterface(interModel);
    }

    public void updateInterface(InterfaceMonitorModel interModel) {
      // A model for another device or interface is ignored silently, leaving description, status
      // and IP unchanged.
      if (serial.equals(interModel.getDeviceSerial()) && interfaceName.equals(interModel.getName())) {
        description = interModel.getDescription();
        status = interModel.getTrueStatus();
        ip = interModel.getIpAddress();
      }
    }

    @Override
    public Object getValueAt(int columnIndex) {
      switch (columnIndex) {
        // Returns the row object itself rather than text, so column 0 carries the name, status and
        // icon together.
        case 0:
          // Name
          return this;
        default:
          // Empty
          return "";
      }
    }

    public String getDescription() {
      return description;
    }

    public String getInterfaceName() {
      return interfaceName;
    }

    public Ipv4Address getIpAddress() {
      return ip;
    }

    public QosNodeStatus getStatus() {
      return status;
    }

    /**
     * Sets this row as the parent of every element, which the direction rows need for their
     * getParent() casts.
     */
    @Override
    public void setChildren(List children) {
      this.children = children;
      if (children != null) {
        for (int i = 0; i < children.size(); i++) {
          Row row = (Row) children.get(i);
          row.setParent(this);
        }
      }
    }

    @Override
    public boolean hasChildren() {
      return children != null && children.size() > 0;
    }

    @Override
    public List getChildren() {
      return children;
    }

    /**
     * Objects that are not InterfaceRow compare as equal (0).
     */
    @Override
    public int compareTo(Object o) {
      if (o instanceof InterfaceRow) {
        InterfaceRow interfaceRow = (InterfaceRow) o;
        return PRIMARY_COLLATOR.compare(getInterfaceName(), interfaceRow.getInterfaceName());
      }
      return 0;
    }

    /**
     * Picks the interface icon from the stored status; any status not listed falls back to the
     * normal icon.
     */
    public Icon getIcon() {
      // TODO: check this status
      switch (status) {
        case NORMAL:
          return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
        case DOWN:
          return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_down.png");
        case CONGESTED:
          return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_congested.png");
        case INACTIVE:
          return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_inactive.png");
        case LOADING:
          return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
      }

      return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
    }

  }

  //row view for right panes part
  public class InterfaceDirectionRow extends AbstractExpandableRow {

    private DeviceSerial deviceSerial;

    private String interfaceName;

    private InterfaceDirection direction;

    private ServicePolicyMonitorModel servicePolicy;

    /**
     * Stays null until setBandwidth gives a value; null also means no cached bandwidth was found.
     */
    private Float bandwidth = null;

    private SdfConfigManager configManager;


    public InterfaceDirectionRow(DeviceSerial deviceSerial, String interfaceName, InterfaceDirection direction, ServicePolicyMonitorModel servicePolicy, SdfConfigManager configManager) {
      this.deviceSerial = deviceSerial;
      this.interfaceName = interfaceName;
      this.direction = direction;
      this.servicePolicy = servicePolicy;
      this.configManager = configManager;
    }

    public String getInterfaceName() {
      return interfaceName;
    }

    public InterfaceDirection getDirection() {
      return direction;
    }

    public ServicePolicyMonitorModel getServicePolicy() {
      return servicePolicy;
    }

    /**
     * Returns blank for a missing policy or the NO_POLICY name, and the MULTIPLE_POLICIES label
     * when the model reports several policies.
     */
    public String getPolicyName() {
      if (servicePolicy == null) {
        return "";
      }
      if (QosStrings.NO_POLICY.equals(servicePolicy.getName())) {
        return "";
      } else {
        return servicePolicy.hasMultiplePolicies() ? QosStrings.MULTIPLE_POLICIES : servicePolicy.getName();
      }
    }


    /**
     * The parent must be set; an INACTIVE interface shows no bandwidth even when a value is
     * stored.
     */
    public Float getBandwidth() {
      InterfaceRow interRow = (InterfaceRow) getParent();
      if (QosNodeStatus.INACTIVE == interRow.getStatus()) {
        return null;
      }
      return bandwidth;
    }

    public void setBandwidth(Float bandWidth) {
      this.bandwidth = bandWidth;
    }

    public void setPolicyModel(ServicePolicyMonitorModel servicePolicy) {
      this.servicePolicy = servicePolicy;
    }

    /**
     * Requires a non-null policy model; getDropIcon checks for null before calling this.
     */
    public boolean hasClassDrop() {
      return servicePolicy.hasDrops();
    }

    /**
     * Checks run in a fixed priority: no policy or a DOWN interface gives gray, INACTIVE gives
     * blue, missing settings gives gray, disabled QoS polling gives blue, LOADING gives the
     * hourglass, otherwise green without drops and orange with drops. Example: an INACTIVE
     * interface gets blue before settings are ever read.
     */
    public ImageIcon getDropIcon() {
      InterfaceRow interRow = (InterfaceRow) getParent();
      if (servicePolicy == null) {
        return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
      }
      if (QosNodeStatus.DOWN == interRow.getStatus()) {
        return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
      }
      if (QosNodeStatus.INACTIVE == interRow.getStatus()) {
        return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
      }
      DeviceSettings settings = configManager.getDeviceSettings(deviceSerial);
      if (settings == null) {
        return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
      }
      if (!settings.isEnableQosPoll()) {
        return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
      }
      if (QosNodeStatus.LOADING == interRow.getStatus()) {
        return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
      }
      return !hasClassDrop() ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
    }

    /**
     * Chooses by policy status (a null policy counts as NORMAL), then by direction, then by
     * whether a policy name is shown. Example: an output row with CONGESTED status and a named
     * policy gets policy_out_cong; LOADING gets the hourglass whatever the direction.
     */
    public Icon getIcon() {
      // TODO CHECK INPUT AND OUTPUT
      boolean hasPolicy = servicePolicy != null && !getPolicyName().isEmpty() && !getPolicyName().equals(QosStrings.NO_POLICY);
      boolean isInput = direction == InterfaceDirection.INPUT;
      QosNodeStatus policyStatus = servicePolicy != null ? servicePolicy.getTrueStatus() : QosNodeStatus.NORMAL;
      switch (policyStatus) {
        case NORMAL:
          if (isInput) {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_norm.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png");
          } else {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_norm.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_norm.png");
          }
        case DOWN:
          if (isInput) {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_down.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_down.png");
          } else {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_down.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_down.png");
          }
        case CONGESTED:
          if (isInput) {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_cong.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_cong.png");
          } else {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_cong.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_cong.png");
          }
        case INACTIVE:
          if (isInput) {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_inactive.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_inactive.png");
          } else {
            return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_inactive.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_inactive.png");
          }
        case LOADING:
          return SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
      }
      // Reached for a status the switch does not list, which gets the same icons as NORMAL.
      if (isInput) {
        return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_norm.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png");
      } else {
        return hasPolicy ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_norm.png") : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_norm.png");
      }
    }

    /**
     * Column order follows COLUMN_NAMES; column 2 may yield null when there is no bandwidth or the
     * interface is inactive.
     */
    @Override
    public Object getValueAt(int columnIndex) {
      switch (columnIndex) {
        case 0:
          // Name (empty column)
          return this;
        case 1:
          return getPolicyName();
        case 2:
          // Bandwidth
          return getBandwidth();
        case 3:
          // Class Drop
          return getDropIcon();
        default:
          // Empty
          return "";
      }
    }

    @Override
    public void setChildren(List children) {
      //NOP
    }

    @Override
    public List getChildren() {
      return null;
    }

  }

}

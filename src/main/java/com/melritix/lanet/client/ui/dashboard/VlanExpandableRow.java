/*
 * Table row for one VLAN on a dashboard that maps its serial, IP address, description, QoS status
 * and drop flag to column values and status icons. A row is built from explicit values or from an
 * interface configuration plus a VLAN monitor model. The matching updateVlan overload later
 * refreshes the mutable fields. The icon methods read the current status and drop flag, so they
 * reflect the latest update.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.commons.domain.device.layer2.model.Vlan;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class VlanExpandableRow extends BaseExpandableRow {
   
   
   /**
    * Final, and used by the model-based update to ignore monitor models that belong to other
    * devices.
    */
   private final DeviceSerial deviceSerial;
   private IpAddress ipAddress;
   private String description;
   private QosNodeStatus status;
   private boolean hasDrops;
   
   /**
    * Description and status must be non-null; the IP address may be null, in which case getAddress
    * returns null.
    */
   public VlanExpandableRow(DeviceSerial deviceSerial, String name, String description, IpAddress ipAddress, QosNodeStatus status, boolean hasDrops) {
      super(name);
      
      ValidationUtils.checkNull(deviceSerial);
      ValidationUtils.checkNull(description);
      ValidationUtils.checkNull(status);

      this.deviceSerial = deviceSerial;
      this.description = description;
      this.ipAddress = ipAddress;
      this.status = status;
      this.hasDrops = hasDrops;
      
   }
   
   public VlanExpandableRow(InterfaceConfiguration ifConfig, VlanMonitorModel vmm) {
      super(vmm.getStandardVlanName());
      
      ValidationUtils.checkNull(ifConfig);
      ValidationUtils.checkNull(vmm);
      
      this.deviceSerial = vmm.getDeviceSerial();
      // The serial was just taken from this same model, so the serial check in updateVlan passes
      // and the fields get filled.
      updateVlan(ifConfig, vmm);
   }
   
   @Override
   public Object getValueAt(int columnIndex) {
      // Column 0 returns the row itself, 1 the formatted IPv4 address, 10 tags, 11 description and
      // 15 the drop indicator. Columns 4, 5, 6, 13, 14 and 16 are null, and any other index yields
      // an empty string.
      switch (columnIndex) {
         case 0:
            return this;
         case 1:
            Ipv4Address address = getAddress();
            return address != null ? address.format() : null;
         case 4:
         case 5:
            // no value for these columns on a VLAN row
            return null;
         case 6:
            return null;
         case 10:
            return getStringRepresentation(getStringTags());
         case 11:
            return getDescription();
         case 13:
            return null;
         case 14:
            return null;
         case 15:
            return getInterDropIcon();
         case 16:
            return null;
         default:
            return "";
      }
   }
   
   public DeviceSerial getDeviceSerial() {
      return deviceSerial;
   }

   @Override
   public Ipv4Address getAddress() {
      // Only IPv4 addresses are exposed; an address of another version, or a null address, yields
      // null, which column 1 and toString pass through.
      return ipAddress != null && ipAddress.getVersion() == IpAddress.IpAddressVersion.IPV4
            ? (Ipv4Address) ipAddress : null;
   }
   
   @Override
   public String getDescription() {
      return description;
   }
   
   public QosNodeStatus getStatus() {
      return status;
   }

   public boolean hasDrops() {
      return hasDrops;
   }

   @Override
   public Icon getIcon() {
      ImageIcon baseIcon;
      // Each listed status maps to its VLAN image and LOADING maps to an hourglass; any other
      // value falls back to the green image.
      switch (status) {
         case NORMAL:
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/vlan_green.png");
            break;
         case DOWN:
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/vlan_grey.png");
            break;
         case CONGESTED:
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/vlan_orange.png");
            break;
         case CRITICAL:
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/vlan_red.png");
            break;
         case INACTIVE:
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/vlan_blue.png");
            break;
         case LOADING:
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
            break;
         default:
            baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/vlan_green.png");
            break;
      }
      return baseIcon;
   }

   public Icon getInterDropIcon() {
      ImageIcon baseIcon;
      // DOWN, INACTIVE and LOADING take precedence over drops. Only for other statuses does
      // hasDrops pick orange over green: CONGESTED with drops shows orange, and NORMAL without
      // drops shows green.
      if (QosNodeStatus.DOWN == status) {
         baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
      } else if (QosNodeStatus.INACTIVE == status) {
         baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_blue.png");
      } else if (QosNodeStatus.LOADING == status) {
         baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png");
      } else {
         baseIcon = !hasDrops
               ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
               : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
      }
      return baseIcon;
   }
   
   /**
    * Replaces all four mutable fields at once; the IP address may be null, but description and
    * status may not.
    */
   public void updateVlan(String description, IpAddress ipAddress, QosNodeStatus status, boolean hasDrops) {
      ValidationUtils.checkNull(description);
      ValidationUtils.checkNull(status);
      
      this.description = description;
      this.ipAddress = ipAddress;
      this.status = status;
      this.hasDrops = hasDrops;
   }
   
   public void updateVlan(InterfaceConfiguration ifConfig, VlanMonitorModel vmm) {
      ValidationUtils.checkNull(ifConfig);
      ValidationUtils.checkNull(vmm);
      // A model for another device is ignored without error, leaving every field unchanged.
      if (deviceSerial.equals(vmm.getDeviceSerial())) {
         int vlanIndex = vmm.getVlanIndex();
         // The result of getVlan is dereferenced without a check, so the model's index must
         // resolve to a VLAN in ifConfig.
         Vlan vlan = ifConfig.getVlan(vlanIndex);
         
         // use the VLAN's name as description only if it is not the standard one
         description = (vmm.getStandardVlanName().equals(vlan.getName()) ? "" : vlan.getName());
         ipAddress = vmm.getIpAddress();
         status = vmm.getTrueStatus();
         // Drops in either direction set the flag.
         hasDrops = vmm.hasIfDropsIn() || vmm.hasIfDropsOut();
      }
   }

   
   
   @Override
   public String toString() {
      return getClass().getSimpleName() +
            "[deviceSerial=" + deviceSerial +
            ", ipAddress=" + getAddress() +
            ", description=" + getDescription() +
            ", status=" + status +
            ", hasDrops=" + hasDrops +
            "]";
   }

   
   
}

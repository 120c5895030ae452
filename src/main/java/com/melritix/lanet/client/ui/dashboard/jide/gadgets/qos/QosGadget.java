/*
 * Acts as the dashboard entry for each kind of QoS gadget: newInstance builds one for a given
 * QosGadgetType and uses that type's display name as its title. When the dashboard asks for a
 * component, createGadgetComponent switches on the stored type, builds the matching QoS view and
 * passes it through configureGadget before returning it. Each view gets this gadget plus only the
 * services, controllers wrapper or parent dashboard it needs.
 */
package com.melritix.lanet.client.ui.dashboard.jide.gadgets.qos;

import com.jidesoft.dashboard.GadgetComponent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.dashboard.jide.MainDashboard;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.GadgetConstants;
import com.melritix.lanet.client.ui.dashboard.jide.gadgets.LiveActionGadget;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

public class QosGadget extends LiveActionGadget {

  private final ClientServices services;
  private final ObjectWrapper<Controllers> controllers;
  private final QosGadgetType gadgetType;
  private final MainDashboard parent;

  public static QosGadget newInstance(
      ClientServices services,
      QosGadgetType gadgetType,
      ObjectWrapper<Controllers> controllers,
      MainDashboard parent) {
    return new QosGadget(services, gadgetType, controllers, parent);
  }

  private QosGadget(
      ClientServices services,
      QosGadgetType gadgetType,
      ObjectWrapper<Controllers> controllers,
      MainDashboard parent) {
    // The gadget title comes from the type's display name, so NBAR_DEVICE and NBAR_USAGE gadgets
    // both show the title NBAR.
    super(gadgetType.getDisplayName(), null, GadgetConstants.WIDGET_ICON);
    this.services = services;
    this.controllers = controllers;
    this.gadgetType = gadgetType;
    this.parent = parent;
  }

  @Override
  public GadgetComponent createGadgetComponent() {
    // Only the two device variants receive the controllers wrapper. Both build a QosDeviceGadget
    // and differ only in its NBAR or CLASS subtype.
    switch (gadgetType) {
      case NBAR_DEVICE:
        return configureGadget(
            new QosDeviceGadget(
                this, services, controllers, QosDeviceGadget.QosDeviceGadgetType.NBAR, parent));
      case CLASS_DEVICE:
        return configureGadget(
            new QosDeviceGadget(
                this, services, controllers, QosDeviceGadget.QosDeviceGadgetType.CLASS, parent));
      case INTERFACE_BW_CHART:
        // The interface chart variant is the only other view that also takes the parent dashboard.
        return configureGadget(new QosInterfaceGadget(this, services, parent));
      case SITE_BANDWIDTH:
        return configureGadget(new QosSiteGadget(this, services));
      case INTERFACE_BW:
        return configureGadget(new QosInterfaceBandwidthGadget(this, services));
      case CPU_USAGE:
        return configureGadget(new QosCpuUsageGadget(this, services));
      case MEMORY_INFO:
        return configureGadget(new QosMemoryGadget(this, services));
      case INTERFACE_DROPS:
        return configureGadget(new QosInterfaceDropsGadget(this, services));
      case NBAR_USAGE:
        return configureGadget(new QosNbarGadget(this, services));
      default:
        throw new IllegalArgumentException("QoS gadget type not implemented yet.");
    }
  }

  @Override
  public void disposeGadgetComponent(GadgetComponent component) {
  }
}

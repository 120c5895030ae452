/*
 * Fills the right-click menu of the next-hop topology according to the type of graph element under
 * the mouse. Devices and interfaces get a Routing submenu with polling, route refresh,
 * policy-based routing, route map and report items, and monitor-only devices get none of these.
 * Addresses, subnets and generic network objects get items that copy an address string into the
 * panel's next-hop source or destination field. Anything else gets a Routing menu holding only a
 * general report. Each item is an anonymous action that captures the clicked element, so the work
 * runs later when the user picks it, not while the menu is being built.
 */
package com.melritix.lanet.client.ui.topology.system;

import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.NextHopLink;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.menus.RoutingMenuUtils;
import com.melritix.lanet.client.ui.routing.forwardingtable.PrefixTextFieldDialog;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class NextHopSystemTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>>
{
   private final RoutingSystemTopologyPanel topologyPanel;
   private final ClientServices clientServices;
   private final ClientActions clientActions;
   private final HierarchyMonitorModel monitorModel;
   private final SdfConfigManager configManager;

   /**
    * Both arguments are required; the client actions, monitor model and config manager are read
    * from clientServices once here and reused by every menu built afterwards.
    */
   public NextHopSystemTopologyPopupHandler(ClientServices clientServices, RoutingSystemTopologyPanel topologyPanel)
   {
      if (clientServices == null)
      {
         throw new IllegalArgumentException("clientServices is null");
      }

      if (topologyPanel == null)
      {
         throw new IllegalArgumentException("topologyPanel is null");
      }

      this.clientServices = clientServices;
      this.topologyPanel = topologyPanel;
      this.clientActions = clientServices.getClientActions();
      this.monitorModel = clientServices.getHierarchyMonitorModel();
      this.configManager = clientServices.getSdfConfigManager();
   }

   @Override
   public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup)
   {
      // The checks run in a fixed order, and the first matching type wins; a null element matches
      // no instanceof test and falls through to the default menu.
      Object element = context.getGraphElementObject();

      if (element instanceof DeviceSerial)
      {
         populateMenu((DeviceSerial) element, popup);
      }
      else if (element instanceof InterfaceId)
      {
         populateMenu((InterfaceId) element, popup);
      }
      else if (element instanceof Ipv4Address)
      {
         populateMenu((Ipv4Address) element, popup);
      }
      else if (element instanceof Ipv4Subnet)
      {
         populateMenu((Ipv4Subnet) element, popup);
      }
      else if (element instanceof GenericNetworkObjectId)
      {
         populateMenu((GenericNetworkObjectId) element, popup);
      }
      else if (element instanceof NextHopLink)
      {
         populateMenu((NextHopLink) element, popup);
      }
      else
      {
         populateMenu(popup);
      }
   }

   private void populateMenu(final DeviceSerial deviceSerial, JPopupMenu popup)
   {
      // Monitor-only devices get no routing menu at all, so nothing, not even a separator, is
      // added for them.
      if (clientServices.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial))
      {
         return;
      }

      // The separator is added only when earlier handlers have already filled the popup, so the
      // menu never starts with a divider.
      if (popup.getComponentCount() > 0)
      {
         popup.addSeparator();
      }

      JMenu menu = new JMenu(MenuStrings.Routing.ROUTING);

      menu.add(RoutingMenuUtils.createEnableRoutingPollingMenuItem(clientServices, deviceSerial));

      JMenu refreshRoutesMenu = new JMenu(MenuStrings.Routing.REFRESH_ROUTES);
      menu.add(refreshRoutesMenu);

      refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_ALL_ROUTES)
      {
         public void actionPerformed(ActionEvent e)
         {
            clientActions.handleRefreshDeviceForwardingTable(deviceSerial);
         }
      });

      refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_SPECIFIED_ROUTES)
      {
         public void actionPerformed(ActionEvent e)
         {
            // The specified-routes refresh asks for a prefix first; only when the dialog is not
            // cancelled is its value sent as the prefix filter for the abbreviated
            // forwarding-table refresh.
            PrefixTextFieldDialog dialog = PrefixTextFieldDialog.makeDialog(UiUtils.getParentWindow(topologyPanel),
                  "Refresh Network", true, clientServices.getClientPreferences());
            JideSwingUtilities.centerWindow(dialog);
            dialog.setVisible(true);

            if (!dialog.isCancelled())
            {
               clientActions.handleRefreshDeviceAbbreviatedForwardingTable(deviceSerial, dialog.getValue());
            }
         }
      });

      menu.addSeparator();

      menu.add(new AbstractAction(MenuStrings.Routing.MANAGE_POLICY_BASED_ROUTING)
      {
         public void actionPerformed(ActionEvent e)
         {
            clientActions.handleEditPBRSettings(deviceSerial);
         }
      });

      menu.addSeparator();

      menu.add(new AbstractAction("Apply Route Map to Interface")
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            // At device level the route map actions receive no interface name, unlike the
            // interface menu, which passes one.
            clientServices.getRoutingClientActions().handleApplyRouteMap(UiUtils.getParentWindow(topologyPanel),
                  deviceSerial);
         }
      });

      menu.add(new AbstractAction("Remove Route Map from Interface")
      {
         @Override
         public void actionPerformed(ActionEvent e)
         {
            clientServices.getRoutingClientActions().handleUnapplyRouteMap(UiUtils.getParentWindow(topologyPanel),
                  deviceSerial);
         }
      });

      menu.addSeparator();

      JMenuItem reportsMenuItem = new JMenuItem("Reports");
      reportsMenuItem.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent event)
         {
            RoutingMenuUtils.invokeRoutingReport(clientServices, deviceSerial);
         }
      });
      menu.add(reportsMenuItem);

      popup.add(menu);
   }

   private void populateMenu(final InterfaceId ii, JPopupMenu popup)
   {
      final DeviceSerial deviceSerial = ii.getDeviceSerial();
      // Any capitalisation of "local" becomes lower-case "local", and every other name is kept as
      // given; for example "LOCAL" becomes "local" while "Gi0/1" is unchanged.
      final String interfaceName = (ii.getInterfaceName().equalsIgnoreCase("local") ? "local" : ii.getInterfaceName());

      if (clientServices.getSdfConfigManager().isMonitorOnlyDevice(deviceSerial))
      {
         return;
      }

      if (popup.getComponentCount() > 0)
      {
         popup.addSeparator();
      }

      JMenu menu = new JMenu(MenuStrings.Routing.ROUTING);

      menu.add(RoutingMenuUtils.createEnableRoutingPollingMenuItem(clientServices, deviceSerial));

      JMenu refreshRoutesMenu = new JMenu(MenuStrings.Routing.REFRESH_ROUTES);
      menu.add(refreshRoutesMenu);

      refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_ALL_ROUTES)
      {
         public void actionPerformed(ActionEvent e)
         {
            clientActions.handleRefreshDeviceForwardingTable(deviceSerial);
         }
      });

      refreshRoutesMenu.add(new AbstractAction(MenuStrings.Routing.REFRESH_SPECIFIED_ROUTES)
      {
         public void actionPerformed(ActionEvent e)
         {
            PrefixTextFieldDialog dialog = PrefixTextFieldDialog.makeDialog(UiUtils.getParentWindow(topologyPanel),
                  "Refresh Network", true, clientServices.getClientPreferences());
            JideSwingUtilities.centerWindow(dialog);
            dialog.setVisible(true);

            if (!dialog.isCancelled())
            {
               clientActions.handleRefreshDeviceAbbreviatedForwardingTable(deviceSerial, dialog.getValue());
            }
         }
      });

      menu.addSeparator();

      menu.add(new AbstractAction(MenuStrings.Routing.MANAGE_POLICY_BASED_ROUTING)
      {
         public void actionPerformed(ActionEvent e)
         {
            clientActions.handleEditPBRSettings(deviceSerial);
         }
      });

      // An interface named "Other", in any case, gets no route map or report items; the policy
      // routing and address items are still added.
      if (!interfaceName.equalsIgnoreCase("Other"))
      {
         menu.addSeparator();

         menu.add(new AbstractAction("Apply Route Map to Interface")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               clientServices.getRoutingClientActions().handleApplyRouteMap(UiUtils.getParentWindow(topologyPanel),
                     deviceSerial, interfaceName);
            }
         });

         AbstractAction removeRouteMap = new AbstractAction("Remove Route Map from Interface")
         {
            @Override
            public void actionPerformed(ActionEvent e)
            {
               clientServices.getRoutingClientActions().handleUnapplyRouteMap(UiUtils.getParentWindow(topologyPanel),
                     deviceSerial, interfaceName);
            }
         };

         // The remove item is enabled only when a config model is already cached for the device,
         // it contains this interface, and it reports a route map applied there; with no cached
         // model, the item stays disabled.
         ConfigModel configModel = this.clientServices.getConfigModelCache().getCachedValue(deviceSerial);
         boolean isRouteMapApplied = false;
         if (configModel != null)
         {
            if (configModel.hasInterface(interfaceName))
            {
               isRouteMapApplied = configModel.hasRouteMapApplied(interfaceName);
            }
         }

         removeRouteMap.setEnabled(isRouteMapApplied);
         menu.add(removeRouteMap);

         menu.addSeparator();

         JMenuItem reportsMenuItem = new JMenuItem("Reports");
         reportsMenuItem.addActionListener(new ActionListener()
         {
            @Override
            public void actionPerformed(ActionEvent event)
            {
               RoutingMenuUtils.invokeRoutingReport(clientServices, deviceSerial);
            }
         });
         menu.add(reportsMenuItem);
      }

      menu.addSeparator();

      menu.add(new AbstractAction("Use as Source Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            // The interface is looked up when the item is clicked, not when the menu is built,
            // using the raw interface name rather than the normalised one; if the lookup returns
            // null, the click does nothing.
            InterfaceMonitorModel imm = monitorModel.getInterface(ii.getDeviceSerial(), ii.getInterfaceName());

            if (imm != null)
            {
               topologyPanel.setNextHopSourceAddress(imm.getIpAddressString());
            }
         }
      });

      menu.add(new AbstractAction("Use as Destination Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            InterfaceMonitorModel imm = monitorModel.getInterface(ii.getDeviceSerial(), ii.getInterfaceName());

            if (imm != null)
            {
               topologyPanel.setNextHopDestinationAddress(imm.getIpAddressString());
            }
         }
      });

      popup.add(menu);
   }

   /**
    * Subnet items use the subnet's network address, formatted as text, for both the source and the
    * destination choice.
    */
   private void populateMenu(final Ipv4Subnet subnet, JPopupMenu popup)
   {
      if (popup.getComponentCount() > 0)
      {
         popup.addSeparator();
      }

      popup.add(new AbstractAction("Use as Source Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            topologyPanel.setNextHopSourceAddress(subnet.getNetworkAddress().format());
         }
      });

      popup.add(new AbstractAction("Use as Destination Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            topologyPanel.setNextHopDestinationAddress(subnet.getNetworkAddress().format());
         }
      });
   }

   /**
    * A single IPv4 address goes straight into the source or destination field through its own
    * format.
    */
   private void populateMenu(final Ipv4Address address, JPopupMenu popup)
   {
      if (popup.getComponentCount() > 0)
      {
         popup.addSeparator();
      }

      popup.add(new AbstractAction("Use as Source Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            topologyPanel.setNextHopSourceAddress(address.format());
         }
      });

      popup.add(new AbstractAction("Use as Destination Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            topologyPanel.setNextHopDestinationAddress(address.format());
         }
      });
   }

   /**
    * Objects unknown to the config manager, objects without an address and objects with an IPv6
    * address add nothing; only IPv4 addresses reach the menu.
    */
   private void populateMenu(GenericNetworkObjectId gnoId, JPopupMenu popup)
   {
      GenericNetworkObject gno = this.configManager.getGenericNetworkObject(gnoId);

      if (gno == null)
      {
         return;
      }

      IpAddress address = gno.getAddress();

      if ((address == null) || (address != null)
            && (address.getVersion() == IpAddress.IpAddressVersion.IPV6))
      {
         return;
      }

      // The address string is formatted once while the menu is built and captured by both actions,
      // so both write the same text.
      final String ipAddressString = address.format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);

      if (popup.getComponentCount() > 0)
      {
         popup.addSeparator();
      }

      popup.add(new AbstractAction("Use as Source Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            topologyPanel.setNextHopSourceAddress(ipAddressString);
         }
      });

      popup.add(new AbstractAction("Use as Destination Address")
      {
         public void actionPerformed(ActionEvent ae)
         {
            topologyPanel.setNextHopDestinationAddress(ipAddressString);
         }
      });
   }

   private void populateMenu(NextHopLink nextHopLink, JPopupMenu popup)
   {
   }

   /**
    * The fallback for empty space or unhandled elements: a Routing menu whose Reports item opens
    * the routing report with a null device serial, followed by a separator for any items added
    * later.
    */
   private void populateMenu(JPopupMenu popup)
   {
      JMenu routingMenu = new JMenu(MenuStrings.Routing.ROUTING);

      final JMenuItem menuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
      menuItem.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent event)
         {
            RoutingMenuUtils.invokeRoutingReport(clientServices, null);
         }
      });
      routingMenu.add(menuItem);
      popup.add(routingMenu);

      popup.addSeparator();
   }
}

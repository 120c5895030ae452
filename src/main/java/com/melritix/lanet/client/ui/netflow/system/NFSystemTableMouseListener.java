/*
 * Context-menu and double-click handling for a flow table: a right click builds a popup menu from
 * the row and column under the pointer, and a double click runs the flow path analysis item for
 * that row directly. Each menu item is built fresh on every click by a private helper, which maps
 * the view row to the model row, reads the SystemFlow there and wires an action that opens a
 * dialog, exports data or copies text. Items are added in a fixed order with separators between
 * them. Some appear only under conditions: path analysis when a descriptor exists, mediatrace when
 * enabled at construction, IP actions over the Src IP or Dst IP column, a copy item over the RTP
 * SSRC column, and export when the license supports historical flows.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.commons.concurrent.ThreadManager;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.FlowDescriptorFactory;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.customapp.DefineCustomApplicationDlg;
import com.melritix.lanet.client.ui.ipmapping.PopupIpActionOptions;
import com.melritix.lanet.client.ui.menus.MenuUtils;
import com.melritix.lanet.client.ui.menus.NFMenuUtils;
import com.melritix.lanet.client.ui.netflow.device.ExportToCSVAction;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.qos.QosQueryEngine;
import com.melritix.lanet.commons.core.qos.QosQueryEngineAsync;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.netflow.FlowDescriptor;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.remote.service.TimeService;

import java.awt.Component;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.table.TableColumn;

public class NFSystemTableMouseListener extends MouseAdapter {
  private NFSystemTable nfSystemTable;
  private NFSystemTableModel nfSystemTableModel;
  private ClientServices services;
  private NFSystemController nfSystemController;
  private NetflowSystemTopologyController topologyController;
  /**
   * Decides whether the popup offers Execute Mediatrace; it is fixed at construction and never
   * changes.
   */
  private boolean mediatraceEnabled;

  /**
   * Delegates with mediatraceEnabled set to false, so listeners built this way never add the
   * mediatrace item.
   */
  public NFSystemTableMouseListener(NFSystemTable nfSystemTable,
                                    NFSystemTableModel nfSystemTableModel,
                                    NFSystemController nfSystemController,
                                    NetflowSystemTopologyController topologyController,
                                    ClientServices services) {
    this(nfSystemTable, nfSystemTableModel, nfSystemController, topologyController, services, false);
  }

  public NFSystemTableMouseListener(NFSystemTable nfSystemTable,
                                    NFSystemTableModel nfSystemTableModel,
                                    NFSystemController nfSystemController,
                                    NetflowSystemTopologyController topologyController,
                                    ClientServices services,
                                    boolean mediatraceEnabled) {
    // Every collaborator except the flag goes through ValidationUtils.checkNull before being
    // stored, because the menu builders below dereference these fields without further checks.
    ValidationUtils.checkNull(nfSystemTable);
    ValidationUtils.checkNull(nfSystemTableModel);
    ValidationUtils.checkNull(nfSystemController);
    ValidationUtils.checkNull(topologyController);
    ValidationUtils.checkNull(services);

    this.nfSystemTable = nfSystemTable;
    this.nfSystemTableModel = nfSystemTableModel;
    this.services = services;
    this.nfSystemController = nfSystemController;
    this.topologyController = topologyController;
    this.mediatraceEnabled = mediatraceEnabled;
  }

  /**
   * Returns null unless the pointer is over the Src IP or Dst IP column; mouseClicked relies on
   * that null to skip the IP action items. Both indexes compared here are view indexes, since
   * columnAtPoint and the column model's getColumnIndex both work in view order, so the test still
   * holds after columns are dragged.
   */
  private IpAddress getIpAddress(Point p) {
    int row = nfSystemTable.rowAtPoint(p);
    int column = nfSystemTable.columnAtPoint(p);

    final int srcCol = nfSystemTable.getColumnModel().getColumnIndex("Src IP");
    final int dstCol = nfSystemTable.getColumnModel().getColumnIndex("Dst IP");

    if (column != srcCol && column != dstCol) {
      return null;
    }

    // JTable.getValueAt takes view indexes, so row and column are used unconverted; the cast
    // assumes both IP columns hold NFIpAddressBean values.
    NFIpAddressBean ipAddressBean = (NFIpAddressBean) nfSystemTable.getValueAt(row, column);
    return ipAddressBean.getIpAddress();
  }

  private JMenuItem createMediatrace(Point p) {
    int row = nfSystemTable.rowAtPoint(p);

    // The table may be sorted or filtered, so the view row is converted before the model lookup;
    // the related-flows lookup below needs the same conversion.
    SystemFlow systemFlow = nfSystemTableModel.getFlowAtRow(nfSystemTable.convertRowIndexToModel(row));

    JMenuItem item = new JMenuItem("Execute Mediatrace");

    List<SystemFlow> relatedSystemFlows = nfSystemTableModel.getRelatedSystemFlows(
      nfSystemTable.convertRowIndexToModel(row));
    List<DeviceSerial> devicesForFlow = nfSystemTableModel.getDevicesForFlow(systemFlow);
    // Attaches the devices the model associates with this flow to the flow object itself before it
    // is handed to MediatraceDialogAction.
    systemFlow.addDeviceSerial(devicesForFlow);
    final MediatraceDialogAction action = new MediatraceDialogAction(
      services, nfSystemController, topologyController, systemFlow, relatedSystemFlows,
      SwingUtilities.getWindowAncestor(nfSystemTable));

    item.addActionListener(action);

    return item;
  }

  private JMenuItem createCustomApplicationItem(Point p) {
    int row = nfSystemTable.rowAtPoint(p);

    // The flow is captured when the menu is built, so the lambda acts on the row that was
    // right-clicked even if the selection changes before the item is chosen.
    final SystemFlow systemFlow = nfSystemTableModel.getFlowAtRow(nfSystemTable.convertRowIndexToModel(row));

    final JMenuItem item = new JMenuItem("Define Custom Application Based on Flow...");
    item.addActionListener(e -> {
      IpAddressRange ipAddressRange = null;
      Port port = null;

      final IpAddress destinationIp = systemFlow.getDestinationIpAddressBean().getIpAddress();
      // A port is kept only when ProtocolApplication.isValidPort accepts it for the flow's
      // protocol; otherwise -1 marks it as absent for the branch chain below.
      final int destinationPort = ProtocolApplication.isValidPort(systemFlow.getProtocolIndex(), systemFlow.getDestPort())
        ? systemFlow.getDestPort()
        : -1;
      final IpAddress sourceIp = systemFlow.getSourceIpAddressBean().getIpAddress();
      final int sourcePort =
        ProtocolApplication.isValidPort(systemFlow.getProtocolIndex(), systemFlow.getSrcPort())
          ? systemFlow.getSrcPort()
          : -1;
      // Null for protocol numbers StandardIpProtocol does not know, which rules out every branch
      // that builds a Port.
      final StandardIpProtocol ipProtocol = StandardIpProtocol.getEnumOrNullForValue(systemFlow.getProtocolIndex());

      if (destinationIp != null && destinationIp.isIpv4Compatible() && destinationPort != -1 &&
        ipProtocol != null) {
        ipAddressRange = IpAddressRange.newIpAddressInstance(destinationIp);
        port = new Port(destinationPort, ipProtocol);
      } else if (sourceIp != null && sourceIp.isIpv4Compatible() && sourcePort != -1 &&
        ipProtocol != null) {
        ipAddressRange = IpAddressRange.newIpAddressInstance(sourceIp);
        port = new Port(sourcePort, ipProtocol);
      } else if (destinationIp != null && destinationIp.isIpv4Compatible()) {
        ipAddressRange = IpAddressRange.newIpAddressInstance(destinationIp);
      } else if (sourceIp != null && sourceIp.isIpv4Compatible()) {
        ipAddressRange = IpAddressRange.newIpAddressInstance(sourceIp);
      } else if (destinationPort != -1 && ipProtocol != null) {
        port = new Port(destinationPort, ipProtocol);
      } else if (sourcePort != -1 && ipProtocol != null) {
        port = new Port(sourcePort, ipProtocol);
      }

      // When no branch matched, both ipAddressRange and port are still null and are passed to the
      // dialog as they are.
      DefineCustomApplicationDlg.showDialog(services.getClientActions().getMainFrame(),
        services, ipAddressRange, port);
    });
    return item;
  }

  /**
   * Only IPv4 and IPv6 addresses get items; any other version adds nothing, not even the
   * separator.
   */
  private void createIpAddressMenuItems(IpAddress ipAddress, JPopupMenu popup) {
    boolean isIpv4Address = ipAddress.getVersion().equals(IpAddress.IpAddressVersion.IPV4);
    boolean isIpv6Address = ipAddress.getVersion().equals(IpAddress.IpAddressVersion.IPV6);
    if (isIpv4Address || isIpv6Address) {
      PopupIpActionOptions options = new PopupIpActionOptions(
        SwingUtilities.getWindowAncestor(nfSystemTable),
        popup, null, services);

      String addressString;
      if (isIpv6Address) {
        // The cast depends on every IPV6 version address being an Ipv6Address instance; zero runs
        // are compressed in the text handed to the IP actions.
        addressString = ((Ipv6Address) ipAddress).format(Ipv6Address.FormatStyle.COMPRESS_ZEROS);
      } else {
        addressString = ipAddress.format();
      }

      options.addItems(addressString);
      popup.addSeparator();
    }
  }

  /**
   * The export action is built over the whole table model, not just the clicked row; c is passed
   * on through setComponentToFocus.
   */
  private JMenuItem createGenerateCsvItem(Component c) {
    JMenuItem item = new JMenuItem("Export Flow Data");
    String title = "Export Flow Data";

    ExportToCSVAction action = new ExportToCSVAction(
      services.getClientPreferences(),
      nfSystemTableModel, title);
    action.setComponentToFocus(c);

    item.addActionListener(action);
    return item;
  }

  /**
   * Returns null when the factory gives no path-analysis descriptor for the flow, and both
   * branches of mouseClicked test for that before using the item.
   */
  private JMenuItem createShowFlowPathStatisticsItem(Point p) {
    Window parent = SwingUtilities.getWindowAncestor(nfSystemTable);

    int row = nfSystemTable.rowAtPoint(p);

    SystemFlow systemFlow = nfSystemTableModel.getFlowAtRow(nfSystemTable.convertRowIndexToModel(row));
    FlowDescriptor flowDescriptor = FlowDescriptorFactory.getPathAnalysisFlowDescriptor(systemFlow);

    if (flowDescriptor != null) {
      // The controller's last refresh time is passed as the flow timestamp, so the analysis refers
      // to the data currently shown rather than to the moment of the click.
      long flowTimestamp = nfSystemController.getLastRefreshTimestamp();
      LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
      HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
      HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
      AlertsManagerService alertsManager = services.getAlertsManager();
      ThreadManager threadManager = services.getThreadManager();
      ClientPreferences clientPreferences = services.getClientPreferences();

      TimeService timeService = services.getTimeService();
      QosQueryEngine qosQueryEngine = services.getQosQueryEngine();
      QosQueryEngineAsync qosQueryEngineAsync = services.getQosQueryEngineAsync();

      return NFMenuUtils.getShowFlowPathAnalysisMenuItem(getClass().getName(), parent, flowTimestamp, flowDescriptor,
        licenseFeatures, nfSystemController, monitorModel, services,
        historicalDeviceInfoService, alertsManager, threadManager, clientPreferences,
        timeService, qosQueryEngine, qosQueryEngineAsync);
    }
    return null;
  }

  @Override
  public void mouseClicked(MouseEvent e) {
    // The right-button test comes first, so a right double click opens the popup and never
    // triggers path analysis.
    if (SwingUtilities.isRightMouseButton(e)) {
      JPopupMenu popup = new JPopupMenu();


      JMenuItem showFlowPathStatisticsMenuItem = createShowFlowPathStatisticsItem(e.getPoint());
      if (showFlowPathStatisticsMenuItem != null) {
        popup.add(showFlowPathStatisticsMenuItem);
        MenuUtils.addSeparator(popup);
      }

      if (mediatraceEnabled) {
        JMenuItem mediatraceItem = createMediatrace(e.getPoint());
        popup.add(mediatraceItem);
        MenuUtils.addSeparator(popup);
      }

      popup.add(createCustomApplicationItem(e.getPoint()));

      MenuUtils.addSeparator(popup);

      IpAddress ipAddress = getIpAddress(e.getPoint());
      if (ipAddress != null) {
        createIpAddressMenuItems(ipAddress, popup);
        MenuUtils.addSeparator(popup);
      }

      Long rtpSsrc = getRtpSsrcValue(e.getPoint());
      if (rtpSsrc != null) {
        JMenuItem item = new JMenuItem("Copy " + rtpSsrc + " to clipboard");
        item.addActionListener(createCopyToClipboardActionListener(rtpSsrc.toString()));
        popup.add(item);
        MenuUtils.addSeparator(popup);
      }

      // getLicenseFeatures is read twice; the null check on the first read guards the
      // isHistoricalFlowSupported call on the second.
      if (services.getClientLicensePropertiesService().getLicenseFeatures() != null &&
        services.getClientLicensePropertiesService().getLicenseFeatures().isHistoricalFlowSupported()) {
        JMenuItem exportItem = createGenerateCsvItem(e.getComponent());
        popup.add(exportItem);
      }

      // Coordinates are relative to the event's source component, so the popup opens at the
      // pointer.
      popup.show(e.getComponent(), e.getX(), e.getY());
    } else if (e.getClickCount() == 2) {
      JMenuItem  showFlowPathStatisticsMenuItem = createShowFlowPathStatisticsItem(e.getPoint());
      if (showFlowPathStatisticsMenuItem != null) {
        showFlowPathStatisticsMenuItem.doClick();
      }
    }
  }

  /**
   * Matches the column by comparing its identifier with the RTP SSRC display name, and returns the
   * cell only when it holds a Long; any other cell type gives null and no copy item is added.
   */
  private Long getRtpSsrcValue(Point point) {
    int row = nfSystemTable.rowAtPoint(point);
    int column = nfSystemTable.columnAtPoint(point);

    TableColumn selectedColumn = nfSystemTable.getColumnModel().getColumn(column);
    if (selectedColumn.getIdentifier().equals(MedianetSystemTableModel.MedianetField.RTP_SSRC.getDisplayName())) {
      Object ssrcValue = nfSystemTable.getValueAt(row, column);
      if (ssrcValue != null && ssrcValue instanceof Long) {
        return (Long) ssrcValue;
      }
    }

    return null;
  }

  /**
   * The copy value is checked when the menu item is built rather than when it is chosen;
   * setContents is given a null owner, so no callback runs when another program later takes the
   * clipboard.
   */
  private static ActionListener createCopyToClipboardActionListener(final String copyValue) {
    ValidationUtils.checkNull(copyValue);
    return actionEvent -> {
      StringSelection stringSelection = new StringSelection(copyValue);
      Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
      clpbrd.setContents(stringSelection, null);
    };
  }
}

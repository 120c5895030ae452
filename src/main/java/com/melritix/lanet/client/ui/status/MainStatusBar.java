/*
 * Builds the main window's status bar as a row of items showing router CPU and memory health, the
 * flow collector buffer, alert and advisory notifications, node states, a free-text status field,
 * discovery progress, the current user and the time. The constructor takes each service from
 * ClientServices, registers listeners on them, and then adds the items left to right. The
 * listeners update the labels by swapping LED icons, tooltips and the opaque flag. Alerts and
 * advisories use the opaque flag against a red background to mark items the user has not seen yet.
 * The constructor finishes by computing node and CPU/memory state once, so the LEDs are correct
 * before any event arrives.
 */
package com.melritix.lanet.client.ui.status;

import com.jidesoft.alert.AlertGroup;
import com.jidesoft.status.ProgressStatusBarItem;
import com.jidesoft.status.StatusBar;
import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.concurrent.ExecutorProxy;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.debug.EventDispatchQueueTimer;
import com.melritix.commons.debug.QueueTimeEvent;
import com.melritix.commons.debug.QueueTimeListener;
import com.melritix.lanet.client.core.alerts.InAppAlertController;
import com.melritix.lanet.client.core.service.CSPAdvisoryManager;
import com.melritix.lanet.client.core.service.CSPAlertsManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.alerts.InAppAlertsFrame;
import com.melritix.lanet.client.ui.wizard.discover.DeviceDiscoveryResultsDialog;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.advisory.Advisory;
import com.melritix.lanet.commons.core.advisory.AdvisoryListener;
import com.melritix.lanet.commons.core.alerts.AlertListener;
import com.melritix.lanet.commons.core.alerts.NotifierConfigEvent;
import com.melritix.lanet.commons.core.alerts.NotifierConfigListener;
import com.melritix.lanet.commons.core.alerts.alert.Alert;
import com.melritix.lanet.commons.core.alerts.notification.InAppNotifierConfig;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiverStatus;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiverStatusEvent;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiverStatusListener;
import com.melritix.lanet.commons.core.netflow.FlowCollectorBufferOverflowStats;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.core.user.CurrentUserManagerEvent;
import com.melritix.lanet.commons.core.user.CurrentUserManagerListener;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.TextStatusField;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;
import com.melritix.lanet.remote.netflow.listener.FlowCollectorBufferStatusListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the flow buffer and current user listener interfaces itself, so those callbacks
 * arrive directly on this bar. Node, monitor and alert events go through the inner listener
 * classes.
 */
public class MainStatusBar extends StatusBar implements FlowCollectorBufferStatusListener, CurrentUserManagerListener
{
  private static final Logger LOGGER = LogManager.getLogger();

  private final HierarchyMonitorModel monitorModel;
  private final CSPAlertsManager alertsManager;
  private final InAppAlertController inAppAlertController;
  private final CurrentUserManager userManager;
  private final NodeManager nodeManager;
  private final ClientServices services;

  private ProgressStatusBarItem sbi = new ProgressStatusBarItem();
  /**
   * Handed out by getQosReportingProgressStatusBarItem for callers to drive. Its size, default
   * text and cancel callback are set in the constructor.
   */
  private CustomProgressStatusBarItem csbi = new CustomProgressStatusBarItem();
  /**
   * Overwritten in addDiscoveryProgressItem by a subclass whose cancel button becomes an expand
   * button. The instance created here does not survive construction.
   */
  private ProgressStatusBarItem discoveryProgress = new ProgressStatusBarItem();

  private ImageIcon decorator = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/alert.png");
  private JLabel cpu;
  private JLabel memory;
  private JLabel netFlowStatusLbl;
  private JLabel alertsLabel;
  private JLabel advisoriesLabel;
  private JLabel nodeStatusLabel;
  private JLabel currentUserLabel;

  private TextStatusField statusField = new TextStatusField();
  /**
   * Result of the last CPU/memory scan, reset to true at the start of each scan over a non-empty
   * router list. An empty list leaves both flags as they were.
   */
  private boolean cpuHealthy = true;
  private boolean memoryHealthy = true;

  public MainStatusBar(final ClientServices services, ObjectWrapper<Controllers> controllers)
  {
    this.services = services;
    this.monitorModel = services.getHierarchyMonitorModel();
    // The monitor listener rescans all routers on every router add, remove or status change.
    monitorModel.addMonitorModelListener(new MonitorListener());

    this.alertsManager = services.getAlertsManager();
    this.inAppAlertController = services.getInAppAlertController();
    AlertsListener alertsListener = new AlertsListener();
    alertsManager.addNotifierConfigListener(alertsListener);
    // The alert listener is wrapped to run on the event dispatch thread before it is registered
    // for dispatched alerts. The same object is registered unwrapped just above for notifier
    // config changes.
    services.getInAppAlertSourceAsync().addAlertListener(ExecutorProxy.wrap(alertsListener, AlertListener.class).onEdt(), null);

    this.userManager = services.getCurrentUserManager();
    userManager.addCurrentUserManagerListener(this);

    nodeManager = services.getNodeManager();
    nodeManager.addNodeManagerListener(new NodeStatusListener());

    // With auto separators on, a separator is placed between items. The X_AXIS box layout lays the
    // items out horizontally in the order they are added below.
    setAutoAddSeparator(true);
    setLayout(new JideBoxLayout(this, JideBoxLayout.X_AXIS));

    // controller status
    addCpuMemoryItems();

    // netFlow collector status
    if (services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled())
    {
      addFlowBufferItems();
    }

    addAlertsItem();
    addAdvisoriesItem();
    addNodeStatusItem();

    addStatusFieldItem();
    addDiscoveryProgressItem();
    addUserStatus();
    addTimeItem();

    // The EDT queue-time and client stream indicators appear only in test mode.
    if (services.getClientSettings().isTestMode())
    {
      addEdtHealthItem();
      addClientStreamHealthItem();
    }


    sbi.setProgressBarWidth(600);
    sbi.setProgressStatus("No Report");
    sbi.setDefaultStatus("No Report");

    new AlertGroup();

    sbi.setCancelCallback(new ProgressStatusBarItem.CancelCallback()
    {
      @Override
      public void cancelPerformed()
      {
      }
    });

    // Sets the width to 800 and keeps the item's current height.
    csbi.setSize(800, csbi.getHeight());
    csbi.setDefaultStatus("No Report Running");

    csbi.setCancelCallback(new ProgressStatusBarItem.CancelCallback()
    {
      @Override
      public void cancelPerformed()
      {
      }
    });

    if (services.getClientLicensePropertiesService().getLicenseFeatures().isNetFlowEnabled())
    {
      services.getFlowCollectorBufferStatusManager().addListener(this);
    }

    // Initial pass so the node and CPU/memory LEDs reflect the current state rather than the gray
    // defaults.
    handleNodeStatusChange();

    List<RouterMonitorModel> routers = monitorModel.getRouters();
    handleCPUAndMemoryStatusChange(routers);
  }

  /**
   * Both labels start gray until handleCPUAndMemoryStatusChange runs. Mouse press and release on
   * either label are both routed to showPopup.
   */
  private void addCpuMemoryItems()
  {
    cpu = new JLabel("  CPU");
    cpu.setIcon( SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png"));
    cpu.setHorizontalTextPosition(JLabel.LEFT);
    cpu.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent me)
      {
        MainStatusBar.this.showPopup(me);
      }
      @Override
      public void mouseReleased(MouseEvent me)
      {
        MainStatusBar.this.showPopup(me);
      }
    });


    memory = new JLabel("  Memory");
    memory.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png"));
    memory.setHorizontalTextPosition(JLabel.LEFT);
    memory.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mousePressed(MouseEvent me)
      {
        MainStatusBar.this.showPopup(me);
      }
      @Override
      public void mouseReleased(MouseEvent me)
      {
        MainStatusBar.this.showPopup(me);
      }
    });

    add(cpu, JideBoxLayout.FIX);
    add(memory, JideBoxLayout.FIX);
  }

  private void addFlowBufferItems()
  {
    netFlowStatusLbl = new JLabel("  Flow Buffer");
    netFlowStatusLbl.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png"));
    netFlowStatusLbl.setHorizontalTextPosition(JLabel.LEFT);
    add(netFlowStatusLbl, JideBoxLayout.FIX);
  }

  /**
   * Starts in the disabled (gray) look. It then asks the alerts manager on the shared executor
   * whether notification is enabled, and blocks on the result. If the task is interrupted or
   * fails, the error is logged and the gray state stays.
   */
  private void addAlertsItem()
  {
    alertsLabel = new JLabel("  Alerts");

    alertsLabel.setHorizontalTextPosition(JLabel.LEFT);
    alertsLabel.setBackground(Color.RED);
    setAlertsEnabledStatus(false);

    Future<Boolean> futureResult = ThreadManagement.getSharedExecutorService().submit(new Callable<Boolean>()
    {
      @Override
      public Boolean call() throws Exception
      {
        return alertsManager.isNotifierEnabled();
      }
    });

    try
    {
      // The second get returns the same completed result as the first, so this does not query the
      // manager again.
      if (futureResult != null && futureResult.get() != null)
      {
        setAlertsEnabledStatus(futureResult.get());
      }
    }
    catch (InterruptedException e)
    {
      LOGGER.error("setting the enabled status failed", e);
    }
    catch (ExecutionException e)
    {
      LOGGER.error("setting the enabled status failed", e);
      LOGGER.error("", e);
    }

    // The frame is fetched once and captured by both listeners below.
    final InAppAlertsFrame alertsFrame = services.getInAppAlertController().getAlertsFrame();

    // A click shows the alerts frame, restores it if minimized and raises it above other windows.
    alertsLabel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        alertsFrame.setVisible(true);
        alertsFrame.setState(JFrame.NORMAL);
        alertsFrame.toFront();
      }
    });

    // When the alerts frame gains focus, the label's red highlight is cleared. It is only
    // repainted if the highlight was actually on.
    alertsFrame.addWindowFocusListener(new WindowFocusListener()
    {
      @Override
      public void windowGainedFocus(WindowEvent e)
      {
        if (alertsLabel.isOpaque())
        {
          alertsLabel.setOpaque(false);
          alertsLabel.repaint();
        }
      }

      @Override
      public void windowLostFocus(WindowEvent e)
      {
      }
    });
    // The initial highlight is on only when the frame holds alerts and is not already showing in
    // normal state. For example, a non-empty frame that is iconified gives isShowing false or
    // state ICONIFIED, so the label is opaque and shows red.
    alertsLabel.setOpaque(!(alertsFrame.isEmpty() || (alertsFrame.isShowing() && (alertsFrame.getState() == Frame.NORMAL))));

    add(alertsLabel, JideBoxLayout.FIX);
  }

  /**
   * Unlike the alerts label, the icon and tooltip are set once here, and no code in this class
   * changes them afterwards. Only the opaque highlight reacts to advisories.
   */
  private void addAdvisoriesItem()
  {
    advisoriesLabel = new JLabel("  Advisories");

    advisoriesLabel.setHorizontalTextPosition(JLabel.LEFT);
    advisoriesLabel.setBackground(Color.RED);

    String toolTip = "Alert Notification Enabled";
    ImageIcon statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");

    advisoriesLabel.setToolTipText(toolTip);
    advisoriesLabel.setIcon(statusIcon);

    final CSPAdvisoryManager advisoryManager = services.getAdvisoryManager();

    // Activating the advisory dialog by any means clears the highlight.
    advisoryManager.getAdvisoryDialog().addWindowListener(new WindowAdapter()
    {
      @Override
      public void windowActivated(WindowEvent e)
      {
        advisoriesLabel.setOpaque(false);
        advisoriesLabel.repaint();
      }
    });

    // A new advisory turns the highlight on only if the advisory dialog is hidden; if the dialog
    // is visible, the highlight is turned off.
    AdvisoryListener advisoryListener = new AdvisoryListener()
    {
      @Override
      public void advisoryReceived(Advisory advisory)
      {
        if (advisoryManager.getAdvisoryDialog().isVisible())
        {
          advisoriesLabel.setOpaque(false);
        }
        else
        {
          advisoriesLabel.setOpaque(true);
        }
        advisoriesLabel.repaint();
      }
    };
    advisoryManager.addAdvisoryListener(advisoryListener);

    // A click opens the dialog if needed and clears the highlight in either case.
    advisoriesLabel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (!advisoryManager.getAdvisoryDialog().isVisible())
        {
          services.getAdvisoryManager().getAdvisoryDialog().setVisible(true);
        }
        advisoriesLabel.setOpaque(false);
        advisoriesLabel.repaint();
      }
    });

    add(advisoriesLabel, JideBoxLayout.FIX);
  }

  /**
   * Icon and tooltip start green and plain. handleNodeStatusChange replaces both as soon as the
   * constructor runs.
   */
  private void addNodeStatusItem()
  {
    nodeStatusLabel = new JLabel("  Nodes");

    nodeStatusLabel.setHorizontalTextPosition(JLabel.LEFT);
    nodeStatusLabel.setBackground(Color.RED);

    String toolTip = "Node Status";
    ImageIcon statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");

    nodeStatusLabel.setToolTipText(toolTip);
    nodeStatusLabel.setIcon(statusIcon);

    nodeStatusLabel.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        // Refreshes the LED and tooltip before opening the dialog. Because the dialog is modal,
        // setVisible blocks here until the user closes it.
        handleNodeStatusChange();
        Window parent = services.getClientActions().getMainFrame();
        NodeStatusDialog p = new NodeStatusDialog(parent, nodeManager);
        p.setModal(true);
        p.setLocationRelativeTo(parent);
        p.setVisible(true);
      }

    });

    add(nodeStatusLabel, JideBoxLayout.FIX);
  }

  /**
   * Maps the enabled flag to a tooltip and a green or gray LED. It writes only alertsLabel, so it
   * must run after addAlertsItem has created the label.
   */
  private void setAlertsEnabledStatus(boolean enabled)
  {
    String toolTip;
    ImageIcon statusIcon;
    if (enabled)
    {
      toolTip = "Alert Notification Enabled";
      statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
    }
    else
    {
      toolTip = "Alert Notification Disabled";
      statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
    }

    alertsLabel.setToolTipText(toolTip);
    alertsLabel.setIcon(statusIcon);
  }

  /**
   * Transparent, with 4 pixels of padding on each side. It is added without the FIX constraint
   * that the other items use.
   */
  private void addStatusFieldItem()
  {
    this.statusField.setOpaque(false);
    this.statusField.setBorder(new EmptyBorder(0, 4, 0, 4));
    add(this.statusField);
  }

  public TextStatusField getStatusField()
  {
    return statusField;
  }

  public ProgressStatusBarItem getQosReportingProgressStatusBarItem()
  {
    return csbi;
  }

  /**
   * Sets the text and repaints so the new message shows at once.
   */
  public void setStatusText(String statusMessage)
  {
    this.statusField.setText(statusMessage);
    this.statusField.repaint();
  }

  /**
   * Repurposes the progress item's cancel button as an expand button with its own icon and
   * tooltip. Pressing it hides the item and opens the in-progress discovery dialog instead of
   * cancelling anything.
   */
  private void addDiscoveryProgressItem()
  {
    discoveryProgress = new ProgressStatusBarItem()
    {
      @Override
      protected AbstractButton createCancelButton()
      {
        AbstractButton expandButton = super.createCancelButton();
        expandButton.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/expand_up.png"));
        expandButton.setToolTipText("Expand Device Discovery dialog");
        return expandButton;
      }
    };
    discoveryProgress.setCancelCallback(new ProgressStatusBarItem.CancelCallback()
    {
      @Override
      public void cancelPerformed()
      {
        discoveryProgress.setVisible(false);
        DeviceDiscoveryResultsDialog.showInProgressDialog();
      }
    });
    // The blank cancel text leaves only the expand icon on the button.
    discoveryProgress.setCancelText("");
    discoveryProgress.setMinimumSize(new Dimension(300, 12));

    // Added and then hidden, so its slot exists in the layout. Callers obtain it through
    // getDiscoveryProgressItem to show and drive it.
    add(discoveryProgress, JideBoxLayout.FIX);

    // hide until a progress is started
    discoveryProgress.setVisible(false);
  }

  public ProgressStatusBarItem getDiscoveryProgressItem()
  {
    return discoveryProgress;
  }

  private void addUserStatus()
  {
    currentUserLabel = new JLabel();
    currentUserLabel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
    // Builds text in the form "name: Role user", for example "ops: Admin user".
    // currentUserManagerEvent rebuilds the same format when the role changes.
    String text = userManager.getUsername() + ": " + userManager.getRole().getDisplayName() + " user";
    currentUserLabel.setText(text);
    add(currentUserLabel, JideBoxLayout.FIX);
  }

  private void addTimeItem()
  {
    TimeServiceTimeStatusBarItem timeServiceTime = new TimeServiceTimeStatusBarItem(services.getTimeService());
    add(timeServiceTime, JideBoxLayout.FIX);
  }

  /**
   * Turns the LED red when the measured event queue time is at least 500, orange when it is at
   * least 100, and green otherwise. For example, a queue time of 250 fails the first test and
   * passes the second, so the LED turns orange.
   */
  private void addEdtHealthItem()
  {
    final long cautionThreshold = 100;
    final long criticalThreshold = 500;
    final Icon okIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
    final Icon cautionIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
    final Icon criticalIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
    final JLabel label = new JLabel(okIcon);
    label.setToolTipText("EDT Health");
    add(label, JideBoxLayout.FIX);
    EventDispatchQueueTimer eventQueueTimer = new EventDispatchQueueTimer();

    eventQueueTimer.addQueueTimeListener(new QueueTimeListener()
    {
      @Override
      public void queueTimeEvent(QueueTimeEvent event)
      {
        long queueTime = event.getQueueTime();
        if (queueTime >= criticalThreshold)
        {
          label.setIcon(criticalIcon);
        }
        else if (queueTime >= cautionThreshold)
        {
          label.setIcon(cautionIcon);
        }
        else
        {
          label.setIcon(okIcon);
        }
      }
    });
  }

  /**
   * Starts with the OK status icon, and each event sets the icon carried by the reported status.
   * The listener is wrapped with async and onEdt through ExecutorProxy before registration.
   */
  private void addClientStreamHealthItem()
  {
    final JLabel label = new JLabel(ClientStreamReceiverStatus.OK.getIcon());
    label.setToolTipText("Client Stream Health");
    add(label, JideBoxLayout.FIX);

    final ClientStreamReceiverStatusListener listener = new ClientStreamReceiverStatusListener()
    {
      @Override
      public void clientStreamReceiverStatusEvent(ClientStreamReceiverStatusEvent event)
      {
        label.setIcon(event.getStatus().getIcon());
      }
    };

    services.getClientStreamReceiver().addClientStreamReceiverStatusListener(ExecutorProxy.wrap(listener).async().onEdt());
  }

  /**
   * Scans every node and picks the LED by precedence: red if any node is stopped or failed, else
   * orange if any is starting or stopping, else green if any is started. Gray is used for an empty
   * list or for states the switch does not list. For example, one STARTED and one STARTING node
   * give orange.
   */
  private void handleNodeStatusChange()
  {
    List<NodeInfo> nodeInfos = nodeManager.getNodeInfos();

    boolean hasDownNodes = false;
    boolean hasTransitioningNodes = false;
    boolean hasUpNodes = false;

    Map<String, NodeInfo> nodeNameMap = new HashMap<String, NodeInfo>();


    for (NodeInfo nodeInfo : nodeInfos)
    {
      // The map is keyed by name, so nodes that share a name keep only the last one in the
      // tooltip. Every node still counts toward the flags.
      nodeNameMap.put(nodeInfo.getName(), nodeInfo);
      NodeState state = nodeInfo.getState();
      switch (state)
      {
        case STARTING:
        case STOPPING:
          hasTransitioningNodes = true;
          break;
        case STOPPED:
        case FAILED:
          hasDownNodes = true;
          break;
        case STARTED:
          hasUpNodes = true;
          break;
      }
    }

    ImageIcon baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
    if (hasDownNodes)
    {
      baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
    }
    else if (hasTransitioningNodes)
    {
      baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_orange.png");
    }
    else if (hasUpNodes)
    {
      baseIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
    }
    nodeStatusLabel.setIcon(baseIcon);
    // The tooltip lists one line per node, sorted by name, each with its state's display name. The
    // display name depends on whether the node is local.
    List<String> nodeNames = new ArrayList<String>(nodeNameMap.keySet());
    Collections.sort(nodeNames);
    String tooltip = "<html>";
    for (String nodeName : nodeNames)
    {
      NodeInfo nodeInfo = nodeNameMap.get(nodeName);
      tooltip += String.format("%s [%s]<br>", nodeName, nodeInfo.getState().getDisplayName(nodeInfo.isLocal()));
    }
    tooltip += "</html>";
    nodeStatusLabel.setToolTipText(tooltip);

    nodeStatusLabel.repaint();
  }

  /**
   * Each LED turns red if any router reports that resource unhealthy, and green otherwise. The
   * loop stops once both are known to be unhealthy. For example, if R1 has bad CPU and R2 bad
   * memory, then after R1 only cpuBreak is set, and at R2 both are set, so the loop breaks with
   * both LEDs red. With bad CPU alone, every router is still visited to check memory.
   */
  private void handleCPUAndMemoryStatusChange(List<RouterMonitorModel> routers)
  {
    // -- if no routers then CPU and Memory not relavant, default to gray icon
    if (routers.isEmpty())
    {
      cpu.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png"));
      memory.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png"));
      return;
    }

    // -- start state as good
    cpuHealthy = true;
    memoryHealthy = true;

    // -- if any of the routers have a CPU or memory issue then LED is (typically red), so mirror that here
    for (RouterMonitorModel router : routers)
    {
      boolean cpuBreak = false;
      boolean memoryBreak = false;

      // -- short circuit if the previously used router set the state to not healthy, no need to repeat or flip back
      if (cpuHealthy == false)
      {
        cpuBreak = true;
      }

      if (!router.isCPUHealthy())
      {
        cpuHealthy = false;
        cpuBreak = true;
      }

      // -- short circuit if the previously used router set the state to not healthy, no need to repeat or flip back
      if (memoryHealthy == false)
      {
        memoryBreak = true;
      }

      if (!router.isMemoryHealthy())
      {
        memoryHealthy = false;
        memoryBreak = true;
      }

      // -- state has been identified set, no need to proceed
      if (cpuBreak && memoryBreak)
      {
        break;
      }
    }

    // -- now set the LEDs accordingly
    ImageIcon baseIcon = cpuHealthy
                         ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
                         : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
    cpu.setIcon(baseIcon);

    baseIcon = memoryHealthy
               ? SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png")
               : SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
    memory.setIcon(baseIcon);
  }

  private void showPopup(MouseEvent me)
  {
  }

  // netflow collector buffer status
  @Override
  public void netFlowStatusChanged(FlowCollectorBufferOverflowStats status)
  {

    String toolTip = "NetFlow Collector Buffer status: Normal";
    ImageIcon statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
    switch (status.getOverallStatus())
    {
      case NORMAL:
        toolTip = "NetFlow Collector Buffer status: Normal";
        statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_green.png");
        break;
      case OVERFLOW:
        toolTip = "NetFlow Collector Socket Buffer Overflow";
        statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_red.png");
        break;
      case DOWN:
        toolTip = "NetFlow Collector Off";
        statusIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/status_LED_gray.png");
        break;
    }

    netFlowStatusLbl.setToolTipText(toolTip);
    netFlowStatusLbl.setIcon(statusIcon);
  }


  @Override
  public void currentUserManagerEvent(CurrentUserManagerEvent event)
  {
    // Only role changes update the label, using the username and role carried by the event. Other
    // event types are ignored.
    switch (event.getType())
    {
      case ROLE_CHANGED:
        String text = event.getUsername() + ": " + event.getRole().getDisplayName() + " user";
        currentUserLabel.setText(text);
        break;
    }
  }

  /**
   * Reacts only to node state changes, and rescans all nodes rather than using the node in the
   * event.
   */
  private class NodeStatusListener implements NodeManagerListener
  {
    public NodeStatusListener()
    {
    }

    @Override
    public void nodeManagerEvent(NodeManagerEvent event)
    {
      switch (event.getType())
      {
        case NODE_STATE_CHANGED:
          handleNodeStatusChange();
          break;
      }
    }
  }

  /**
   * All three router events ignore their arguments and rebuild the CPU/memory LEDs from the
   * monitor model's full router list.
   */
  private class MonitorListener extends MonitorModelAdapter
  {
    @Override
    public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial)
    {
      List<RouterMonitorModel> routers = monitorModel.getRouters();

      handleCPUAndMemoryStatusChange(routers);
    }

    @Override
    public void routerAdded(RouterMonitorModel router)
    {
      List<RouterMonitorModel> routers = monitorModel.getRouters();

      handleCPUAndMemoryStatusChange(routers);

    }

    @Override
    public void routerRemoved(DeviceSerial serial)
    {
      List<RouterMonitorModel> routers = monitorModel.getRouters();

      handleCPUAndMemoryStatusChange(routers);
    }
  }

  /**
   * Caches the latest in-app notifier config, which gates whether dispatched alerts highlight the
   * label. The constructor fetches the config on the shared executor and blocks for it. If the
   * fetch fails or returns null, the field stays null and alertsDispatched does nothing until an
   * in-app config event arrives.
   */
  private class AlertsListener implements NotifierConfigListener, AlertListener
  {
    private InAppNotifierConfig inAppNotifierConfig;

    public AlertsListener()
    {
      Future<InAppNotifierConfig> futureResult = ThreadManagement.getSharedExecutorService().submit(new Callable<InAppNotifierConfig>()
      {
        @Override
        public InAppNotifierConfig call() throws Exception
        {
          return alertsManager.getInAppNotifierConfig();
        }
      });

      try
      {
        if (futureResult != null && futureResult.get() != null)
        {
          inAppNotifierConfig = futureResult.get();
        }
      }
      catch (InterruptedException e)
      {
        LOGGER.error("setting the config failed", e);
      }
      catch (ExecutionException e)
      {
        LOGGER.error("setting the config failed", e);
        LOGGER.error("", e);
      }
    }

    @Override
    public void notifierConfigChanged(NotifierConfigEvent notifierConfigEvent)
    {
      // Any notifier config in the event drives the enabled icon. Only in-app configs replace the
      // cached one used by alertsDispatched.
      setAlertsEnabledStatus(notifierConfigEvent.getNotifierConfig().isEnabled());
      if (notifierConfigEvent.getNotifierConfig() instanceof InAppNotifierConfig)
      {
        inAppNotifierConfig = (InAppNotifierConfig)notifierConfigEvent.getNotifierConfig();
      }
    }

    @Override
    public void alertsDispatched(List<Alert> alerts)
    {
      if (inAppNotifierConfig != null && inAppNotifierConfig.isEnabled())
      {
        final InAppAlertsFrame alertsFrame = inAppAlertController.getAlertsFrame();

        // The label is highlighted unless the frame is showing, in normal state and focused. For
        // example, an open frame while another window has focus gives showing false, so the label
        // turns opaque and shows red. The opaque flag is compared first, so the label is repainted
        // only on a real change.
        boolean showing = (alertsFrame.isShowing() && (alertsFrame.getState() == JFrame.NORMAL) && alertsFrame.isFocused());
        boolean opaque = !showing;
        if (alertsLabel.isOpaque() != opaque)
        {
          alertsLabel.setOpaque(opaque);
          alertsLabel.repaint();
        }
      }
    }

  }

}

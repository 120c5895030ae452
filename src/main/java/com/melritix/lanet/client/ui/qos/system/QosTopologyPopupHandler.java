/*
 * Builds the right-click menus for the QoS topology. populateMenu dispatches on the element under
 * the mouse. A device serial or interface id gets a QoS submenu with a polling toggle, policy
 * dialog items, policy apply, remove and copy items, and a reports item. Anything else gets a QoS
 * submenu with a single site-level reports item. The two license flags, read once at construction,
 * decide which groups appear and which items are enabled. The item actions run only when clicked,
 * using the serial and interface name captured when the menu was built.
 */
package com.melritix.lanet.client.ui.qos.system;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.swing.PopupHandler;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.actions.QoSClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosTopologyPopupHandler implements PopupHandler<JungMouseContext<Object, Object>> {
    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
    private final ClientActions clientActions;
    private final QoSClientActions qosClientActions;
    /**
     * License flags are captured once, so a license change after construction does not affect the
     * menus this handler builds.
     */
    private final boolean qosMonitoringEnabled;
    private final boolean qosConfigurationEnabled;
    private final HierarchyMonitorModel monitorModel;

    public QosTopologyPopupHandler(ClientServices services, HierarchyMonitorModel monitorModel, LicenseFeatures licenseFeatures) {
        this.services = services;
        this.clientActions = services.getClientActions();
        this.qosClientActions = services.getQoSClientActions();
        this.qosMonitoringEnabled = licenseFeatures.isQosMonitoringEnabled();
        this.qosConfigurationEnabled = licenseFeatures.isQosConfigurationEnabled();
        this.monitorModel = monitorModel;
    }

    @Override
    public void populateMenu(JungMouseContext<Object, Object> context, JPopupMenu popup) {
        Object element = context.getGraphElementObject();
        if (element instanceof DeviceSerial) {
            populateMenu(context, (DeviceSerial) element, popup);
        } else if (element instanceof InterfaceId) {
            populateMenu(context, (InterfaceId) element, popup);
        } else {
            // The clicked element is neither a device nor an interface; a null element also ends
            // up here, because instanceof is false for null, and it gets the background menu.
            populateMenu(popup);
        }
    }

    private void populateMenu(JungMouseContext context, DeviceSerial deviceSerial, JPopupMenu popup) {
        monitorModel.getRouter(deviceSerial);
        DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(deviceSerial);
        // With no settings, or with monitor-only settings, no QoS submenu is added and the popup
        // is left unchanged.
        if ((deviceSettings == null) || deviceSettings.isMonitorOnly()) {
            return;
        }
        // The separator is added only when earlier handlers have already put items in the popup,
        // so the menu never starts with a separator.
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        // A null interface name means the menu applies to the whole device. Downstream this leaves
        // both policies null, which disables the adjust and remove items, and gives
        // create-from-template a null service port.
        String interfaceName = null;
        JMenu qosMenu = new JMenu("QoS");
        addQosPollingMenuItem(deviceSerial, qosMenu, context.getParentWindow());
        qosMenu.addSeparator();
        if (qosMonitoringEnabled) {
            addPolicyConfigurationDialogMenuItems(context, deviceSerial, interfaceName, qosMenu);
            qosMenu.addSeparator();
        }
        if (qosConfigurationEnabled) {
            addPolicyMenuItems(deviceSerial, interfaceName, qosMenu);
            qosMenu.addSeparator();
        }
        addReportingMenuItems(deviceSerial, interfaceName, qosMenu);
        popup.add(qosMenu);
    }

    /**
     * Same layout as the device menu, except that the interface name is filled in, so policy
     * lookups run and items that depend on a policy can be enabled.
     */
    private void populateMenu(JungMouseContext context, InterfaceId interfaceId, JPopupMenu popup) {
        DeviceSerial deviceSerial = interfaceId.getDeviceSerial();
        monitorModel.getRouter(deviceSerial);
        DeviceSettings deviceSettings = services.getSdfConfigManager().getDeviceSettings(deviceSerial);
        if ((deviceSettings == null) || deviceSettings.isMonitorOnly()) {
            return;
        }
        String interfaceName = interfaceId.getInterfaceName();
        if (popup.getComponentCount() > 0) {
            popup.addSeparator();
        }
        JMenu qosMenu = new JMenu("QoS");
        addQosPollingMenuItem(deviceSerial, qosMenu, context.getParentWindow());
        qosMenu.addSeparator();
        if (qosMonitoringEnabled) {
            addPolicyConfigurationDialogMenuItems(context, deviceSerial, interfaceName, qosMenu);
            qosMenu.addSeparator();
        }
        if (qosConfigurationEnabled) {
            addPolicyMenuItems(deviceSerial, interfaceName, qosMenu);
            qosMenu.addSeparator();
        }
        addReportingMenuItems(deviceSerial, interfaceName, qosMenu);
        popup.add(qosMenu);
    }

    /**
     * Adds the template, restore, bandwidth-adjust, QoS-management and application-recognition
     * items. Input and output policies are looked up only for an interface menu, and each adjust
     * item depends on its own direction's policy.
     */
    private void addPolicyConfigurationDialogMenuItems(JungMouseContext context, final DeviceSerial deviceSerial, final String interfaceName, JMenu popup) {
        monitorModel.getRouter(deviceSerial);
        ServicePolicyMonitorModel inPolicy = null;
        ServicePolicyMonitorModel outPolicy = null;
        if (interfaceName != null) {
            inPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.INPUT);
            outPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.OUTPUT);
        }
        popup.add(new AbstractAction("Create Policy from Template") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The service port is built at click time and always uses the INPUT direction; on
                // a device-level menu it is null.
                InterfaceServicePort servicePort = (interfaceName != null) ? new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT) : null;
                qosClientActions.handleCreatePolicyFromTemplate(services.getClientActions().getMainFrame(), deviceSerial, servicePort);
            }
        }).setEnabled(qosConfigurationEnabled);
      RestoreInfo restoreInfo = null;
      // Restore info is fetched only when configuration is licensed and the current user has basic
      // remote-configure capability; otherwise it stays null and the restore item below is
      // disabled.
      if (qosConfigurationEnabled && services.getCurrentUserManager().hasCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_BASIC)) {
        restoreInfo = services.getDeviceConfigManager().getRestoreInfo(deviceSerial);
      }
      String restoreItemName = MenuStrings.Qos.REVERT_QOS_CONFIG;
      if (restoreInfo != null) {
        // When a restore point exists, the label gains the user who made it, giving the
        // REVERT_QOS_CONFIG text followed by by user 'name'.
        restoreItemName = String.format("%s by user '%s'",
                                        MenuStrings.Qos.REVERT_QOS_CONFIG, restoreInfo.getUsername());
      }
      popup.add(new AbstractAction(restoreItemName) {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Unlike the other items, this one parents its dialog on the popup's window instead of
          // the main frame.
          qosClientActions.handleRestoreAutosaveQosSnapshot(context.getParentWindow(),deviceSerial);
        }
      }).setEnabled(restoreInfo != null);
        AbstractAction adjustInputAction = new AbstractAction(MenuStrings.Qos.ADJUST_INPUT_QOS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                clientActions.handleEditBandwidthSettingsForInterface(services.getClientActions().getMainFrame(), deviceSerial, interfaceName, InterfaceDirection.INPUT);
            }
        };
        popup.add(adjustInputAction);
        // Enabled only when the interface has an input policy and monitoring is licensed; on a
        // device-level menu inPolicy is null, so this item is always disabled there.
        if ((inPolicy != null) && qosMonitoringEnabled) {
                adjustInputAction.setEnabled(true);
        } else {
                adjustInputAction.setEnabled(false);
        }
        AbstractAction adjustOutputAction = new AbstractAction(MenuStrings.Qos.ADJUST_OUTPUT_QOS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                clientActions.handleEditBandwidthSettingsForInterface(services.getClientActions().getMainFrame(), deviceSerial, interfaceName, InterfaceDirection.OUTPUT);
            }
        };
        popup.add(adjustOutputAction);
        if ((outPolicy != null) && qosMonitoringEnabled) {
                adjustOutputAction.setEnabled(true);
        } else {
                adjustOutputAction.setEnabled(false);
        }
        popup.add(new AbstractAction(MenuStrings.Qos.MANAGE_QOS) {
            @Override
            public void actionPerformed(ActionEvent e) {
                qosClientActions.handleEditQosSettings(services.getClientActions().getMainFrame(), deviceSerial);
            }
        }).setEnabled(qosMonitoringEnabled);
        // Application recognition is never disabled here, whatever the license flags or policies.
        popup.add(new AbstractAction(MenuStrings.Qos.MANAGE_APPLICATION_RECOGNITION) {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().handleManageApplications(services.getClientActions().getMainFrame(), deviceSerial);
            }
        });
    }

    /**
     * settings is dereferenced without a null check; both callers return before reaching this
     * method when the settings are null.
     */
    private void addQosPollingMenuItem(final DeviceSerial deviceSerial, JMenu popup, final Window parent) {
        monitorModel.getRouter(deviceSerial);
        DeviceSettings settings = services.getSdfConfigManager().getDeviceSettings(deviceSerial);
        // Optional Polling
        if (qosMonitoringEnabled) {
            JCheckBoxMenuItem enableQosPolling = new JCheckBoxMenuItem("Enable QoS Polling");
            // The box shows as checked only when both general polling and QoS polling are on.
            enableQosPolling.setSelected(settings.isEnablePoll() && settings.isEnableQosPoll());
            ActionListener enableQosPollingListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    // By the time the listener runs, Swing has already toggled the checkbox, so
                    // isSelected is the state the user asked for.
                    JCheckBoxMenuItem menuItem = (JCheckBoxMenuItem) ae.getSource();
                    ClientActions.SetPollingReturnResults result = clientActions.handleSetPollingStatus(parent, deviceSerial, TechnologyType.QOS, menuItem.isSelected());
                    switch(result) {
                        case INSUFFICIENT_AUTHORIZATION:
                            // When the user lacks authorization, the toggle is reversed so the
                            // checkbox goes back to the real polling state; any other result keeps
                            // the new state.
                            menuItem.setSelected(!menuItem.isSelected());
                            break;
                        default:
                            break;
                    }
                }
            };
            enableQosPolling.addActionListener(enableQosPollingListener);
            popup.add(enableQosPolling);
        }
    }

    /**
     * Adds the apply, remove and copy policy items. Apply and copy depend only on the
     * configuration license.
     */
    private void addPolicyMenuItems(final DeviceSerial deviceSerial, final String interfaceName, JMenu popup) {
        monitorModel.getRouter(deviceSerial);
        ServicePolicyMonitorModel inPolicy = null;
        ServicePolicyMonitorModel outPolicy = null;
        if (interfaceName != null) {
            inPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.INPUT);
            outPolicy = monitorModel.getServicePolicy(deviceSerial, interfaceName, InterfaceDirection.OUTPUT);
        }
        popup.add(new AbstractAction("Apply Policy to Interface...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getQoSClientActions().handleApplyPolicy(services.getClientActions().getMainFrame(), deviceSerial, interfaceName);
            }
        }).setEnabled(qosConfigurationEnabled);
        AbstractAction removePolicyAction = new AbstractAction("Remove Policy from Interface...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getQoSClientActions().handleRemovePolicy(services.getClientActions().getMainFrame(), deviceSerial, interfaceName);
            }
        };
        popup.add(removePolicyAction);
        // Remove needs the configuration license plus a policy in at least one direction. For
        // example, an interface with only an output policy enables it, while a device-level menu,
        // where both policies are null, never does.
        if (qosConfigurationEnabled && ((inPolicy != null) || (outPolicy != null))) {
                removePolicyAction.setEnabled(true);
        } else {
                removePolicyAction.setEnabled(false);
        }
        popup.add(new AbstractAction("Copy Policy to Devices...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getClientActions().copyPolicyToDevices(services.getClientActions().getMainFrame(), deviceSerial, services);
            }
        }).setEnabled(qosConfigurationEnabled);
    }

    /**
     * The reports item is always added and enabled, whatever the license flags; the only checks
     * happen at click time.
     */
    private void addReportingMenuItems(final DeviceSerial deviceSerial, final String interfaceName, JMenu popup) {
        JMenuItem reportMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                final ClientServices clientServices = services;
                // With no historical devices known, the user sees an information dialog and no
                // report opens.
                if (clientServices.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog(clientServices.getClientActions().getMainFrame(),
                            "No devices have been added to the application.",
                            "Unable to launch QoS Reports",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // The report targets the clicked device, narrowed to its interface when one is
                // named (null on device menus), with INPUT direction and comparison parameters for
                // the same device.
                QosReportParams qosReportParams = new QosReportParams(deviceSerial);
                qosReportParams.setDeviceInterface(interfaceName);
                ComparisonReportParams comparisonParams = new ComparisonReportParams(deviceSerial);
                qosReportParams.setDirection(InterfaceDirection.INPUT);
                Date endDate = new Date(); // now
                // The report window is the last hour: 1000 ms × 3600 = 3,600,000 ms before now, so
                // clicking at 12:00 gives a window from 11:00 to 12:00.
                Date startDate = new Date(endDate.getTime() - 1000L * 3600L); // 1 hour ago
                QosReportUtils.invokeReport(services, deviceSerial, startDate, endDate, qosReportParams, comparisonParams, QosReportType.INTERFACE.getDisplayName());
            }
        });
        reportMenuItem.setEnabled(true);
        popup.add(reportMenuItem);
    }

    /**
     * Collects the name of each interface the monitor model returns for the router, keeping its
     * order.
     */
    private List<String> getInterfaceNames(DeviceSerial serial) {
        List<String> interfaceNames = new ArrayList<>();
        List<InterfaceMonitorModel> interfaces = monitorModel.getInterfacesForRouter(serial);
        for (InterfaceMonitorModel interfaceModel : interfaces) {
            interfaceNames.add(interfaceModel.getName());
        }
        return interfaceNames;
    }

    private void addSnapshotMenuItems(final DeviceSerial deviceSerial, JMenu popup) {
        popup.add(new AbstractAction("Load QoS Device Snapshot") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                    }
                }
        );
        // Save and schedule both parent their dialogs on the main frame and act on the captured
        // serial.
        popup.add(new AbstractAction("Save QoS Device Snapshot") {
            @Override
            public void actionPerformed(ActionEvent e) {
                services.getQoSClientActions().handleSaveRouterSnapshot(services.getClientActions().getMainFrame(), deviceSerial);
            }
        });
        popup.add(new AbstractAction("Schedule QoS Device Snapshot") {
            @Override
            public void actionPerformed(ActionEvent e) {
                clientActions.handleScheduleRouterSnapshot(services.getClientActions().getMainFrame(), deviceSerial);
            }
        });
    }

    /**
     * Background menu for clicks that hit neither a device nor an interface. It holds only a
     * site-level reports item.
     */
    private void populateMenu(JPopupMenu popup) {
        JMenu qosMenu = new JMenu(MenuStrings.Qos.QOS);
        JMenuItem reportsMenuItem = new JMenuItem(MenuStrings.Reports.REPORTS);
        reportsMenuItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                final ClientServices clientServices = services;
                if (clientServices.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap().isEmpty()) {
                    JOptionPane.showMessageDialog(clientServices.getClientActions().getMainFrame(),
                            "No devices have been added to the application.",
                            "Unable to launch QoS Reports",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }

                // A second guard: historical devices may exist while none is currently configured,
                // and that case gets its own message.
                List<DeviceSerial> deviceSerials = services.getSdfConfigManager().getDeviceSerials();
                if (deviceSerials.isEmpty()) {
                    JOptionPane.showMessageDialog(clientServices.getClientActions().getMainFrame(),
                            "No devices are currently configured in the application.",
                            "Unable to launch QoS Reports",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                // The first configured device is used only to seed the report parameters; the
                // report opened is the SITE report, not an interface report.
                DeviceSerial deviceSerial = deviceSerials.get(0);

                QosReportParams qosReportParams = new QosReportParams(deviceSerial);
                ComparisonReportParams comparisonParams = new ComparisonReportParams(deviceSerial);
                qosReportParams.setDirection(InterfaceDirection.INPUT);
                Date endDate = new Date(); // now
                Date startDate = new Date(endDate.getTime() - 1000L * 3600L); // 1 hour ago
                QosReportUtils.invokeReport(services, deviceSerial, startDate, endDate, qosReportParams, comparisonParams, QosReportType.SITE.getDisplayName());
            }
        });
        qosMenu.add(reportsMenuItem);
        popup.add(qosMenu);
        // Unlike the device menus, which add a separator before their submenu, this one adds it
        // after, separating the QoS menu from any items that follow.
        popup.addSeparator();
    }


}

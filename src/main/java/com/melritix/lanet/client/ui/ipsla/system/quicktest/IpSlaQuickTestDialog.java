/*
 * Shows a non-modal dialog for setting up an IP SLA quick test: a device combo box (a placeholder,
 * then the IP SLA devices from IpSlaDeviceUtils) sits above an IpSlaQuickTestPanel that edits the
 * test. showQuickTestDialog disposes the last instance it opened, builds a new one and keeps it in
 * a static field. Choosing a device stores its serial in deviceSerial and passes it to the panel
 * on the event queue. The dialog also listens to the hierarchy model, adding and removing routers
 * in the combo and refreshing the panel when the selected router changes. Preview CLI renders
 * commands without saving, Save to Device hands the test to ipslaClientActions, and closing
 * removes listeners and may release capability access.
 */
package com.melritix.lanet.client.ui.ipsla.system.quicktest;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.ipsla.IpSlaDeviceUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceInfoConnection;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.MonitorModelInterfaceAddedEvent;
import com.melritix.lanet.commons.monitormodel.MonitorModelListener;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;
import com.melritix.lanet.commons.monitormodel.VlanMonitorModel;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaQuickTestDialog extends StandardDialog implements MonitorModelListener {
    
    /**
     * With no argument, log4j names the logger after the calling class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Lowest id that getFirstValidId and generateRandomId can return.
     */
    private static final int MIN_ID = 1;
    private static final int MAX_ID = Integer.MAX_VALUE;
    
    /**
     * Title shared by both constructors.
     */
    private static String TITLE = "Setup Quick Test";
    /**
     * Created on init and owned by this dialog.
     */
    private IpSlaQuickTestPanel quickTestPanel;
    
    /**
     * Index 0 holds the placeholder String and every later item is a RouterMonitorModel; the
     * handlers below tell them apart by index or by instanceof.
     */
    private JComboBox deviceCombo;
    /**
     * Instance last opened by showQuickTestDialog, disposed when the next one is opened.
     */
    private static IpSlaQuickTestDialog dialog;
    
    /**
     * Serial of the device selected in the combo, or null while the placeholder is selected; the
     * preview and save actions read it.
     */
    private DeviceSerial deviceSerial;
    private JButton okButton;
    private JButton previewCliButton;
    
    private final ClientServices services;
    private final HierarchyMonitorModel hierarchyModel;
    private final SdfConfigManager configManager;
    private final IpslaClientActions ipslaClientActions;
    
    /**
     * Passed to the panel, which attaches a topology listener that the close, cancel and save
     * paths remove.
     */
    private BasicSelectionContext<Set> topologySelectionManager;
    private String interfaceIp;
    /**
     * When true, closing the window releases CONFIGURE_REMOTE_DEVICE_ADVANCED in a background
     * thread.
     */
    private final boolean haveCapabilityAccess;
    
    public static void showQuickTestDialog(Window parent, ClientServices services, 
            BasicSelectionContext<Set> topologySelectionManager, DeviceSerial serial, 
            String interfaceIp, boolean haveCapabilityAccess) {
        // Disposing the previous dialog fires its windowClosed cleanup before the replacement is
        // built.
        if (dialog != null) {
            dialog.dispose();   
            dialog = null;
        }
        
        // StandardDialog has separate super constructors for Frame and Dialog owners, so the owner
        // type decides which private constructor runs.
        if (parent instanceof Frame)
            dialog = new IpSlaQuickTestDialog((Frame)parent, services, 
                    topologySelectionManager, serial, interfaceIp, haveCapabilityAccess);
        else if (parent instanceof Dialog)
            dialog = new IpSlaQuickTestDialog((Dialog)parent, services, 
                    topologySelectionManager, serial, interfaceIp, haveCapabilityAccess);
        
        showDialog(dialog);
    }
    
    
    private static void showDialog(StandardDialog dialog){
                     
        dialog.pack();
        // Closing from the title bar disposes the window, which fires windowClosed and runs the
        // cleanup registered in init.
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        JideSwingUtilities.centerWindow(dialog);
        dialog.setVisible(true);
        // Always-on-top is set only after the dialog has been made visible.
        dialog.setAlwaysOnTop(true);
    }
    
    private IpSlaQuickTestDialog(Frame parent, ClientServices services,
            BasicSelectionContext<Set> topologySelectionManager, DeviceSerial serial,
            String interfaceIp, boolean haveCapabilityAccess) {

        // The false argument makes the dialog non-modal, so setVisible returns at once and
        // showQuickTestDialog does not wait for it.
        super(parent, TITLE, false);

        // services and topologySelectionManager are checked before use; serial and interfaceIp may
        // be null.
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topologySelectionManager);
        
        this.services = services;
        this.configManager = services.getSdfConfigManager();
        this.hierarchyModel = services.getHierarchyMonitorModel();
        this.ipslaClientActions = services.getIpslaClientActions();
        this.topologySelectionManager = topologySelectionManager;
        this.deviceSerial = serial;
        this.interfaceIp = interfaceIp;
        this.haveCapabilityAccess = haveCapabilityAccess;

        // init must run after every field is set because it reads them, and before
        // createContentPanel, which adds the deviceCombo and quickTestPanel that init creates.
        init();
    }

    private IpSlaQuickTestDialog(Dialog parent, ClientServices services,
            BasicSelectionContext<Set> topologySelectionManager, DeviceSerial serial,
            String interfaceIp, boolean haveCapabilityAccess) {

        // Same setup as the Frame constructor, for a Dialog owner.
        super(parent, TITLE, false);
        
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(topologySelectionManager);
        
        this.services = services;
        this.configManager = services.getSdfConfigManager();
        this.hierarchyModel = services.getHierarchyMonitorModel();
        this.ipslaClientActions = services.getIpslaClientActions();
        this.topologySelectionManager = topologySelectionManager;
        this.deviceSerial = serial;
        this.interfaceIp = interfaceIp;
        this.haveCapabilityAccess = haveCapabilityAccess;

        init();
    }

    protected void init(){
        
        /// get list of Router Monitor Models
        List<RouterMonitorModel> list = IpSlaDeviceUtils.getIpSlaDevices(configManager, hierarchyModel);
        
        // The combo selects the first item added, so the placeholder starts selected.
        deviceCombo = new JComboBox();
        deviceCombo.addItem("<Select one>");

        for (RouterMonitorModel rmm : list)
            deviceCombo.addItem(rmm);

        // If the requested router is not among the listed devices, setSelectedItem leaves the
        // placeholder selected and the check below clears deviceSerial.
        if (deviceSerial == null)
            deviceCombo.setSelectedIndex(0);
        else
            deviceCombo.setSelectedItem(hierarchyModel.getRouter(deviceSerial));
        
        if (deviceCombo.getSelectedIndex() == 0)
            deviceSerial = null;

        // The panel gets the same device, possibly null, and a reference to this dialog.
        quickTestPanel = new IpSlaQuickTestPanel(services, topologySelectionManager, 
                deviceSerial, interfaceIp, this, haveCapabilityAccess);                     
        
        // add listener
        deviceCombo.addItemListener(new ItemListener(){

            // A selection change fires a DESELECTED and a SELECTED event, so this runs twice; each
            // queued task reads the field when it runs, so both hand the panel the newest serial.
            public void itemStateChanged(ItemEvent ie) { 
                
                if (deviceCombo.getSelectedIndex() > 0) {
                    RouterMonitorModel rmm = (RouterMonitorModel)deviceCombo.getSelectedItem();                     
                    deviceSerial = rmm.getSerial();
                }
                else
                    deviceSerial = null;
                
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run() {                        
                        quickTestPanel.setDeviceSerial(deviceSerial); 
                    }        
                });
            }
        });
        
        // Removed again on cancel, on a successful save and in windowClosed.
        hierarchyModel.addMonitorModelListener(IpSlaQuickTestDialog.this);
        
        // Runs after any dispose, so cancel and save also reach it, and the listener removal here
        // repeats theirs.
        addWindowListener(new WindowAdapter(){
            @Override
            public void windowClosed(WindowEvent we) {
               
                quickTestPanel.removeListenerFromTopology();
                hierarchyModel.removeMonitorModelListener(IpSlaQuickTestDialog.this);
                
                if (haveCapabilityAccess) {
                    // The release call runs off the event dispatch thread, so closing does not
                    // wait for the capability service.
                    ThreadManagement.performInThread(new Runnable(){

                        @Override
                        public void run() {
                            
                            Set<Capability> access = new HashSet<>();
                            access.add(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
                            services.getCapabilityAccessService().releaseAccess(access);
                        }           
                    },  "Releasing capability access...");
                }
            }       
        });
    }    
    
    /**
     * Scans upward from MIN_ID and returns the first number whose decimal string is missing from
     * the cached model's IP SLA ids; with ids {"1","2","4"} it returns 3. Returns null when the
     * cache holds no model, and a random id when the lookup or scan throws.
     */
    public Integer getFirstValidId(DeviceSerial deviceSerial) {
        try {
            ConfigModel model = services.getConfigModelCache().getValue(deviceSerial);
            if (model != null) {
                for (int i=MIN_ID; i<Integer.MAX_VALUE; i++) {
                    if (!model.getIpSlaIds().contains(Integer.toString(i))) {
                        return i;
                    }
                }
            } else {
                return null;
            }
        } catch (Exception exp) {
            // Any exception from the cache, including one for an unknown device, falls back to a
            // random id.
            return generateRandomId();
        }
        
        // Reached only when every value from MIN_ID up to MAX_VALUE - 1 is taken.
        return null;
    }
    
    /**
     * nextDouble lies in [0, 1), so fraction runs from 0 to 2147483646 and the result from 1 to
     * 2147483647, which fits in an int; a draw of 0.5 gives 1073741823 + 1 = 1073741824.
     */
    private Integer generateRandomId() {
        
        Random random = new Random();          
        long range = Integer.MAX_VALUE;
        long fraction = (long)(range * random.nextDouble());        
        int i = (int) (fraction + MIN_ID);        
        return i;
    } 
    
    
    
    /**
     * okButton exists only after createButtonPanel has run.
     */
    public void updateOkButton(boolean enabled) {
        okButton.setEnabled(enabled);
    }
    
    
    
    
    /**
     * Returning null leaves the dialog without a banner area.
     */
    public JComponent createBannerPanel() {
        return null;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();

        panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 6, 6));
              
        previewCliButton = new JButton("Preview CLI");
        // setAction replaces the button's text with the action name, so the label is repeated
        // here.
        previewCliButton.setAction(new AbstractAction("Preview CLI") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Builds the CLI from the device's current config model without sending
                    // anything.
                    ConfigModel model = ipslaClientActions.getConfigModel(deviceSerial);
                    
                    // Throwing here sends control to the catch block, which shows the generic
                    // error message.
                    if (model.getDeviceCapabilities() == null) {
                        throw new IllegalArgumentException("Unable to determine device capabilities.");
                    }
                                        
                    StringBuffer buffer = new StringBuffer();
                    CiscoOsType osType = model.getDeviceCapabilities().getOsType();
                    
                    // A temporary IpSlaConfigure receives the panel's current test, and its update
                    // commands are rendered for the device's OS type.
                    IpSlaConfigure configure = new IpSlaConfigure(services, deviceSerial, model);
                    configure.addIpSla(quickTestPanel, quickTestPanel.getTest());
                    
                    ConfigUtils.generateCliCommands(configure.getUpdateCommands(), buffer, osType);
                    SdfUiUtils.showModalTextDialog(IpSlaQuickTestDialog.this, "Preview CLI", buffer.toString());
                } catch (Exception exception) {
                    LOGGER.error("failed to generate CLI commands", exception);
                    
                    String message = "An error occurred while generating the CLI commands.";
                    String title = "Preview CLI";
                    
                    JOptionPane.showMessageDialog(IpSlaQuickTestDialog.this, message, title, JOptionPane.ERROR_MESSAGE);
                    
                }
            }
        });
             
        panel.add(previewCliButton, ButtonPanel.HELP_BUTTON);  
        
        // Stays disabled until updatePreviewButton(true) is called.
        previewCliButton.setEnabled(false);
        
        JButton cancelButton = new JButton("Cancel"); 
        cancelButton.setAction(new AbstractAction("Cancel"){

            // Removes both listeners before disposing; windowClosed then runs the same removals
            // and any capability release.
            public void actionPerformed(ActionEvent ae) {
                                
                quickTestPanel.removeListenerFromTopology();
                hierarchyModel.removeMonitorModelListener(IpSlaQuickTestDialog.this);
                
                IpSlaQuickTestDialog.this.dispose();
            }
            
        });
        
        panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
        
        okButton = new JButton("Save to Device");
        okButton.setAction(new AbstractAction("Save to Device") {
            
            @Override
            public void actionPerformed(ActionEvent ae) {
                
                // The topology listener is removed before the save is tried, whatever its result.
                quickTestPanel.removeListenerFromTopology();
                
                // Passes the test, the source device, the start flag, the responder option, the
                // destination device and the panel; the returned flag decides whether the dialog
                // closes.
                boolean success = ipslaClientActions.quickTestSaveToRouter(IpSlaQuickTestDialog.this, quickTestPanel.getTest(), deviceSerial, 
                        quickTestPanel.isStartTest(), quickTestPanel.getSetupResponderOnDest(), quickTestPanel.getDestDeviceSerial(), 
                        quickTestPanel);
                        
                // On success the dialog stops listening to the hierarchy and is disposed. On
                // failure it stays open.
                if (success) {
                    
                    hierarchyModel.removeMonitorModelListener(IpSlaQuickTestDialog.this);                                                
                    dispose();
                }
            }
        });
        
        panel.addButton(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        // Disabled until updateOkButton(true) is called.
        okButton.setEnabled(false);
        return panel;
    }

    /**
     * Puts the device row above the quick test panel; deviceCombo and quickTestPanel come from
     * init.
     */
    public JComponent createContentPanel() {
        
                        
        JPanel devicePanel = new JPanel();
       
        devicePanel.setLayout(new BorderLayout());
        devicePanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8));
        devicePanel.add(new JLabel("Device "), BorderLayout.WEST);
        devicePanel.add(deviceCombo, BorderLayout.CENTER); 
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
       
        panel.add(devicePanel, BorderLayout.NORTH);
        panel.add(quickTestPanel, BorderLayout.CENTER);        
        
        return panel;  
    }
    
    
   @Override
    public void routerAdded(RouterMonitorModel router) {
        
        if (ipslaClientActions.isDeviceIpSlaCapable(this, router.getSerial())) {

            for (int i=0; i<deviceCombo.getItemCount(); i++) {
                if (deviceCombo.getItemAt(i) instanceof RouterMonitorModel) {                
                    RouterMonitorModel rmm = (RouterMonitorModel)deviceCombo.getItemAt(i);
                       
                    if ((rmm.getHostName().compareTo(router.getHostName()) > 0)) { 
                                            
                        deviceCombo.insertItemAt(router, i);
                        return;
                    }                  
                }            
            }
            
            deviceCombo.addItem(router);
        }
    }
    
    
    @Override
    public void routerRemoved(DeviceSerial serial) {
      
        for (int i=0; i<deviceCombo.getItemCount(); i++) {

            Object obj = deviceCombo.getItemAt(i);
            
            if (obj instanceof RouterMonitorModel) {
                RouterMonitorModel rmm = (RouterMonitorModel)obj;
               
                if (rmm.getSerial().equals(serial)) {
                    deviceCombo.removeItemAt(i);
                    return;
                }
            }
        }
    }  
    
    /**
     * Ignored, like the other empty handlers below; only router add, remove and status changes and
     * interface add and remove affect this dialog.
     */
    @Override
    public void interfaceStatusChanged(DeviceSerial serial, InterfaceMonitorModel interfaceModel) {
    }  
    
    @Override
    public void routerStatusChanged(RouterMonitorModel router, DeviceSerial serial) {
    
        if (deviceCombo.getSelectedItem() instanceof RouterMonitorModel) {
            RouterMonitorModel rmm = (RouterMonitorModel)deviceCombo.getSelectedItem();

            if (rmm.getSerial().equals(serial)) {                            
                if ((ipslaClientActions.isDeviceIpSlaCapable(this, serial)))
                    quickTestPanel.setDeviceSerial(serial); 
            }
        }
          
    }
    
   
    @Override
    public void interfaceAdded(DeviceSerial serial, List<MonitorModelInterfaceAddedEvent> addedInterfaces) {

        if (deviceCombo.getSelectedItem() instanceof RouterMonitorModel) {
            RouterMonitorModel rmm = (RouterMonitorModel)deviceCombo.getSelectedItem();

            if (rmm.getSerial().equals(serial)) {                            
                if ((ipslaClientActions.isDeviceIpSlaCapable(this, serial)))
                    quickTestPanel.setDeviceSerial(serial); 
            }
        }
    }
    
    @Override
    public void interfaceRemoved(DeviceSerial serial, String interfaceName) {
                        
        if (deviceCombo.getSelectedItem() instanceof RouterMonitorModel) {
            RouterMonitorModel rmm = (RouterMonitorModel)deviceCombo.getSelectedItem();                     

            if (rmm.getSerial().equals(serial)) {
                if ((ipslaClientActions.isDeviceIpSlaCapable(this, serial)))
                    quickTestPanel.setDeviceSerial(serial); 
            }
        } 
    }

    @Override
    public void interfaceInfoChanged(DeviceSerial serial,
            InterfaceMonitorModel interfaceModel) {
    }




    @Override
    public void routeMapChanged(DeviceSerial serial, String ifName,
            RouteMapMonitorModel routeMap) {
        
    }




    @Override
    public void interfaceRouterMonitorModelConfigurationChanged(RouterMonitorModel router) {
    }

    @Override
    public void servicePolicyChanged(DeviceSerial serial, String ifName, ServicePolicyMonitorModel policy, InterfaceDirection dir) {

    }

    @Override
    public void vlanAdded(DeviceSerial serial, VlanMonitorModel vlan) {
    }

    @Override
    public void vlanRemoved(DeviceSerial serial, VlanMonitorModel vlan) {
    }

    @Override
    public void vlanChanged(DeviceSerial serial, VlanMonitorModel vlan) {
    }

    @Override
    public void interfaceConnectionsChanged(Map<DeviceSerial, Map<Integer, InterfaceInfoConnection>> changedDeviceIfConnectionsMap) {
        
    }
    
    /**
     * previewCliButton exists only after createButtonPanel has run.
     */
    public void updatePreviewButton(boolean enabled) {
        previewCliButton.setEnabled(enabled);
    }
}

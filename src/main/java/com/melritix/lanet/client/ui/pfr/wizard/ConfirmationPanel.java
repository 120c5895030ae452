/*
 * Shows a read-only summary of a PFR wizard's settings: setters fill three text fields and two
 * device lists, and the Preview CLI button turns the wizard's configuration object into per-device
 * domain entities, builds a CLI preview for each and opens them in a viewer dialog. Config models
 * come first from a cache filled through loadConfigModels. Serials missing from that cache are
 * fetched behind a progress window before the previews are built. Fetched models go into a local
 * map only, so each press fetches the still-missing models again.
 */
package com.melritix.lanet.client.ui.pfr.wizard;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.configure.ConfigModelsCliViewerDialog;
import com.melritix.lanet.client.ui.netflow.configure.ConfigModelsLoader;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.domain.device.DeviceInfo;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfirmationPanel extends JPanel {

    private static final Logger LOGGER = LogManager.getLogger();

    private final ClientServices services;
	private final PfrConfigurationObject configObject;

	/**
	 * Cache of config models keyed by device serial, filled only by loadConfigModels. The preview
	 * reads it to skip server fetches but never writes to it.
	 */
	private final Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap;

	private final JTextField txtDomain;

	private final JTextField txtVrf;

    private final JTextField txtHubMc;

    private final JList<DeviceInfo> hubBorderRoutersList;
    private final DefaultListModel<DeviceInfo> hubBorderRoutersListModel;

    private final JList<DeviceInfo> branchBorderRoutersList;
    private final DefaultListModel<DeviceInfo> branchBorderRoutersListModel;

	/**
	 * Create the panel.
	 */
	public ConfirmationPanel(ClientServices clientServices, PfrConfigurationObject configObject) {

        this.services = clientServices;
		deviceSerialToConfigModelMap = new HashMap<>();

		this.configObject = configObject;

		// Column 0 holds the right-aligned labels and column 1 grows horizontally. The fourth and
		// fifth rows, the two device lists, grow vertically, and the button sits in the last row.
		setLayout(new MigLayout("", "[right][grow]", "[][][][grow][grow][]"));

		JLabel lblDomain = new JLabel("Domain:");
		add(lblDomain, "cell 0 0");

		// The fields show placeholder text ("default", "N/A") until the setters run. They are not
		// editable because the panel only confirms choices made earlier.
		txtDomain = new JTextField("default");
		txtDomain.setEditable(false);
		add(txtDomain, "cell 1 0,growx");

		JLabel lblVrf = new JLabel("VRF:");
		add(lblVrf, "cell 0 1");

		txtVrf = new JTextField("default");
		txtVrf.setEditable(false);
		add(txtVrf, "cell 1 1,growx");

		JLabel lblHubMc = new JLabel("Hub MC:");
		add(lblHubMc, "cell 0 2");

        txtHubMc = new JTextField("N/A");
		txtHubMc.setEditable(false);
		add(txtHubMc, "cell 1 2,growx");

		JLabel lblHubBr = new JLabel("Hub BR:");
		add(lblHubBr, "cell 0 3,aligny top");

		hubBorderRoutersListModel = new DefaultListModel<>();
        hubBorderRoutersList = new JList<>(hubBorderRoutersListModel);
        // Each list gets its own renderer instance. It shows a device by system name or host name
        // according to the client preference, instead of by the DeviceInfo's toString.
        hubBorderRoutersList.setCellRenderer(new DeviceInfoComboBoxRenderer(this.services.getHistoricalDeviceInfoService(), this.services.getClientPreferences()));
        final JScrollPane hubBorderRoutersPane = new JScrollPane(hubBorderRoutersList);
        add(hubBorderRoutersPane, "cell 1 3,grow");

		JLabel lblBranch = new JLabel("Branch:");
		add(lblBranch, "cell 0 4,aligny top");

        branchBorderRoutersListModel = new DefaultListModel<>();
        branchBorderRoutersList = new JList<>(branchBorderRoutersListModel);
        branchBorderRoutersList.setCellRenderer(new DeviceInfoComboBoxRenderer(this.services.getHistoricalDeviceInfoService(), this.services.getClientPreferences()));
        final JScrollPane branchListPane = new JScrollPane(branchBorderRoutersList);
        add(branchListPane, "cell 1 4,grow");

        final JButton btnPreviewCli = new JButton("Preview CLI");
        btnPreviewCli.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                previewCliForDevices();
            }

        });
        add(btnPreviewCli, "cell 1 5");
	}

	/**
	 * Runs on the event thread from the button. Any exception from conversion, loading or preview
	 * generation is caught at the end, logged and shown as an error message box, so it never
	 * reaches Swing's handler.
	 */
	private void previewCliForDevices() {
        try {
            // Get parent window for possible dialogs
            final Window parent = SwingUtilities.getWindowAncestor(ConfirmationPanel.this);

            // Convert the configuration object to PFR domain entities per device
            final Map<DeviceSerial, IwanDomainEntity> domainEntities = PfrUiCliConverterUtils
                    .convertPfrConfigObjects(configObject, services);

            // Gather all the text in a map
            final Map<DeviceSerial, String> deviceToCliMap = new HashMap<>();

            // Get the required serials obtained from the converter
            final Set<DeviceSerial> deviceSerialsRequired = domainEntities.keySet();

            // Step 0: check for any loaded config models
            final List<DeviceSerial> deviceSerialsToPoll = new ArrayList<>();
            // Only serials without a cached model are polled. For example, three required devices
            // with two already cached leads to one serial being loaded.
            for (final DeviceSerial deviceSerial : deviceSerialsRequired) {
                ConfigModel configModel = deviceSerialToConfigModelMap.get(deviceSerial);
                if (configModel == null) {
                    deviceSerialsToPoll.add(deviceSerial);
                }
            }

            // A copy of the cache, so fetched models can be merged in without changing the field.
            Map<DeviceSerial, ConfigModel> loadedConfigModels = new HashMap<>();
            loadedConfigModels.putAll(deviceSerialToConfigModelMap);

            // Step 1: query config models from server
            if (!deviceSerialsToPoll.isEmpty()) {
                final ImmutablePair<Boolean, Map<DeviceSerial, ConfigModel>> cancelledOrMap =
                        ConfigModelsLoader.showProgressWindow(deviceSerialsToPoll, services.getConfigModelCache(),
                                services.getSdfConfigManager(), parent, "Loading config models...", true);
                // A true first element means the user cancelled the progress window. The preview
                // still continues with the cached models only, and each uncached device then gets
                // the error text in step 2 instead of aborting the whole preview.
                if (!cancelledOrMap.getFirst()) {
                    loadedConfigModels.putAll(cancelledOrMap.getSecond());
                }
            }

            // Step 2: generate the CLI preview for each device
            for (final Map.Entry<DeviceSerial, IwanDomainEntity> entry : domainEntities.entrySet()) {
                final DeviceSerial serial = entry.getKey();
                final IwanDomainEntity domainEntity = entry.getValue();
                final ConfigModel configModel = loadedConfigModels.get(serial);
                if (configModel != null) {
                    final String cliPreview = PfrConfigEditor.getCliPreview(serial, domainEntity, configModel);
                    // A null or empty preview means no difference was found. The device still gets
                    // a placeholder entry so it appears in the viewer.
                    if (cliPreview == null || cliPreview.isEmpty()) {
                        deviceToCliMap.put(serial, "N/A - No changes found, no CLI to be pushed");
                    }
                    else {
                        deviceToCliMap.put(serial, cliPreview);
                    }
                }
                else {
                    // Store an error message for this device
                    deviceToCliMap.put(serial, "Error! ConfigModel was found null!");
                    // Every device from the converter still gets an entry, so the viewer lists all
                    // of them, including those whose model could not be loaded.
                    LOGGER.warn(String.format("ConfigModel was null for %s", serial.getSerialString()));
                }
            }

            // Step 3: load the gathered text into another dialog for viewing.
            ConfigModelsCliViewerDialog.showDialog(SwingUtilities.getWindowAncestor(ConfirmationPanel.this),
                    deviceToCliMap, services);
        }
        catch (Exception exception) {
            // Catches every exception from the steps above, so a failing converter or loader
            // results in one error dialog and no viewer.
            LOGGER.error("Failed to generate CLI commands", exception);

            String message = "An error occurred while generating the CLI commands.";
            String title = "Preview CLI";
            JOptionPane.showMessageDialog(ConfirmationPanel.this, message, title, JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
	 * Sets the domain text
	 *
	 * @param domain domain
     */
	public void setDomain(String domain) {
		txtDomain.setText(domain);
	}

	/**
	 * Sets the vrf text
	 *
	 * @param vrf vrf
     */
	public void setVrf(String vrf) {
		txtVrf.setText(vrf);
	}

	/**
	 * Sets the hub master controller text
	 *
	 * @param hubMasterController hubMasterController
     */
    public void setHubMasterController(final DeviceInfo hubMasterController) {
        // Displays the device's formatted address rather than its name. A null argument throws a
        // NullPointerException here.
        txtHubMc.setText(hubMasterController.getAddress().format());
	}

	/**
	 * Sets the hub border routers text
	 * 
	 * @param hubBorderRouters hubBorderRouters
	 */
	public void setHubBorderRouters(final List<DeviceInfo> hubBorderRouters) {
        // Clearing first makes each call replace the list instead of appending to it. Devices are
        // shown in the order given.
        hubBorderRoutersListModel.clear();
	    for (final DeviceInfo device : hubBorderRouters) {
	        hubBorderRoutersListModel.addElement(device);
        }
	}

	/**
	 * Sets the branches text
	 *
	 * @param branchBorderRouters branchBorderRouters
	 */
	public void setBranchBorderRouters(final List<DeviceInfo> branchBorderRouters) {
        branchBorderRoutersListModel.clear();
        for (final DeviceInfo device : branchBorderRouters) {
            branchBorderRoutersListModel.addElement(device);
        }
	}

	/**
	 * Merges the given models into the cache. A serial already present is overwritten, and other
	 * entries stay. Models loaded here before the preview runs mean those devices are not polled.
	 */
	public void loadConfigModels(Map<DeviceSerial, ConfigModel> deviceSerialToConfigModelMap) {
	    this.deviceSerialToConfigModelMap.putAll(deviceSerialToConfigModelMap);
    }

}

package com.melritix.lanet.client.nbar.custom.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.nbar.custom.NBARPortMap;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.Callable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManagePortsFrame extends JFrame {

	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices clientServices;
	private final ClientPreferences clientPreferences;
	private final Frame parent;
	private final DeviceSerial deviceSerial;
	private final DeviceInfo deviceInfo;
	private JTabbedPane tabbedPane;
	private final ManageApplicationPortsTab manageAppPortsTab;
	private final ShowUnknownPortsTab showUnknownPortsTab;
	private final NBARPortMap nbarPortMap;
	private boolean isNbarSupported = true;

	public static final int MANAGE_APPLICATION_PORTS_INDEX = 0;
	public static final int SHOW_UNKNOWN_PORTS_INDEX = 1;

	private boolean errorEncountered;
	private boolean debugAlreadyRunning;

	public ManagePortsFrame(ClientServices clientServices, ClientPreferences clientPreferences, Frame parent, String title, int focusTab, final DeviceSerial deviceSerial, boolean haveCapabilityAccess)
			throws Exception {
		super(title);

		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(clientPreferences);
		ValidationUtils.checkNull(deviceSerial);

		this.clientServices = clientServices;
		this.clientPreferences = clientPreferences;
		this.parent = parent;
		this.deviceSerial = deviceSerial;
		
		deviceInfo = this.clientServices.getSdfConfigManager().getDeviceInfo(this.deviceSerial);

		final ConfigModelCache configModelCache = clientServices.getConfigModelCache();
		final NBARPortMap nbarPortMap = UiUtils.runWithProgressWindow(new Callable<NBARPortMap>() {
			@Override
			public NBARPortMap call() throws Exception {
				NBARPortMap nbarPortMap = new NBARPortMap(configModelCache, deviceSerial);
				nbarPortMap.refreshProtocolPortMapping();
				return nbarPortMap;
			}
		}, parent, "Loading application information...");

		this.nbarPortMap = nbarPortMap;

		// Start the unclassified ports debug unless it is already running
		try {
			UiUtils.runWithProgressWindowDocumentModal(new Callable<Object>() {
				@Override
				public Void call() throws Exception {
					if (clientServices.getNbarPortManager().isDebugRunning(deviceSerial)) {
						debugAlreadyRunning = true;
						throw new Exception("Debug process already running.");
					}
					clientServices.getNbarPortManager().startDebugUnclassified(deviceSerial);
					return null;
				}
			}, parent, "Starting debug process...");
		} catch (ConnectionUnconfiguredException cue) {
			throw cue;
		} catch (UnexpectedResponseException ure) {
			errorEncountered = false;
			isNbarSupported = false;
		} catch (Exception ex) {
			if (!debugAlreadyRunning) {
				errorEncountered = true;
				final String msg = "Unable to start unclassified ports debug:\n" + ex.getMessage();
				JOptionPane.showMessageDialog(parent, msg);
				throw ex;
			} else {
				JOptionPane.showMessageDialog(parent, ex.getMessage());
			}
		}

		SDFGUIHelper.centerWindow(this);

		manageAppPortsTab = new ManageApplicationPortsTab(clientServices, clientPreferences, this, haveCapabilityAccess);
		showUnknownPortsTab = new ShowUnknownPortsTab(clientServices, clientPreferences, this, haveCapabilityAccess);

		setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

		setSize(new Dimension(500, 500));
		setMinimumSize(new Dimension(500, 500));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(createContentPanel(), BorderLayout.CENTER);
		getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

		setTitle(title);

		if (focusTab == SHOW_UNKNOWN_PORTS_INDEX)
			showShowUnknownPortsTab();
		else
			showManageApplicationPortsTab();

		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent windowEvent) {
				close();
			}
		});

	}

	public boolean errorEncountered() {
		return errorEncountered || showUnknownPortsTab.errorEncountered();
	}

	public JComponent createButtonPanel() {
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		JButton closeButton = new JButton(new CloseAction());
		closeButton.setText("Close");
		panel.addButton(closeButton, ButtonPanel.CANCEL_BUTTON);

		return panel;
	}

	public JComponent createContentPanel() {
		JPanel panel = new JPanel(new BorderLayout());

		tabbedPane = new JTabbedPane();
		panel.add(tabbedPane, BorderLayout.CENTER);

		tabbedPane.addTab("Manage Application Recognition (NBAR)", manageAppPortsTab);
		tabbedPane.addTab("Show Unknown Application Ports", showUnknownPortsTab);
		tabbedPane.addChangeListener(changeListener);

		return panel;
	}

	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent changeEvent) {
			JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
			int index = sourceTabbedPane.getSelectedIndex();
			if (index == 1 && isNbarSupported == false) {
				JOptionPane.showMessageDialog(UiUtils.getParentWindow(ManagePortsFrame.this), "This functionality is not supported for this Device");
				showManageApplicationPortsTab();
			}
		}
	};

	private void showManageApplicationPortsTab() {
		tabbedPane.setSelectedIndex(MANAGE_APPLICATION_PORTS_INDEX);
	}

	private void showShowUnknownPortsTab() {
		tabbedPane.setSelectedIndex(SHOW_UNKNOWN_PORTS_INDEX);
	}

	public NBARPortMap getNbarPortMap() {
		return nbarPortMap;
	}

	public DeviceSerial getDeviceSerial() {
		return deviceSerial;
	}

	public ManageApplicationPortsTab getManageAppPortsTab() {
		return manageAppPortsTab;
	}

	public ShowUnknownPortsTab getShowUnknownPortsTab() {
		return showUnknownPortsTab;
	}

	private void close() {
		final String message = "Closing the Manage Ports dialog will stop the NBAR debug process. All data collected in the Show Unknown Ports tab will be lost.\n";
		final boolean shouldClose = !clientPreferences.getConfirmDlgPreference("clsoeManagePorts") || SDFConfirmDialog.showSDFConfirmationDialog(clientPreferences,
				UiUtils.getParentWindow(this), "clsoeManagePorts", message, "Warning") == JOptionPane.YES_OPTION;

		if (shouldClose) {
			try {
				UiUtils.runWithProgressWindowDocumentModal(new Callable<Void>() {
					public Void call() throws Exception {
						clientServices.getNbarPortManager().stopDebugUnclassified(deviceSerial);
						return null;
					}
				}, parent, "Stopping unclassified ports debug...");
			} catch (UnexpectedResponseException ure) {
			} catch (Exception e) {
				JOptionPane.showMessageDialog(UiUtils.getParentWindow(this), "Unable to stop unclassified ports debug.\n" + e.getMessage());
			}
			dispose();
		}
	}

	private class CloseAction extends ActionBean {
		@Override
		public void actionPerformed(ActionEvent event) {
			close();
		}
	}

	/**
	 * Returns the number of user defined protocols allowed for the device's IOS version.
	 */
	public int getProtocolMaxCount() {
		if(deviceInfo == null) {
			return NBARPortMap.getProtocolMaxCount();
		}
		if (deviceInfo.getIosVersion().getMajorNumber() >= 15) {
			return Integer.MAX_VALUE;
		}
		return NBARPortMap.getProtocolMaxCount(); // default value 
	}

}

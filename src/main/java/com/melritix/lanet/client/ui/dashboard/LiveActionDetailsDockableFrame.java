/*
 * Dockable panel that shows details for whatever is selected elsewhere. It switches among an empty
 * home card and device, interface and group detail panels held in a CardLayout, with the home card
 * added first so it shows until a selection arrives. selectionChanged reads the new
 * SelectionManagerEvent, checks the identifiers its type needs, hands them to the matching panel
 * and then shows that card. The device panel is the only one with an active state: showing a
 * device activates it, while showing a group or interface closes it.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.jidesoft.docking.DockableFrame;
import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.topology.groups.GroupIdentifier;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Frame in which are displayed the QoS node details
 *
 */
public class LiveActionDetailsDockableFrame extends DockableFrame implements SelectionListener<SelectionManagerEvent> {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * These card names are used both when the panels are added and in showCard, and they must
	 * match for layout.show to switch cards.
	 */
	private static final String HOME_PANEL = "Home";
	private static final String DEVICE_PANEL = "Device";
	private static final String INTERFACE_PANEL = "Interface";
	private static final String GROUP_PANEL = "Group";
	
	private LiveActionDeviceDetailsPanel deviceDetailsPanel;
	private LiveActionInterfaceDetailsPanel interfaceDetailsPanel;
	private LiveActionGroupDetailsPanel groupDetailsPanel;

	private JPanel detailPanel;
	
	private final ClientServices services;
	
	public LiveActionDetailsDockableFrame(String key, ClientServices services) {
		super(key, SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/device.png"));
		ValidationUtils.checkNull(services);
		
		this.services = services;
		setShowContextMenu(false);
		
		String osName = System.getProperty("os.name");
		// The title bar is hidden when os.name, lowercased, contains "mac".
		if (osName != null && osName.toLowerCase().contains("mac")) {
			setShowTitleBar(false);
		}
		
		HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
		SdfConfigManager configManager = services.getSdfConfigManager();
		
		deviceDetailsPanel = new LiveActionDeviceDetailsPanel(configManager, monitorModel, services);
		
		interfaceDetailsPanel = new LiveActionInterfaceDetailsPanel(services, monitorModel);
		
		groupDetailsPanel = new LiveActionGroupDetailsPanel(this.services);
		
		// Init details panel
		detailPanel = new JPanel(new CardLayout());
		
		// Add empty panel for the home page
		detailPanel.add(new JPanel(), HOME_PANEL);
		
		// Add detailed panels
		detailPanel.add(deviceDetailsPanel, DEVICE_PANEL);
		detailPanel.add(interfaceDetailsPanel, INTERFACE_PANEL);
		detailPanel.add(groupDetailsPanel, GROUP_PANEL);

		setLayout(new BorderLayout());
		add(detailPanel, BorderLayout.CENTER);
		
	}

	/* (non-Javadoc)
	 * @see com.melritix.commons.ui.selection.SelectionListener#selectionChanged(com.melritix.commons.ui.selection.SelectionEvent)
	 */
	@Override
	public void selectionChanged(final SelectionEvent<SelectionManagerEvent> event) {
		final SelectionManagerEvent sme = event.getNewSelection();

		// A null new selection leaves the current card unchanged.
		if (sme != null){
			final DeviceSerial serial = sme.getDeviceSerial();
			final String interName = sme.getInterfaceName();
			final GroupIdentifier groupId = sme.getGroupId();
		
			switch (sme.getType()){
				case HOME:
					showCard(HOME_PANEL);
					break;
					
				case DEVICE: {
					// A missing identifier only logs a warning and returns, leaving the previous
					// card and the panel contents in place.
					if (serial == null){
						LOGGER.warn("Device serial in selection event is null");
						return;
					}
					
					setDevice(serial);
					
					break;
				}
				
				case INTERFACE:{
					if (serial == null){
						LOGGER.warn("Device serial in selection event is null");
						return;
					}
					
					if (interName == null){
						LOGGER.warn("Interface name in selection event is null");
						return;
					}
					
					setInterface(serial, interName);
					
					break;
				}
				case GROUP:{
					if (groupId == null){
						LOGGER.warn("Group bean in selection event is null"); 
						return;
					}
					setGroup(groupId);
					break;
				}
				// Any other selection type is ignored.
				default:
					break;
			}
		}
	}
	
	/**
	 * Only the device panel is told about the active state; the interface and group panels are
	 * not.
	 */
	public void setActiveState(boolean active) {
		deviceDetailsPanel.setActive(active);
	}
	
	private void setGroup(GroupIdentifier groupId) {
		groupDetailsPanel.setGroup(groupId);
		// The device panel is closed whenever the group or interface card is shown, while HOME
		// leaves it as it was.
		deviceDetailsPanel.close();
		showCard(GROUP_PANEL);
	}
	
	private void setDevice(DeviceSerial deviceSerial) {
		// The device is set before the panel is activated and before its card is shown.
		deviceDetailsPanel.setDevice(deviceSerial);
		setActiveState(true);
		showCard(DEVICE_PANEL);
	}
	
	private void setInterface(DeviceSerial deviceSerial, String interfaceName) {
		// Logs the calling thread at info level on every interface selection.
		LOGGER.info("setInterface" + Thread.currentThread());
		interfaceDetailsPanel.setInterface(deviceSerial, interfaceName);
		deviceDetailsPanel.close();
		showCard(INTERFACE_PANEL);
	}

	private void showCard(String cardName) {
		CardLayout layout = (CardLayout)detailPanel.getLayout();
		layout.show(detailPanel, cardName);
		
		// Repaints the card container after the switch so the newly shown card is drawn.
		detailPanel.repaint();
	}

}

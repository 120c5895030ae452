/*
 * Panel for picking the node, entering the target IPv4 address and setting SNMP credentials
 * through an embedded SnmpCredentialPanel. Typing in the IP field or changing the node runs
 * ModelUpdater, which reparses both into ipAddress and nodeId and tells the registered listeners
 * whether the whole panel is valid. The panel also listens to the credential panel and passes on
 * its events as VALID_INFO or INVALID_INFO with this panel as the source. validInfo and
 * getSnmpConnectionInfo read the parsed fields, not the raw text, so they reflect the field only
 * after updateModel has run. updateSnmpConnectInfo and updateNodeId load an existing configuration
 * into the controls, and in edit mode they lock the address and node.
 */
package com.melritix.lanet.client.ui.wizard.component;

import com.jidesoft.swing.JideBoxLayout;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.page.AbstractModelUpdater;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SnmpConnectionPanel extends JPanel implements WizardPanelListener
{
	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices clientServices;

	private final Window parent;
	private final SnmpCredentialPanel snmpCredentialPanel;
	protected JTextField hostIpTxt;
	private JComboBox<NodeInfo> nodeCombo;

	/**
	 * Holds the last parsed IP text; stays null while the field is empty or cannot be parsed.
	 */
	private Ipv4Address ipAddress = null;
	/**
	 * Starts as the first combo item's id once initComponents has run, and is refreshed from the
	 * selection by updateModel.
	 */
	private NodeId nodeId = null;

	/**
	 * Set from the type of the last event that came from the credential panel.
	 */
	private boolean validCredentials=false;
	
	
	/**
	 * Notified in registration order; null entries are refused by addWizardPanelListener.
	 */
	private final List<WizardPanelListener> wizardPanelListeners = new ArrayList<WizardPanelListener>();
	
	

	

	/**
	 * Creates the SNMP connection panel.
	 * 
	 * @param clientServices
	 */
	public SnmpConnectionPanel(final ClientServices clientServices, final Window parent, final boolean allowNoSnmpOption) {
		ValidationUtils.checkNull(clientServices);
		ValidationUtils.checkNull(parent);

		this.clientServices = clientServices;
		this.parent = parent;


		// The credential panel must exist before initComponents, which places it in the center
		// panel.
		snmpCredentialPanel = new SnmpCredentialPanel(this.clientServices, this.parent,allowNoSnmpOption, true);
		initComponents();
		
		snmpCredentialPanel.addWizardPanelListener(this);

		// Listeners are attached only after initComponents, because the field and combo are null
		// until then.
		hostIpTxt.getDocument().addDocumentListener(new ModelUpdater());
		
		nodeCombo.addActionListener(new ModelUpdater());

	}

	private void initComponents() {
		JLabel nodeLabel = new JLabel("Node");
		nodeLabel.setMinimumSize(new Dimension(120, 22));
		nodeLabel.setPreferredSize(new Dimension(120, 22));
		
		nodeCombo = new JComboBox<NodeInfo>();
		nodeCombo.setMinimumSize(new Dimension(290, 22));
		nodeCombo.setPreferredSize(new Dimension(290, 22));
		final List<NodeInfo> nodeInfos = clientServices.getNodeManager().getNodeInfos();
		// Sorts the node manager's list in place so local nodes come first and the others follow
		// by name.
		Collections.sort(nodeInfos, new Comparator<NodeInfo>() {
			@Override
			public int compare(NodeInfo node1, NodeInfo node2) {
				if (node1.isLocal()) {
					return -1;
				}
				if (node2.isLocal()) {
					return 1;
				}
				return node1.getName().compareTo(node2.getName());
			}
		});
		
		for(final NodeInfo node : nodeInfos)
		{
			nodeCombo.addItem(node);
		}
		
		// JComboBox selects the first item added, so nodeId starts as the first node in the sorted
		// order; this needs at least one node.
		nodeId=((NodeInfo) nodeCombo.getSelectedItem()).getNodeId();
		nodeCombo.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// Shows the node's name instead of its toString text.
				JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value instanceof NodeInfo) {
					label.setText(((NodeInfo) value).getName());
				} else {
					label.setText(value.toString());
				}
				return label;
			}
		});
		
		JPanel nodePanel = new JPanel();
		nodePanel.setLayout(new JideBoxLayout(nodePanel, JideBoxLayout.X_AXIS));
		nodePanel.add(nodeLabel, JideBoxLayout.FIX);
		nodePanel.add(nodeCombo, JideBoxLayout.FIX);
		
		JLabel hostIpLabel = new JLabel("IP Address");
		hostIpLabel.setMinimumSize(new Dimension(120, 22));
		hostIpLabel.setPreferredSize(new Dimension(120, 22));
		

		hostIpTxt = new JTextField() {
			@Override
			public void addNotify() {
				// Asks for focus once the field becomes displayable, so the IP field has the
				// cursor when the panel is first shown.
				super.addNotify();
				requestFocusInWindow();
			}
		};
		hostIpTxt.setMinimumSize(new Dimension(290, 22));
		hostIpTxt.setPreferredSize(new Dimension(290, 22));
		
		JPanel ipPanel = new JPanel();
		ipPanel.setLayout(new JideBoxLayout(ipPanel, JideBoxLayout.X_AXIS));
		ipPanel.add(hostIpLabel, JideBoxLayout.FIX);
		ipPanel.add(hostIpTxt, JideBoxLayout.FIX);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BorderLayout());
		centerPanel.add(snmpCredentialPanel, BorderLayout.CENTER);

		setPreferredSize(new Dimension(460, 400));
		// Stacks the node row, the IP row and the credentials vertically with a 10-pixel gap; FIX
		// keeps each row at its preferred size.
		this.setLayout(new JideBoxLayout(this, JideBoxLayout.Y_AXIS, 10));

		this.add(nodePanel, JideBoxLayout.FIX);
		this.add(ipPanel, JideBoxLayout.FIX);
		this.add(centerPanel, JideBoxLayout.FIX);
	}

	public void addWizardPanelListener(final WizardPanelListener panelListener) {
		if (panelListener == null) {
			throw new IllegalArgumentException("panelListener is null");
		}
		wizardPanelListeners.add(panelListener);
	}
	public boolean validInfo() {
		// In no-SNMP mode the panel counts as valid whatever the IP field or node holds.
		if (isNotUsingSnmpSettings())
		{
			return true;
		}
		if (ipAddress == null)
		{
			return false;
		}
		if (nodeId == null)
		{
			return false;
		}
		if (!snmpCredentialPanel.validInfo())
		{
			return false;
		}
		return true;
	}

	public void updateModel()
	{
		ipAddress = null;
		if (!hostIpTxt.getText().isEmpty())
		{
			try
			{
				// The text is trimmed before parsing; a parse failure leaves ipAddress null, and
				// validInfo then reports the panel invalid.
				ipAddress = Ipv4Address.parse(hostIpTxt.getText().trim());
			}
			catch (ParseException ex)
			{
				ipAddress = null;
			}
		}
		nodeId = ((NodeInfo) nodeCombo.getSelectedItem()).getNodeId();
	}

	
	public boolean isNotUsingSnmpSettings()
	{
		return snmpCredentialPanel.isNotUsingSnmpSettings();
	}
	public boolean isLiveSensorDevice()
	{
		return snmpCredentialPanel.isLiveSensorDevice();
	}
	public void setNotUsingSnmpSettings(final boolean noSnmpSettings)
	{
		snmpCredentialPanel.setNotUsingSnmpSettings(noSnmpSettings);
	}
	public boolean usingDefaultSettings()
	{
		return snmpCredentialPanel.usingDefaultSettings();
	}
	
	
	
	
	public SnmpConnectionInfo getSnmpConnectionInfo() {
		if (isNotUsingSnmpSettings())
		{
			return null;
		}

		// Returns null when the address, the node or the credentials are not valid, and also when
		// the credential panel gives no settings; otherwise the settings are bound to the parsed
		// address.
		if (!validInfo() || !(snmpCredentialPanel.validInfo()))
		{
			return null;
		}

		SnmpConnectionSettings snmpConnectionSettings = snmpCredentialPanel.getSnmpConnectionSettings();
		if (snmpConnectionSettings != null) {
			SnmpConnectionInfo snmpConnectInfo = snmpConnectionSettings.getConnectionInfo(ipAddress);
			return snmpConnectInfo;
		}

		return null;
	}
	
	

	public void updateSnmpConnectInfo(final SnmpConnectionInfo passedSnmpConnectionInfo, final boolean usingDefault, final boolean isLiveSensor, final boolean editMode, final IpAddress addressIfNoSnmp)
	{
		// No connection info and no defaults means the device has no SNMP: the credentials are
		// cleared and no-SNMP mode is switched on. No info with defaults only clears the
		// credentials. In both cases ipAddress keeps its earlier value.
		if ((passedSnmpConnectionInfo == null) && (usingDefault == false))
		{
			snmpCredentialPanel.updateSnmpCredentials(null);
			snmpCredentialPanel.setNotUsingSnmpSettings(true);
		}
		else if ((passedSnmpConnectionInfo == null) && (usingDefault == true))
		{
			snmpCredentialPanel.updateSnmpCredentials(null);
		}
		else if (isLiveSensor)
		{
			snmpCredentialPanel.setToLiveSensorSettings(true);
		}
		else
		{
			// Only this branch takes the address from the passed info; default settings load as
			// null credentials, and anything else loads the passed settings.
			SnmpConnectionSettings passedConnectionSettings = passedSnmpConnectionInfo.getSettings();
			this.ipAddress = passedSnmpConnectionInfo.getAddress();

			if (usingDefault)
			{
				snmpCredentialPanel.updateSnmpCredentials(null);
			}
			else
			{
				snmpCredentialPanel.updateSnmpCredentials(passedConnectionSettings);
			}
		}

		hostIpTxt.setEditable(true);
		// Falls back to addressIfNoSnmp when no address is known, so that argument must be
		// non-null in that case.
		hostIpTxt.setText(this.ipAddress != null ? this.ipAddress.format() : addressIfNoSnmp.format());

		if (editMode)
		{
			hostIpTxt.setEditable(false);
		}

	}
	public void updateNodeId(final NodeId nodeId, final boolean editMode)
	{
		if(nodeId != null)
		{
			// Selects the first item whose node id equals the given one; a null or unknown id
			// leaves the current selection as it is.
			for (int i = 0; i < nodeCombo.getItemCount(); i++)
			{
				NodeInfo nodeInfo = nodeCombo.getItemAt(i);
				if (nodeInfo.getNodeId().equals(nodeId))
				{
					nodeCombo.setSelectedIndex(i);
					break;
				}
			}
		}

		// In edit mode the node is locked, but it can still be set from code first.
		nodeCombo.setEnabled(!editMode);
	}
	public String getIpAddressText()
	{
		return hostIpTxt.getText();
	}
	public NodeId getNodeId()
	{
		return nodeId;
	}


	private void firePanelUpdated(WizardPanelEvent event)
	{
		for (WizardPanelListener panelListener : wizardPanelListeners)
		{
			panelListener.panelUpdateEvent(event);
		}
	}

	@Override
	public void panelUpdateEvent(WizardPanelEvent event)
	{
		// Only events from the credential panel arrive here; its state is combined with this
		// panel's own fields before the event is passed on with this panel as the source.
		validCredentials=event.getType() == WizardPanelEvent.Type.VALID_INFO;

		if (validCredentials && validInfo())
		{
			firePanelUpdated(new WizardPanelEvent(this, WizardPanelEvent.Type.VALID_INFO));
		}
		else
		{
			firePanelUpdated(new WizardPanelEvent(this, WizardPanelEvent.Type.INVALID_INFO));
		}
	}
	/**
	 * Listens to both the IP field's document and the node combo, so one recheck serves either
	 * change.
	 */
	public class ModelUpdater extends AbstractModelUpdater
	{
		@Override
		public void update()
		{
			// Reparses first, so the validity checks below see the current text and selection.
			SnmpConnectionPanel.this.updateModel();
			if (SnmpConnectionPanel.this.validInfo())
			{
				if (snmpCredentialPanel.validInfo())
				{
					firePanelUpdated(new WizardPanelEvent(SnmpConnectionPanel.this, WizardPanelEvent.Type.VALID_INFO));
				}
				else
				{
					firePanelUpdated(new WizardPanelEvent(SnmpConnectionPanel.this, WizardPanelEvent.Type.INVALID_INFO));
				}
			}
			else
			{
				firePanelUpdated(new WizardPanelEvent(SnmpConnectionPanel.this, WizardPanelEvent.Type.INVALID_INFO));
			}
		}
	}

}

/*
 * Turns user requests from the client's menus and views into device operations and dialogs:
 * removing and refreshing devices, reloading forwarding tables, editing QoS bandwidth and PBR
 * settings, managing ACLs, ports, groups and mappings, and toggling per-technology polling. Most
 * handlers follow one sequence: validate arguments, confirm the user holds a capability, reserve
 * capability access, load the device's configuration model behind a progress window, open the
 * dialog, then release the access. Access is released either directly through
 * releaseCapabilityAccess or on a background thread through the capability access service.
 * Configuration, device info and monitor models come from shared services, and this class does not
 * cache them.
 */
package com.melritix.lanet.client.ui.actions;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.cbqosviewer.viewer.MibViewerDialog;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.view.ui.EditAllGroupsDialog;
import com.melritix.lanet.client.ex.ExceptionToUserMessageConverter;
import com.melritix.lanet.client.nbar.custom.ui.ManagePortsFrame;
import com.melritix.lanet.client.ui.LiveActionDockingFrame;
import com.melritix.lanet.client.ui.acl.AclMainDialog;
import com.melritix.lanet.client.ui.acl.ViewAclStatisticsDlg;
import com.melritix.lanet.client.ui.alerts.ConfigureAlertsDialog;
import com.melritix.lanet.client.ui.cli.ConnectionTerminalDockableFrame;
import com.melritix.lanet.client.ui.configure.bandwidth.BandwidthDialog;
import com.melritix.lanet.client.ui.configure.tasks.CreateNbarMonitoringPolicyDialog;
import com.melritix.lanet.client.ui.configure.tasks.SavePolicyToRoutersDlg;
import com.melritix.lanet.client.ui.ipmapping.EditIpBlacklistDialog;
import com.melritix.lanet.client.ui.ipmapping.EditIpMappingDialog;
import com.melritix.lanet.client.ui.lowlevel.ShowInterfaceDetailsDialog;
import com.melritix.lanet.client.ui.menu.msi.MsiEndpointDialog;
import com.melritix.lanet.client.ui.menu.vsom.VsomServerDialog;
import com.melritix.lanet.client.ui.monitor.misc.EditMiscPollingDialog;
import com.melritix.lanet.client.ui.monitor.misc.MiscChartingDialog;
import com.melritix.lanet.client.ui.pfr.wizard.ConfigurationPolicyDialog;
import com.melritix.lanet.client.ui.replicableproperties.performancegroup.EditPerformanceGroupMappingDialog;
import com.melritix.lanet.client.ui.routing.adjacency.RoutingAdjacencyFrame;
import com.melritix.lanet.client.ui.routing.forwardingtable.ShowForwardingTableDialog;
import com.melritix.lanet.client.ui.routing.forwardingtable.properties.RoutingPropertiesDlg;
import com.melritix.lanet.client.ui.routing.pbr.config.PBRConfigureDialog;
import com.melritix.lanet.client.ui.topology.colormapping.ui.ColorMappingDialog;
import com.melritix.lanet.client.ui.topology.system.RoutingSystemTopologyController;
import com.melritix.lanet.client.ui.util.ExpandableDetailsDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.client.ui.wizard.policy.template.TemplateApplier;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.routing.ForwardingTableManager;
import com.melritix.lanet.commons.core.routing.forwardingtable.AddressMaskPrefix;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.showcommand.ShowCommandManager;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.remote.service.RoutingNeighborService;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.server.core.node.services.SSPForwardingTableManager;
import com.melritix.lanet.server.core.tech.flow.application.ui.ManageApplicationGroupDialog;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The services, sdfConfigManager, deviceCacheManagerAsync, preferences and mainFrame fields, and
 * the requireCapabilities, requireDeviceConfigCapability, requireCapabilityAccess* and
 * releaseCapabilityAccess helpers, are not declared here; they come from AbstractClientActions.
 */
public class ClientActions extends AbstractClientActions {

	/**
	 * The no-argument getLogger names the logger after the calling class, ClientActions.
	 */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Result of handleSetPollingStatus; INSUFFICIENT_AUTHORIZATION is returned only from its two
	 * capability checks, and every other path, including a failure, yields OK.
	 */
	public static enum SetPollingReturnResults {
		OK,
		INSUFFICIENT_AUTHORIZATION
	}

	/**
	 * The cast assumes the main frame is a LiveActionDockingFrame; any other frame type raises
	 * ClassCastException here.
	 */
	public void handleExitNoConfirm() {
		((LiveActionDockingFrame)getMainFrame()).exit();
	}

	public void handleRemoveDevice( Window parent, DeviceSerial serial ) {

		// The first check only tests whether the user holds the capability; the reservation below
		// is a separate step that returns the set of capabilities actually granted.
		if ( ! requireCapabilities( parent, Capability.ADD_EDIT_REMOVE_DEVICE ) ) {
			return;
		}

		// Returning here skips the finally block, so nothing is released when the granted set
		// lacks the capability.
		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.ADD_EDIT_REMOVE_DEVICE );
		if ( ! access.contains( Capability.ADD_EDIT_REMOVE_DEVICE ) ) {
			return;
		}

		try {
			int optionSelected = JOptionPane.showConfirmDialog( parent,
				"Are you sure you want to remove this device? ",
				"Remove Device", JOptionPane.YES_NO_OPTION );

			// Closing the confirmation window returns CLOSED_OPTION, which is not YES_OPTION, so
			// the device is kept; a null serial is only checked after the user has answered.
			if ( serial != null && optionSelected == JOptionPane.YES_OPTION ) {
				sdfConfigManager.removeDevice( serial );
			}

		} finally {
			// Runs whether or not the user confirmed, and also if removeDevice throws, so the
			// reservation never outlives the call.
			releaseCapabilityAccess( access );
		}
	}

	public void handleRefreshDevice( DeviceSerial serial ) {
		if ( serial == null ) {
			throw new IllegalArgumentException( "serial is null" );
		}
		// The refresh is asynchronous: the null second argument is handed through as is, and this
		// method returns before the refresh completes.
		deviceCacheManagerAsync.refreshDevice( serial, null );
	}

	public void handleRefreshAllDevices() {
		// The serial list is copied into a HashSet because refreshDevices takes a Set; duplicate
		// serials collapse to one refresh.
		deviceCacheManagerAsync.refreshDevices( new HashSet<>( sdfConfigManager.getDeviceSerials() ), null );
	}

	public void handleRefreshDeviceAbbreviatedForwardingTable( DeviceSerial serial, AddressMaskPrefix prefix ) {

		if ( serial == null ) {
			throw new IllegalArgumentException( "serial is null" );
		}

		if ( prefix == null ) {
			throw new IllegalArgumentException( "prefix is null" );
		}

		// Forwarding tables are reloaded per node, so the node hosting the device is resolved
		// first and passed together with the serial.
		NodeId nodeId = services.getSdfConfigManager().getNodeIdForDevice( serial );

		services.getForwardingTableManager().reloadDeviceAbbreviatedForwardingTable( nodeId, serial, prefix );
	}

	public void handleRefreshDeviceForwardingTable( DeviceSerial serial ) {

		if ( serial == null ) {
			throw new IllegalArgumentException( "deviceSerials is null" );
		}

		NodeId nodeId = services.getSdfConfigManager().getNodeIdForDevice( serial );

		services.getForwardingTableManager().reloadDeviceForwardingTable( nodeId, serial );
	}

	public void handleRefreshDeviceForwardingTables( List<DeviceSerial> deviceSerials ) {

		if ( deviceSerials == null ) {
			throw new IllegalArgumentException( "deviceSerials is null" );
		}

		// Groups the serials by the node that hosts them; for example, serials A and B on node N1
		// and C on N2 give {N1:[A,B], N2:[C]}. Both the map and the original list go to the
		// manager.
		Map<NodeId, List<DeviceSerial>> nodeIdMap = SSPForwardingTableManager.getNodeIdMap( services.getSdfConfigManager(), deviceSerials );

		services.getForwardingTableManager().reloadDeviceForwardingTables( nodeIdMap, deviceSerials );
	}

	public void handleRefreshDeviceAbbreviatedForwardingTables( List<DeviceSerial> deviceSerials, AddressMaskPrefix prefix ) {

		if ( deviceSerials == null ) {
			throw new IllegalArgumentException( "deviceSerials is null" );
		}

		if ( prefix == null ) {
			throw new IllegalArgumentException( "prefix is null" );
		}

		// Same node grouping as the full reload, but only entries matching the given prefix are
		// reloaded.
		Map<NodeId, List<DeviceSerial>> nodeIdMap = SSPForwardingTableManager.getNodeIdMap( services.getSdfConfigManager(), deviceSerials );

		services.getForwardingTableManager().reloadDeviceAbbreviatedForwardingTables( nodeIdMap, deviceSerials, prefix );
	}

	public void handleScheduleRouterSnapshot( Window parent, DeviceSerial serial ) {
		throw new UnsupportedOperationException( "Schedule Router Snapshot is currently unsupported" );
	}

	public void handleShowInterfaceConsole(Window parent, DeviceSerial deviceSerial, String interfaceName, boolean modal) {

		if ( deviceSerial == null ) {
			throw new IllegalArgumentException( "deviceSerial is null" );
		}

		if ( interfaceName == null ) {
			throw new IllegalArgumentException( "interfaceName is null" );
		}

		// All display and loading is left to ShowInterfaceDetailsDialog; modal is passed through
		// unchanged.
		ShowInterfaceDetailsDialog.showInterfaceDetailsDialog( parent, services, deviceSerial, interfaceName, modal );
	}

	public void handleShowForwardingTableDialog(Frame parent, ForwardingTableManager forwardingTableManager, DeviceSerial serial) {

		if ( forwardingTableManager == null ) {
			throw new IllegalArgumentException( "forwardingTableManager is null" );
		}

		// forwardingTableManager is validated but the dialog is built from services, not from this
		// argument.
		if ( serial == null ) {
			throw new IllegalArgumentException( "serial is null" );
		}

		// showDialog is given the serial and services, and the dialog is then reached through
		// ShowForwardingTableDialog.getInstance and made visible explicitly.
		ShowForwardingTableDialog.showDialog( parent, serial, services );
		ShowForwardingTableDialog.getInstance().setVisible( true );
	}

	public void handleShowSystemWideAdjacencyTable( Frame parent, RoutingNeighborService routingNeighborService, RoutingSystemTopologyController topologyController ) {
		if ( routingNeighborService == null ) {
			throw new IllegalArgumentException( "RoutingNeighborService is null" );
		}

		// Only routingNeighborService is null-checked; topologyController is passed through
		// unchanged and may be null.
		RoutingAdjacencyFrame.showRoutingAdjacencyFrame( services, topologyController );
	}

	public void handleLowLevelStats( DeviceSerial deviceSerial, String interfaceName ) {

		JOptionPane.showMessageDialog( services.getClientActions().getMainFrame(),
			"AWAITING LOW LEVEL STATS SERVICE IMPLEMENTATION",
			"NOT IMPLEMENTED", JOptionPane.ERROR_MESSAGE );
	}

	public void handleEditPBRSettings( final DeviceSerial serial ) {

		// Unlike most handlers here, a null serial returns silently instead of throwing.
		if ( serial == null ) {
			return;
		}

		if ( ! requireDeviceConfigCapability( getMainFrame(), serial, false ) ) {
			return;
		}

		// The continuation prompt returns a pair: getFirst says whether to go on at all, and
		// getSecond holds the access actually granted, which may lack the capability when the user
		// chose to continue anyway.
		ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( getMainFrame(), Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();

		// This flag, not the earlier capability check, decides what the dialog is told about
		// permission to change the device.
		final boolean haveCapabilityAccess = access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );

		DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo( serial );
		DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings( serial );

		// The try/finally below has not been entered yet, so the access must be released here by
		// hand before returning.
		if ( deviceInfo == null || deviceSettings == null ) {
			releaseCapabilityAccess( access );
			return;
		}

		try {
			String deviceName = deviceInfo.getSystemNameAndAddress();
			// The title combines a fixed prefix with the device's system name and address; the
			// interface list comes from the device settings, not from a configuration load.
			PBRConfigureDialog.showPBRConfigureDialog( getMainFrame(), services, "Manage Policy Based Routing - " + deviceName, deviceInfo, deviceSettings.getSelectedInterfaceNames(), haveCapabilityAccess );

		} catch ( Exception e ) {
			String errorMessage = String.format( "Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress() );
			LOGGER.error( errorMessage, e );
			// ExceptionToUserMessageConverter turns the exception into a user-facing cause line
			// that is shown under the fixed error sentence.
			String causeMessage = ExceptionToUserMessageConverter.forShowPbrConfigureDialog( e );
			String title = "Error Loading Device Configuration";
			JOptionPane.showMessageDialog( getMainFrame(), String.format( "%s\n%s", errorMessage, causeMessage ), title, JOptionPane.ERROR_MESSAGE );

		} finally {
			// An empty access set means nothing was reserved, so no release call is made;
			// otherwise the release runs on a separate thread through
			// ThreadManagement.performInThread.
			if ( access.size() > 0 ) {
				ThreadManagement.performInThread( new Runnable() {
					@Override
					public void run() {
						services.getCapabilityAccessService().releaseAccess( access );
					}
				}, "Releasing capability access..." );
			}
		}
	}

	public void handleManageApplications( final Window parent, final DeviceSerial deviceSerial ) {

		if ( deviceSerial == null ) {
			throw new IllegalArgumentException( "deviceSerial is null" );
		}

		if ( ! requireDeviceConfigCapability( parent, deviceSerial, false ) ) {
			return;
		}

		final ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();
		final boolean haveCapabilityAccess = access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );

		// getRouterNameForSerial falls back to the serial string when the monitor model has no
		// host name.
		final String deviceName = getRouterNameForSerial( deviceSerial );

		ManagePortsFrame newFrame = null;

		try {
			// The frame is always parented to the main frame, while the parent argument is used
			// for the capability prompts and for placement; the integer argument is 0 here and 1
			// in handleViewUnknownPorts.
			newFrame = new ManagePortsFrame( services, preferences, services.getClientActions().getMainFrame(), "Manage Ports - " + deviceName, 0, deviceSerial, haveCapabilityAccess);

			// A frame that reports a construction error is disposed at once; the return still
			// passes through finally, so the access is released.
			if ( newFrame.errorEncountered() ) {
				newFrame.dispose();
				return;
			}

			Window app = parent;
			int xOffset = ( app.getSize().width - newFrame.getSize().width ) / 2;
			int yOffset = ( app.getSize().height - newFrame.getSize().height) / 2;
			int x = app.getLocation().x + xOffset;
			if ( x < 0 ) { x = 0; }
			int y = app.getLocation().y + yOffset;
			if ( y < 0 ) {y = 0; }

 			// After positioning, the frame is shown, restored to NORMAL state if it had been
 			// iconified, and raised with toFront.
 			newFrame.setLocationRelativeTo( parent );
			newFrame.setVisible( true );
			newFrame.setState( Frame.NORMAL );
			newFrame.toFront();

		} catch ( ConnectionUnconfiguredException uce ) {
			LOGGER.debug( "User credentials not entered. Closing the Manage NBAR dialog.", uce );
			if ( newFrame != null ) {
				newFrame.dispose();
			}

			return;

		} catch ( Exception e ) {
			JOptionPane.showMessageDialog( parent, "Application information could not be retrieved."  );
			LOGGER.error( "Error opening View Unknown Ports dialog", e );
			if ( newFrame != null ) {
				newFrame.dispose();
			}

			return;
		} finally {
			// Same background release as in handleEditPBRSettings; it runs on the normal path and
			// after every caught exception.
			if ( access.size() > 0 ) {
				ThreadManagement.performInThread( new Runnable() {
					@Override
					public void run() {
						services.getCapabilityAccessService().releaseAccess( access );
					}
				}, "Releasing capability access..." );
			}
		}
	}

	public void handleViewUnknownPorts( final Window parent, final DeviceSerial deviceSerial, final String deviceName ) {

		if ( deviceName == null ) {
			throw new IllegalArgumentException( "deviceName is null" );
		}

		if ( deviceSerial == null ) {
			throw new IllegalArgumentException( "deviceSerial is null" );
		}

		if ( ! requireDeviceConfigCapability( parent, deviceSerial, false ) ) {
			return;
		}

		final ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();
		final boolean haveCapabilityAccess = access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		ManagePortsFrame newFrame = null;

		try {
			// The connection check runs behind a progress window; its Boolean result is unboxed by
			// the cast, so a null result would throw here and reach the generic catch below.
			boolean hasConnection = ( boolean)
				UiUtils.runWithProgressWindow(
					new Callable< Boolean >(){
						@Override
						public Boolean call() throws Exception {
							return services.getNbarPortManager().checkConnection( deviceSerial );
						}
					}, parent, "Connecting to device..." );

			// No frame exists yet, so returning here leaves only the access release to finally.
			if ( ! hasConnection ) {
				JOptionPane.showMessageDialog( parent, "Application information could not be retrieved."  );
				return;
			}

			newFrame = new ManagePortsFrame( services, preferences, services.getClientActions().getMainFrame(), "Manage Ports - " + deviceName, 1, deviceSerial, haveCapabilityAccess);

			// The frame is not disposed here; finally disposes it because it was never made
			// visible.
			if ( newFrame.errorEncountered() ) {
				return;
			}

			Window app = parent;
			int xOffset = ( app.getSize().width - newFrame.getSize().width ) / 2;
			int yOffset = ( app.getSize().height - newFrame.getSize().height) / 2;
			int x = app.getLocation().x + xOffset;
			if ( x < 0 ) { x = 0; }

			int y = app.getLocation().y + yOffset;
			if ( y < 0 ) { y = 0; }

			// Centres the frame over its parent through SDFGUIHelper rather than
			// setLocationRelativeTo as in handleManageApplications.
			SDFGUIHelper.centerWindowOnParent( newFrame );
			newFrame.setVisible( true );
			newFrame.setState( Frame.NORMAL );
			newFrame.toFront();

		} catch ( Exception e ) {

			JOptionPane.showMessageDialog( parent, "Application information could not be retrieved." );
			LOGGER.error( "Error opening View Unknown Ports dialog", e );
			return;
		} finally {

			// Disposes any frame that was created but never shown, which covers both the
			// errorEncountered return and exceptions thrown after construction.
			if ( newFrame != null && ! newFrame.isVisible() ) {
				newFrame.dispose();
			}

			if ( access.size() > 0 ) {
				ThreadManagement.performInThread( new Runnable() {
					@Override
					public void run() {
						services.getCapabilityAccessService().releaseAccess( access );
					}
				}, "Releasing capability access..." );
			}
		}

	}

	public void handleViewAclStatistics( Window parent, DeviceSerial deviceSerial) {

		if ( deviceSerial == null ) {
			throw new IllegalArgumentException( "deviceSerial is null" );
		}

		try {
			// This handler reserves no capability access; any exception from building or showing
			// the dialog is logged and its message shown to the user.
			ViewAclStatisticsDlg.showDialog( parent, deviceSerial, services );

		} catch (Exception e) {
			LOGGER.error("Could not ACL statistics from the device.", e);
			JOptionPane.showMessageDialog(parent, "Could not load the ACL statistics from the device.\n" + e.getMessage(),"Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
			return;
		}

	}

	public void handleCreateACL( Window parent, DeviceSerial deviceSerial ) {

		if ( deviceSerial == null ) {
			throw new IllegalArgumentException( "DeviceSerial from handleCreateACL is null." );
		}

		if ( ! requireDeviceConfigCapability( parent, deviceSerial, false ) ) {
			return;
		}

		// Unlike the continuation-prompt handlers, creating ACLs stops here when access is not
		// granted.
		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED ) ) {
			return;
		}

		try {
			DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo( deviceSerial );
			// The loader from ConfigModelCacheUtils is wrapped in AbandoningCancellable and run
			// behind a progress window titled for ACL loading; the call blocks until the model is
			// returned or an exception is thrown.
			ConfigModel configModel = UiUtils.runWithProgressWindow(
					new AbandoningCancellable<ConfigModel>(
						ConfigModelCacheUtils.makeCallableConfigModelLoader( services.getConfigModelCache(), deviceSerial, false ) ),
				parent, "Loading ACL Configuration..." );

			AclMainDialog aDialog = new AclMainDialog( parent, services, deviceInfo, configModel );
			aDialog.setLocationRelativeTo( parent );
			aDialog.setVisible( true );
			// dispose runs once setVisible returns, so the dialog's resources are freed after the
			// user closes it.
			aDialog.dispose();

		} catch ( ConnectionUnavailableException e1 ) {
			// do nothing
		} catch( CancellationException e ) {
			// do nothing
		} catch ( Exception ex ) {
			String routerName = getRouterNameForSerial( deviceSerial );
			LOGGER.warn( "Error in loading acls", ex );
			// A MultilineLabel set to 50 columns wraps long router names inside the error dialog
			// instead of widening it.
			MultilineLabel label = new MultilineLabel("Could not load the configuration from device " + routerName + "." );
			label.setColumns( 50 );
			JPanel panel = new JPanel( new BorderLayout() );
			panel.add( label , BorderLayout.CENTER  );
			JOptionPane.showMessageDialog( parent, panel, "Error Loading ACLs", JOptionPane.ERROR_MESSAGE );
		} finally {
			// Runs on every path once access was granted, including the silent catches.
			releaseCapabilityAccess( access );
		}
	}


	public void handleEditBandwidthSettingsForInterface( final Window parent, DeviceSerial serial, String interfaceName, InterfaceDirection direction ) {

		if ( interfaceName == null ) {
			throw new IllegalArgumentException( "interfaceName is null" );
		}

		final DeviceSerial deviceSerial = serial;

		// Note the order: a null interface name throws, but a null serial returns silently.
		if ( deviceSerial == null ) {
			return;
		}

		if ( ! requireDeviceConfigCapability( parent, deviceSerial, false ) ) {
			return;
		}

		ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();
		final boolean haveCapabilityAccess = access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );

		DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo( deviceSerial );

		// Released by hand because the try/finally that normally releases access has not been
		// entered yet.
		if ( deviceInfo == null ) {
			releaseCapabilityAccess( access );
			return;
		}

		try {
			String deviceName = deviceInfo.getSystemNameAndAddress();
			// The service port pairs the interface with a direction; the policy attached to that
			// pair is the one that will be edited.
			ServicePort servicePort = new InterfaceServicePort( interfaceName, direction );
			ConfigModel model = UiUtils.runWithProgressWindow(
					new AbandoningCancellable<ConfigModel>(
						ConfigModelCacheUtils.makeCallableConfigModelLoader( services.getConfigModelCache(), deviceSerial, false ) ),
					parent, "Loading device configuration..." );

			String title = "Adjust " + direction.getDisplayName() + " Policy";
			// The interface is checked before the policy so the user sees which of the two is
			// missing.
			if ( ! model.hasInterface( interfaceName ) ) {
				JOptionPane.showMessageDialog( parent, "No such interface: " + interfaceName, title, JOptionPane.ERROR_MESSAGE );
				return;
			} else if ( ! model.hasServicePolicyForServicePort( servicePort ) ) {
				JOptionPane.showMessageDialog( parent, "Can't edit bandwidth settings for the " + direction.getDisplayName() + " direction of interface " + interfaceName + " because no policy has been applied to it." , title, JOptionPane.ERROR_MESSAGE );
				return;
			}

			// class-default of the attached policy is the mapping whose nested child policy, if
			// any, is named in the title.
			String policyName = model.getServicePolicyForServicePort( servicePort ).getPolicyName();
			Mapping mapping = new Mapping( policyName, "class-default" );
			List< Nesting > nestings = model.getNestingsForMapping( mapping );
			// Example: policy P with exactly one nesting, whose class-default maps to child C,
			// gives the title "Adjust Nested <direction> Policy 'P / C' on <device>"; with more
			// nestings, or none under class-default, it is "Adjust <direction> Policy 'P' on
			// <device>".
			boolean onlyOneMapping = ( model.getNestingsForPolicy( policyName ).size() == 1 );

			if ( onlyOneMapping && ( nestings.size() == 1 ) ) {
				title = "Adjust Nested " + direction.getDisplayName() + " Policy '" + policyName + " / " + nestings.get( 0 ).getChildPolicyName() + "' on " + deviceName;
			} else {
				title = "Adjust " + direction.getDisplayName() + " Policy '" + policyName + "' on " + deviceName;
			}

			// Further checks on the policy and direction happen in
			// handleEditBandwidthSettingsInternal, which opens the dialog.
			handleEditBandwidthSettingsInternal( parent, serial, model, title, policyName, direction, haveCapabilityAccess );
			return;


		} catch ( ConnectionUnavailableException e1 ) {

		} catch ( CancellationException e1 ) {
			// do nothing

		} catch ( Exception e ) {
			// deviceInfo was checked for null before the try, so the device name is always
			// available for this message.
			String errorMessage = String.format( "Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress() );
			LOGGER.error( errorMessage, e );
			String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel( e );
			String title = "Error Loading Device Configuration";
			JOptionPane.showMessageDialog( parent, String.format( "%s\n%s", errorMessage, causeMessage ), title, JOptionPane.ERROR_MESSAGE );
			return;

		} finally {
			if ( access.size() > 0 ) {
				ThreadManagement.performInThread( new Runnable() {
					@Override
					public void run() {
						services.getCapabilityAccessService().releaseAccess( access );
					}
				}, "Releasing capability access..." );
			}
		}
	}



	public void handleEditBandwidthSettings( Window parent, DeviceSerial serial, String policyName, InterfaceDirection direction) {

		if ( policyName == null ) {
			throw new IllegalArgumentException( "policyName is null" );
		}

		final DeviceSerial deviceSerial = serial;

		if ( deviceSerial == null ) {
			return;
		}

		// The capability check here is given a null parent window, while the access prompt below
		// uses the parent argument.
		if ( ! requireDeviceConfigCapability( null, deviceSerial, false ) ) {
			return;
		}

		ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();
		final boolean haveCapabilityAccess = access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );

		DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo( deviceSerial );

		if ( deviceInfo == null ) {
			releaseCapabilityAccess( access );
			return;
		}

		try {
			String deviceName = deviceInfo.getSystemNameAndAddress();
			// Unlike the interface variant, the loader is not wrapped in AbandoningCancellable.
			ConfigModel model = UiUtils.runWithProgressWindow(
				ConfigModelCacheUtils.makeCallableConfigModelLoader( services.getConfigModelCache(), deviceSerial, false ),
				parent, "Loading device configuration..." );

			String title = "Adjust " + direction.getDisplayName() + " Policy";

			// Here the policy is chosen by name instead of through an interface, so only its
			// existence is checked before the title is built.
			if ( model.hasPolicy( policyName ) ) {

				Mapping mapping = new Mapping( policyName, "class-default" );
				// Same title rule as the interface variant: exactly one nesting for the policy and
				// exactly one under class-default produce the nested form naming the child.
				boolean onlyOneMapping = ( model.getNestingsForPolicy( policyName ).size() == 1 );
				List< Nesting > nestings = model.getNestingsForMapping( mapping );

				if ( onlyOneMapping && ( nestings.size() == 1 ) ) {
					title = "Adjust Nested " + direction.getDisplayName() + " Policy '" + policyName + " / " + nestings.get(0).getChildPolicyName() + "' on " + deviceName;
				} else {
					title = "Adjust " + direction.getDisplayName() + " Policy '" + policyName + "' on " + deviceName;
				}

				handleEditBandwidthSettingsInternal( parent, serial, model, title, policyName, direction, haveCapabilityAccess );
				return;

			} else {
				JOptionPane.showMessageDialog( parent, "No such policy: " + policyName, title, JOptionPane.ERROR_MESSAGE );
				return;
			}

		} catch ( ConnectionUnavailableException e1 ) {

		} catch ( Exception e ) {
			String errorMessage = String.format( "Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress() );
			LOGGER.error( errorMessage, e );
			String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel( e );
			String title = "Error Loading Device Configuration";
			JOptionPane.showMessageDialog( parent, String.format( "%s\n%s", errorMessage, causeMessage ), title, JOptionPane.ERROR_MESSAGE );
		} finally {
			if ( access.size() > 0 ) {
				ThreadManagement.performInThread( new Runnable() {
					@Override
					public void run() {
						services.getCapabilityAccessService().releaseAccess( access );
					}
				}, "Releasing capability access..." );
			}
		}
	}

	/**
	 * Shared final step of both bandwidth handlers; it repeats the argument checks and applies the
	 * direction rules before opening BandwidthDialog.
	 */
	private void handleEditBandwidthSettingsInternal( final Window parent, final DeviceSerial deviceSerial, final ConfigModel model, String title, String policyName, InterfaceDirection direction, final boolean haveCapabilityAccess ) {

		if ( deviceSerial == null ) {
			throw new IllegalArgumentException( "deviceSerial is null" );
		}

		if ( model == null ) {
			throw new IllegalArgumentException( "model is null" );
		}

		if ( title == null ) {
			throw new IllegalArgumentException( "title is null" );
		}

		if ( policyName == null ) {
			throw new IllegalArgumentException( "policyName is null" );

		} else if ( ! model.hasPolicy( policyName ) ) {
			JOptionPane.showMessageDialog( parent, "No such policy: " + policyName, "Adjust " + direction.getDisplayName() + " Policy", JOptionPane.ERROR_MESSAGE );
			return;
		}

		// OUTPUT has two extra rules: the policy must not be applied inbound, and it must not sit
		// below a subinterface without shaping.
		if ( InterfaceDirection.OUTPUT.equals( direction ) ) {

			if ( model.isPolicyInboundServicePolicy( policyName ) ) {
				JOptionPane.showMessageDialog( parent, "Can't edit output bandwidth settings for a policy which is applied to an interface in the input direction.", "Adjust Output Policy", JOptionPane.ERROR_MESSAGE );
				return;
			}

			if ( ConfigModelUtils.isPolicyBelowSubinterfaceWithoutShaping( model, policyName ) ) {
				JOptionPane.showMessageDialog( parent, "Can't edit bandwidth settings for a policy which is applied to a subinterface without shaping.", "Adjust Output Policy", JOptionPane.ERROR_MESSAGE );
				return;
			}

			BandwidthDialog.showBandwidthDialog( parent, title, deviceSerial, model, policyName,direction, services, haveCapabilityAccess );

		} else if ( InterfaceDirection.INPUT.equals( direction ) ) {
			BandwidthDialog.showBandwidthDialog( parent, title, deviceSerial, model, policyName, direction, services, haveCapabilityAccess );
		}
	}

	public void handleCreateMonitoringPolicyForNbarProtocols( Window parent, final DeviceSerial deviceSerial, String interfaceName, final InterfaceDirection direction, List<String> protocolNames ) {

		if ( interfaceName == null ) {
			throw new IllegalArgumentException( "interfaceName is null" );
		}

		if ( direction == null ) {
			throw new IllegalArgumentException( "direction is null" );
		}

		if ( protocolNames == null ) {
			throw new IllegalArgumentException( "protocolNames is null" );
		}

		if ( deviceSerial == null ) {
			return;
		}

		boolean partialConfig = true;

		// This handler passes true as the third argument of requireDeviceConfigCapability, where
		// the other handlers here pass false.
		if ( ! requireDeviceConfigCapability( parent, deviceSerial, true ) ) {
			return;
		}


		// Creating a monitoring policy needs only CONFIGURE_REMOTE_DEVICE_BASIC, not the ADVANCED
		// capability the other configuration handlers ask for.
		final Capability requiredCapability = Capability.CONFIGURE_REMOTE_DEVICE_BASIC;

		ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( parent, requiredCapability );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();
		final boolean haveCapabilityAccess = access.contains( requiredCapability );

		try {
			ConfigModel model = UiUtils.runWithProgressWindow(
				ConfigModelCacheUtils.makeCallableConfigModelLoader( services.getConfigModelCache(), deviceSerial, false ),
				parent, "Loading device configuration..." );

			String title = "Create Monitoring Policy for NBAR Protocols";
			if ( ! model.hasInterface( interfaceName ) ) {
				JOptionPane.showMessageDialog( parent, "No such interface: " + interfaceName, title, JOptionPane.ERROR_MESSAGE );
				return;
			}

			// A null applier produces no change and no message; otherwise it holds the model
			// before and after the template.
			final TemplateApplier applier = CreateNbarMonitoringPolicyDialog.showDialog( parent, title, model, interfaceName, direction, protocolNames );
			if ( applier != null ) {
				if ( haveCapabilityAccess ) {
					// The two models are compared by reference; when the dialog returns the
					// original model as its result, nothing is saved.
					if ( applier.getConfigModel() == applier.getResultConfigModel() ) {
						return;
					}

					// The save runs behind a progress window; the callable returns null on success
					// or, on failure, a pair of a freshly reloaded router model and the exception.
					ImmutablePair<ConfigModel, Exception> result = UiUtils.runWithProgressWindow( new Callable< ImmutablePair< ConfigModel, Exception > >() {

						@Override
						public ImmutablePair<ConfigModel, Exception> call() throws Exception {
							try {
								services.getDeviceConfigManager().updateConfig( "Create QoS NBAR Monitoring Policy",
									parent,
									deviceSerial,
									applier.getConfigModel(),
									applier.getResultConfigModel(),
									false, false, false );
								return null;

							} catch( Exception e ) {
								LOGGER.error( "failed to save config to router", e );
								// The router model is reloaded after a failed save so the pair
								// carries the device's current state alongside the exception.
								ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel( services.getConfigModelCache(), deviceSerial, false );
								return ImmutablePair.makePair( routerModel, e );

							}
						}
					},
					parent, "Saving to device..." );

					if ( result == null ) { // successful save operation returns null
						return;
					}

					// Only the exception's message from the failed save reaches the user.
					String message = "Could not save changes to the device.\n" + result.getSecond().getMessage();
					JOptionPane.showMessageDialog( parent, message, title, JOptionPane.ERROR_MESSAGE );

				} else {
					// A user who continued without access can review the proposed policy but is
					// told changes are not authorized.
					JOptionPane.showMessageDialog( parent, "Not authorized to make changes." );
				}
			}

		} catch ( ConnectionUnavailableException e1 ) {

		} catch( Exception e ) {
			LOGGER.error( "Could not create or apply monitoring policy.", e );
			String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel( e );
			JOptionPane.showMessageDialog( parent, "Could not create or apply monitoring policy.\n" + causeMessage );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleConfigureMiscPolling( Window parent, DeviceSerial serial ) {

		// Miscellaneous polling is guarded by the device add/edit/remove capability rather than
		// the device configuration capabilities.
		if ( ! requireCapabilities( parent, Capability.ADD_EDIT_REMOVE_DEVICE ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.ADD_EDIT_REMOVE_DEVICE );
		if ( ! access.contains( Capability.ADD_EDIT_REMOVE_DEVICE ) ) {
			return;
		}

		try {
			// The serial is passed through without a null check.
			EditMiscPollingDialog dialog = EditMiscPollingDialog.createDialog( parent, true, serial, services );
			SDFGUIHelper.centerWindowOnParent( dialog );
			dialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleMiscOidCharting( Window parent ) {

		try {
			MiscChartingDialog dialog = MiscChartingDialog.showMiscChartingDialog( parent, false, services );
			// The minimum size is fixed at 800 by 700 pixels; any failure here is only logged,
			// with an empty message.
			dialog.setMinimumSize( new Dimension( 800, 700 ) );
			dialog.setTitle( "Custom OID Charts" );
			SDFGUIHelper.centerWindowOnParent( dialog );
			dialog.setVisible( true );

		} catch( Exception ex ) {
			LOGGER.error( "", ex );
		}
	}

	public void copyPolicyToDevices( Window parent, final DeviceSerial deviceSerial ) {

		if ( deviceSerial == null ) {
			return;
		}

		if ( ! requireDeviceConfigCapability( parent, deviceSerial, false ) ) {
			return;
		}

		ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();
		final boolean haveCapabilityAccess = access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );

		// Requires the QoS configuration license feature; the check happens after access was
		// reserved.
		if ( ! services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled() ) {
			return;
		}

		final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo( deviceSerial );
		if ( deviceInfo == null ) {
			releaseCapabilityAccess( access );
			return;
		}

		try {
			ConfigModel model = UiUtils.runWithProgressWindow(
					ConfigModelCacheUtils.makeCallableConfigModelLoader( services.getConfigModelCache(), deviceSerial, false ),
					parent, "Loading device configuration..." );

			// Builds the list of copy targets from all known devices.
			List<DeviceSerial> serials = sdfConfigManager.getDeviceSerials();
			List<DeviceInfo> devices = new ArrayList<>( serials.size() );
			for ( DeviceSerial s : serials ) {
				// Skips monitor-only devices, the source device and any device without info; for
				// example, serials A (source), B (monitor-only), C and D (no info) leave [C].
				if (  ! sdfConfigManager.isMonitorOnlyDevice( s ) && ! deviceSerial.equals( s ) ) {
					DeviceInfo di = sdfConfigManager.getDeviceInfo( s );
					if ( di != null ) {
						devices.add( di );
					}
				}
			}

			// The loaded model of the source device is handed to the dialog, which does the
			// copying; the empty string is passed through as the fourth argument.
			SavePolicyToRoutersDlg.showDialog( parent, "Copy Policy to Devices", model, "", devices, services, haveCapabilityAccess );

		} catch ( ConnectionUnavailableException e1 ) {

		} catch( CancellationException e ) {
			// do nothing

		} catch( Exception e ) {
			String errorMessage = String.format( "Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress() );
			LOGGER.error( errorMessage, e );
			String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel( e );
			String title = "Error Loading Device Configuration";
			JOptionPane.showMessageDialog( parent, String.format( "%s\n%s", errorMessage, causeMessage ), title, JOptionPane.ERROR_MESSAGE );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	/**
	 * Same flow as the two-argument overload, but the services parameter shadows the field for the
	 * config cache, license check and dialog; sdfConfigManager and the capability helpers still
	 * use this object's own fields.
	 */
	public void copyPolicyToDevices( Window parent, DeviceSerial deviceSerial, ClientServices services ) {

		if ( deviceSerial == null ) {
			return;
		}

		if ( ! requireDeviceConfigCapability( parent, deviceSerial, false ) ) {
			return;
		}

		ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt( parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );
		if ( ! pair.getFirst() ) {
			return;
		}

		final Set<Capability> access = pair.getSecond();
		final boolean haveCapabilityAccess = access.contains( Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED );

		if ( ! services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled() ) {
			return;
		}

		final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo( deviceSerial );
		if ( deviceInfo == null ) {
			releaseCapabilityAccess( access );
			return;
		}

		try {
			// This overload wraps the loader in AbandoningCancellable, which the two-argument
			// overload does not.
			ConfigModel model = UiUtils.runWithProgressWindow(
					new AbandoningCancellable<ConfigModel>(
						ConfigModelCacheUtils.makeCallableConfigModelLoader( services.getConfigModelCache(), deviceSerial, false ) ),
					parent, "Loading device configuration..." );

			List<DeviceSerial> serials = sdfConfigManager.getDeviceSerials();
			List<DeviceInfo> devices = new ArrayList<>( serials.size() );
			for ( DeviceSerial s : serials ) {
				if (  ! sdfConfigManager.isMonitorOnlyDevice( s ) && ! deviceSerial.equals( s ) ) {
					DeviceInfo di = sdfConfigManager.getDeviceInfo( s );
					if ( di != null ) {
						devices.add( di );
					}
				}
			}

			SavePolicyToRoutersDlg.showDialog( parent, "Copy Policy to Devices", model, "", devices, services, haveCapabilityAccess );

		} catch ( ConnectionUnavailableException e1 ) {

		} catch( CancellationException e ) {
			// do nothing

		} catch( Exception e ) {
			String errorMessage = String.format( "Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress() );
			LOGGER.error( errorMessage, e );
			String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel( e );
			String title = "Error Loading Device Configuration";
			JOptionPane.showMessageDialog( parent, String.format( "%s\n%s", errorMessage, causeMessage ), title, JOptionPane.ERROR_MESSAGE );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleViewTerminal( Window parent, DeviceSerial deviceSerial, String routerName ) {
		// A null serial opens no terminal and shows no message.
		if ( null != deviceSerial ) {
			ConnectionTerminalDockableFrame.showTerminalFrame( parent, routerName, deviceSerial, services );
		}
	}

	public void handleShowGroupManagementDialog( Window parent ) {

		// The same guard, reserve and release sequence recurs in the following dialog handlers,
		// each with its own capability, and it releases access only once the dialog call returns.
		if ( ! requireCapabilities( parent, Capability.GROUP_MANAGEMENT ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.GROUP_MANAGEMENT );
		if ( ! access.contains( Capability.GROUP_MANAGEMENT ) ) {
			return;
		}

		try {
			// The true argument is passed to createDialog before the dialog is centred over its
			// parent and shown.
			EditAllGroupsDialog dialog = EditAllGroupsDialog.createDialog( parent, true, services );
			SDFGUIHelper.centerWindowOnParent( dialog );
			dialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleShowIpBlacklistDialog( Window parent ) {

		if ( ! requireCapabilities( parent, Capability.MANAGE_IP_MAPPING ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.MANAGE_IP_MAPPING );
		if ( ! access.contains( Capability.MANAGE_IP_MAPPING ) ) {
			return;
		}

		try {
			EditIpBlacklistDialog dialog = EditIpBlacklistDialog.createDialog( parent, true, services );
			SDFGUIHelper.centerWindowOnParent( dialog );
			dialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleShowIpMappingDialog( Window parent ) {

		if ( ! requireCapabilities( parent, Capability.MANAGE_IP_MAPPING ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.MANAGE_IP_MAPPING );
		if ( ! access.contains( Capability.MANAGE_IP_MAPPING ) ) {
			return;
		}

		try {
			EditIpMappingDialog dialog = EditIpMappingDialog.createDialog( parent, true, services );
			SDFGUIHelper.centerWindowOnParent( dialog );
			dialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleShowPerformanceGroupMappingDialog( Window parent ) {

		if ( ! requireCapabilities( parent, Capability.MANAGE_APPLICATION_GROUPS ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.MANAGE_APPLICATION_GROUPS );
		if ( ! access.contains( Capability.MANAGE_APPLICATION_GROUPS ) ) {
			return;
		}

		try {
			// Performance group mappings share MANAGE_APPLICATION_GROUPS with the application
			// group dialog below.
			EditPerformanceGroupMappingDialog dialog = EditPerformanceGroupMappingDialog.createDialog( parent, true, services );
			SDFGUIHelper.centerWindowOnParent( dialog );
			dialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleShowApplicationGroupMappingDialog( Window parent ) {

		if ( ! requireCapabilities( parent, Capability.MANAGE_APPLICATION_GROUPS ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.MANAGE_APPLICATION_GROUPS );
		if ( ! access.contains( Capability.MANAGE_APPLICATION_GROUPS ) ) {
			return;
		}

		try {
			// Built with its constructor rather than a createDialog factory, but shown the same
			// way.
			ManageApplicationGroupDialog dialog = new ManageApplicationGroupDialog( parent, services );
			SDFGUIHelper.centerWindowOnParent( dialog );
			dialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleMsiEndpointDialog( Window parent ) {

		if ( ! requireCapabilities( parent, Capability.MANAGE_MSI_ENDPOINTS ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.MANAGE_MSI_ENDPOINTS );
		if ( ! access.contains( Capability.MANAGE_MSI_ENDPOINTS ) ) {
			return;
		}

		try {
			// The dialog is parented to the main frame; the parent argument only owns the
			// capability prompts.
			MsiEndpointDialog msiDialog = new MsiEndpointDialog( services.getClientActions().getMainFrame(), services );
			msiDialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleVsomDialog( Window parent ) {

		if ( ! requireCapabilities( parent, Capability.MANAGE_VSOM_SERVERS ) ) {
			return;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.MANAGE_VSOM_SERVERS );
		if ( ! access.contains( Capability.MANAGE_VSOM_SERVERS ) ) {
			return;
		}

		try {
			// Like the MSI endpoint dialog, this one uses the main frame as owner regardless of
			// the parent argument.
			VsomServerDialog vsomDialog = new VsomServerDialog( services.getClientActions().getMainFrame(), services );
			vsomDialog.setVisible( true );

		} finally {
			releaseCapabilityAccess( access );
		}
	}

	public void handleShowRoutingProperties( Window parent ) {
		// No capability check or access reservation is made for routing properties.
		RoutingPropertiesDlg.showDialog( services, parent );
	}

	public void handleChangeColor( String name ) {
	}

	public void showConfigureAlertsDialog( Window parent ) {
		// Delegates with a null tab name.
		showConfigureAlertsDialog( parent, null );
	}

	public void showConfigureAlertsDialog( Window parent, String tabName ) {
		ConfigureAlertsDialog.showDialog( parent, services, tabName );
	}

	public void handleShowNeflowColorMappingDialog( Window parent, NFViewId viewId, DeviceSerial deviceSerial ) {

		ValidationUtils.checkNull( viewId );

		// The view id is compared by reference with the instance returned for SYSTEM; for any
		// other view a device serial is required.
		if ( viewId != NFViewId.getInstance( NFViewId.Type.SYSTEM ) ) {
			ValidationUtils.checkNull( deviceSerial );
		}

		ValidationUtils.checkNull( services );

		// Only the capability is checked; no access is reserved, so nothing needs releasing
		// afterwards.
		if ( ! requireCapabilities( parent, Capability.MANAGE_FLOW_FILTERS ) ) {
			return;
		}

		// The current flow color mappings are read from the mapping manager when the dialog is
		// created.
		ColorMappingDialog dialog = ColorMappingDialog.createDialog( parent, true, viewId, deviceSerial, services.getFlowColorMappingManager().getNetflowColorMappings(), services );
		UiUtils.centerWindow( dialog );
		dialog.setVisible( true );
	}

	public void handleExternalTool( GenericNetworkObjectId gnoId ) {

		// The object is looked up by id; a null result is logged at the end instead of raising an
		// exception.
		GenericNetworkObject gno = sdfConfigManager.getGenericNetworkObject( gnoId );

		if ( gno != null ) {

			if ( gno.getExternalResource() != null ) {

				Desktop desktop = Desktop.getDesktop();
				String resource = gno.getExternalResource();
				// The external resource string is treated as a local file path, and a path that
				// does not exist is ignored without logging.
				File file = new File( resource );

				if ( file.exists() ) {
					try {
						// Every failure from opening the file is logged under its own message and
						// none reaches the user.
						UiUtils.openFile( file );

					} catch( NullPointerException npEx ) {
						LOGGER.error( "file for resource " + file + " was null" );

					} catch( IllegalArgumentException illegalArgEx ) {
						LOGGER.error( "file for resource " + file + " does not exist" );

					} catch( UnsupportedOperationException unsupportedOpEx ) {
						LOGGER.error( "java desktop platform open operation not supported" );

					} catch( IOException ioEx ) {
						LOGGER.error( "resource " + file + " does not have recognized application association", ioEx );

					} catch( SecurityException securtyEx ) {
						LOGGER.error( "security blocked opening of " + file, securtyEx );

					} catch( Exception ex ) {
						LOGGER.error( "java desktop platform error for " + file + ": " + ex.getMessage(), ex );
					}
				}
			}

		} else {
			LOGGER.error( gnoId + " returned null network object" );
		}
	}

	public void handleViewMIBViewer( final Window parent, DeviceSerial deviceSerial) {

		if ( deviceSerial == null ) {
			throw new IllegalArgumentException( "deviceSerial is null" );
		}

		// A device without info opens nothing and shows no message.
		DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo( deviceSerial );
		if ( deviceInfo == null ) {
			return;
		}

		NodeId nodeId = sdfConfigManager.getNodeIdForDevice( deviceSerial );
		// The viewer opens only when the device's node is STARTED; in any other state an error
		// message is shown instead.
		NodeState state = services.getNodeManager().getNodeInfo( nodeId ).getState();
		if ( state.equals( NodeState.STARTED ) ) {

			String title = new StringBuffer().append( "Interface and CBQoS Viewer" )
				.append( " - " ).append( deviceInfo.getSystemNameAndAddress() ).toString();

			MibViewerDialog.showVlanDialog( parent, title, services, deviceInfo, null );

		} else {
			// The error dialog is queued with invokeLater, so this method returns before it is
			// shown.
			SwingUtilities.invokeLater( new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog( parent, "Node is not started.", "Error accessing interface stats", JOptionPane.ERROR_MESSAGE );
				}
			} );
		}
	}

	public void handleOpenDeviceWebPage( Window parent, DeviceSerial deviceSerial ) {

		ValidationUtils.checkNull( deviceSerial );

		HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
		ValidationUtils.checkNull( monitorModel );

		// The device comes from the hierarchy monitor model, not from sdfConfigManager; a missing
		// model or missing info is only logged at debug level.
		RouterMonitorModel deviceModel = monitorModel.getRouter( deviceSerial );
		if ( null != deviceModel ) {
			DeviceInfo deviceInfo = deviceModel.getDeviceInfo();
			if ( null != deviceInfo ) {
				Ipv4Address deviceAddress = deviceInfo.getAddress();
				// The owner for the error messages is resolved from the parent through
				// SdfUiUtils.getParentWindow.
				Window finalParent = SdfUiUtils.getParentWindow( parent );
				String url = "https://" + deviceAddress.format();
				try {
					Desktop desktop = Desktop.getDesktop();
					// Desktop.browse throws UnsupportedOperationException when the platform cannot
					// browse, IOException when the default browser is missing or fails to start,
					// and SecurityException when denied, each mapped to its own message below.
					desktop.browse( new URI( url ) );
				} catch ( UnsupportedOperationException uoe ) {
					LOGGER.error( "Unable to invoke URL: " + url, uoe );
					SdfUiUtils.showMessage( finalParent, "Error Occurred While Invoking URL", "This operation is not supported on this platform.", JOptionPane.ERROR_MESSAGE );
				} catch ( IOException ioe ) {
					LOGGER.error( "Unable to invoke URL: " + url, ioe );
					SdfUiUtils.showMessage( finalParent, "Error Occurred While Invoking URL", "An error occurred while invoking the default browser.", JOptionPane.ERROR_MESSAGE );
				} catch ( SecurityException se ) {
					LOGGER.error( "Unable to invoke URL: " + url, se );
					SdfUiUtils.showMessage( finalParent, "Error Occurred While Invoking URL", "Java security manager restrictions are preventing this operation from executing.", JOptionPane.ERROR_MESSAGE );
				} catch ( Exception ex ) {
					LOGGER.error( "Unable to invoke URL: " + url, ex );
					ExpandableDetailsDialog.showDetailsDlg( finalParent, "Error Occurred While Invoking URL", "An unexpected error occurred while invoking the device URL", ex.getMessage(), Severity.getIcon( Severity.ERROR ) );
				}
			} else {
				LOGGER.debug( "Could not get DeviceInfo for " + deviceSerial.getSerialString() );
			}
		} else {
			LOGGER.debug( "Could not get device model for " + deviceSerial.getSerialString() );
		}
	}

	public void handleManagePfrv3ConfigurationPolicy( final Window parent, final DeviceSerial deviceSerial ) {

		ValidationUtils.checkNull( deviceSerial );

		HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
		ValidationUtils.checkNull( monitorModel );

		Capability requiredCapability = Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED;
		// The capability check is owned by mainFrame, while the progress windows below use the
		// parent argument.
		if ( ! requireDeviceConfigCapability( mainFrame, deviceSerial, false ) ) {
			return;
		}

		Window finalParent = SdfUiUtils.getParentWindow( parent );
		RouterMonitorModel deviceModel = monitorModel.getRouter( deviceSerial );
		if ( null != deviceModel ) {

			DeviceInfo deviceInfo = deviceModel.getDeviceInfo();
			if ( null != deviceInfo ) {
				ConfigModel configModel = null;

				try {
					// A failed load shows an error over the main frame and ends the handler; no
					// access has been reserved yet, so nothing needs releasing.
					configModel = UiUtils.runWithProgressWindow(
						new AbandoningCancellable<ConfigModel>(
							ConfigModelCacheUtils.makeCallableConfigModelLoader( services.getConfigModelCache(), deviceSerial, false ) ),
						parent, "Loading PfRv3 Configuration..." );

				} catch ( Exception e ) {
					String errorMessage = String.format( "Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress() );
					LOGGER.error( errorMessage, e );
					String causeMessage = ExceptionToUserMessageConverter.forShowPbrConfigureDialog( e );
					String title = "Error Loading Device Configuration";
					JOptionPane.showMessageDialog( getMainFrame(), String.format( "%s\n%s", errorMessage, causeMessage ), title, JOptionPane.ERROR_MESSAGE );
					return;
				}

				if ( null != configModel ) {
					// The dialog needs an IWAN domain entity whose device is the master controller
					// hub; other devices get a warning or an informational message instead.
					if ( configModel.hasIwanDomainEntity() ) {
						final IwanDomainEntity iwanDomainEntity = configModel.getIwanDomainEntity();
						if ( iwanDomainEntity.hasMasterControllerHub() ) {

							List<String> serviceProviders = null;

							try {
								// The service provider names for the domain are fetched from the
								// device with a show command and sorted into natural string order.
								serviceProviders = UiUtils.runWithProgressWindow (
									new Callable<List<String>>() {
										@Override
										public List<String> call() throws Exception {
											ShowCommandManager showCommandManager = services.getShowCommandManager();
											List<String> serviceProviders = showCommandManager.showPfrServiceProviders( deviceSerial, iwanDomainEntity.getName() );
											Collections.sort( serviceProviders );
											return serviceProviders;
										}
									}, parent, "Loading Path Preferences..." );

							} catch ( Exception e ) {
								// A failure here is only logged as a warning; serviceProviders
								// stays null and the dialog still opens.
								LOGGER.warn( e.getMessage() );
							}

							// Access is requested only after both loads succeed, so a user is not
							// prompted for a device that cannot be configured.
							final ImmutablePair<Boolean, Set<Capability>> accessResults = requireCapabilityAccessWithContinuationPrompt( parent, requiredCapability );
							if ( accessResults.getFirst() ) {
								final Set<Capability> access = accessResults.getSecond();
								boolean hasCapabilityAccess = access.contains( requiredCapability );
								try {
									// The dialog is owned by mainFrame; access is released once it
									// returns, even if it throws.
									ConfigurationPolicyDialog.showDialog( mainFrame, services, configModel, iwanDomainEntity, deviceSerial, serviceProviders, hasCapabilityAccess );
								} finally {
									releaseCapabilityAccess( access );
								}
							}


						} else {
							SdfUiUtils.showMessage( finalParent, "Incorrect PfRv3 Device", "This device is not configured as the Hub Master Controller for PfRv3.", JOptionPane.WARNING_MESSAGE );
						}

					} else {
						SdfUiUtils.showMessage( finalParent, "PfRv3 Not Configured", "This device is not configured for PfRv3. To do so please use the wizard from the WAN-PfR dashboard.", JOptionPane.INFORMATION_MESSAGE );
					}
				}

			} else {
				LOGGER.debug( "Could not get DeviceInfo for " + deviceSerial.getSerialString() );
			}

		} else {
			LOGGER.debug( "Could not get device model for " + deviceSerial.getSerialString() );
		}
	}

	public SetPollingReturnResults handleSetPollingStatus( Window parent, DeviceSerial deviceSerial, TechnologyType technology, boolean enable ) {

		// Changing polling is guarded by the device add/edit/remove capability and reports failure
		// through the returned enum instead of a dialog.
		if ( ! requireCapabilities( parent, Capability.ADD_EDIT_REMOVE_DEVICE ) ) {
			return SetPollingReturnResults.INSUFFICIENT_AUTHORIZATION;
		}

		Set<Capability> access = requireCapabilityAccessWithErrorDialog( parent, Capability.ADD_EDIT_REMOVE_DEVICE );
		if ( ! access.contains( Capability.ADD_EDIT_REMOVE_DEVICE ) ) {
			return SetPollingReturnResults.INSUFFICIENT_AUTHORIZATION;
		}

		try {
			DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings( deviceSerial );

			// Monitor-only and full-configuration devices are handled with the same steps in each
			// branch.
			if ( deviceSettings.isMonitorOnly() ) {

				// Enabling any technology also switches on the device's overall polling if it was
				// off; disabling a technology leaves the overall flag as it is.
				if ( enable && ! deviceSettings.isEnablePoll() ) {
					deviceSettings = deviceSettings.setEnablePoll( enable );
				}

				// Each setter returns the settings value that replaces deviceSettings; for
				// example, enabling QOS on a device with polling off sets the overall flag and
				// then the QoS flag. Technologies without a case change only the overall flag.
				switch ( technology ) {
				case QOS : {
					deviceSettings = deviceSettings.setEnableQosPoll( enable );
					break;
				}
				case NETFLOW : {
					deviceSettings = deviceSettings.setEnableNetflowPoll( enable );
					break;
				}
				case IPSLA : {
					deviceSettings = deviceSettings.setEnableIpslaPoll( enable );
					break;
				}
				case ROUTING : {
					deviceSettings = deviceSettings.setEnableRoutePolling( enable );
					break;
				}
				case LAYER2 : {
					deviceSettings = deviceSettings.setEnableLanPoll( enable );
					break;
				}
				default: {
                    break;
                }
				}

				// The final settings value is stored back for the device; nothing is saved if a
				// setter throws first.
				sdfConfigManager.setDeviceSettings( deviceSerial, deviceSettings );

			} else { //full config devices
				if ( enable && ! deviceSettings.isEnablePoll() ) {
					deviceSettings = deviceSettings.setEnablePoll( enable );
				}

				switch ( technology ) {
				case QOS : {
					deviceSettings = deviceSettings.setEnableQosPoll( enable );
					break;
				}
				case NETFLOW : {
					deviceSettings = deviceSettings.setEnableNetflowPoll( enable );
					break;
				}
				case IPSLA : {
					deviceSettings = deviceSettings.setEnableIpslaPoll( enable );
					break;
				}
				case ROUTING : {
					deviceSettings = deviceSettings.setEnableRoutePolling( enable );
					break;
				}
				case LAYER2 : {
					deviceSettings = deviceSettings.setEnableLanPoll( enable );
					break;
				}
				default: {
					break;
				}
				}

				sdfConfigManager.setDeviceSettings( deviceSerial, deviceSettings );
			}

		} catch ( Throwable e ) {
			releaseCapabilityAccess( access );
			return SetPollingReturnResults.OK;
		}

		releaseCapabilityAccess( access );
		return SetPollingReturnResults.OK;
	}



	// - - -

	private String getRouterNameForSerial( DeviceSerial serial ) {
		// Expects the monitor model to know the device; the host name is read from its router
		// monitor model.
		HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
		RouterMonitorModel routerMonitorModel = monitorModel.getRouter( serial );
		String routerName = routerMonitorModel.getHostName();
		// Example: a router whose host name is null is shown by its serial string instead.
		if ( routerName == null ) {
			routerName = serial.getSerialString();
		}

		return routerName;
	}

	private int getNumberOfPollingDevices() {
		int count = 0;
		List<DeviceSerial> serials = sdfConfigManager.getDeviceSerials();
		for ( DeviceSerial serial : serials ) {
			DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings( serial );
			if ( deviceSettings.isEnableQosPoll() || deviceSettings.isEnableIpslaPoll() || deviceSettings.isEnableNetflowPoll() ) {
				count++;
			}
		}

		return count;
	}

	public void showErrorDialog( String title, String msg ) {
		// Always owned by the main frame; use the JDialog overload to place the message over a
		// dialog instead.
		SdfUiUtils.showMessage( mainFrame, title, msg, JOptionPane.ERROR_MESSAGE );
	}

	public void showErrorDialog( JDialog parent, String title, String msg ) {
		SdfUiUtils.showMessage( parent, title, msg, JOptionPane.ERROR_MESSAGE );
	}

	public void showDeleteGnoErrorDialog() {
		// The fixed message is shown through showErrorDialog and is therefore owned by the main
		// frame.
		String msg = "There was an error removing Generic Network Object(s).  Please try again.";
		showErrorDialog( "Error removing Generic Network Object", msg );
	}
}

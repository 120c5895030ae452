/*
 * Keeps the system topology for the current view selection and technology tab, and hands it to the
 * single IP/MAC resolve frame this class opens. The selection and tab listener callbacks update
 * viewSelectionType or selectedTechnologyType under selectionLock, recompute the topology from the
 * controller registry, then push it to the frame under MAC_IP_FRAME_LOCK. setControllers must be
 * called before a supported selection with a non-null tab type is handled, because the lookup
 * reads from that registry. The frame is reused while it is displayable and recreated after it is
 * disposed.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.ui.selection.SelectionEvent;
import com.melritix.commons.ui.selection.SelectionListener;
import com.melritix.lanet.client.ui.layer2.system.ResolveIpMacAddressFrame;
import com.melritix.lanet.client.ui.selection.SelectionManagerEvent;
import com.melritix.lanet.client.ui.selection.SelectionType;
import com.melritix.lanet.client.ui.technology.TechnologyTabListener;
import com.melritix.lanet.client.ui.topology.NetworkTopology;
import com.melritix.lanet.client.ui.topology.system.TechnologySystemTopologyController;
import com.melritix.lanet.commons.ui.technology.TechnologyType;
import com.melritix.lanet.commons.util.pubsub.Controllers;
import com.melritix.lanet.commons.util.pubsub.ObjectWrapper;

import java.util.EnumSet;
import java.util.Set;

import javax.swing.JFrame;

import net.jcip.annotations.GuardedBy;

public class LanClientActions extends AbstractClientActions implements SelectionListener<SelectionManagerEvent>, TechnologyTabListener {

  // Frames
  private final Object MAC_IP_FRAME_LOCK = new Object();
  @GuardedBy("MAC_IP_FRAME_LOCK") private ResolveIpMacAddressFrame resolveIpMacAddressFrame;


  // State
  private final Set<SelectionType> supportedSelectionTypes = EnumSet.of(SelectionType.HOME, SelectionType.GROUP);
  /**
   * Lock order is selectionLock first, then MAC_IP_FRAME_LOCK; showFindIpMacFrame takes only the
   * frame lock, so the two locks are never taken in reverse order.
   */
  private final Object selectionLock = new Object();

  // The following variables are thread safe.
  @GuardedBy("selectionLock") private volatile SelectionType viewSelectionType = SelectionType.HOME;
  @GuardedBy("selectionLock") private volatile TechnologyType selectedTechnologyType;
  @GuardedBy("selectionLock") private volatile NetworkTopology systemTopology = null;
  private volatile ObjectWrapper<Controllers> controllers = null;

  public void setControllers(final ObjectWrapper<Controllers> controllers) {
    this.controllers = controllers;
  }

  /**
   * Maps the selected technology tab to its topology controller in the registry and returns that
   * controller's topology. It returns null when the view type is unsupported, no tab has been
   * selected yet, or the tab type has no case here. Both callers hold selectionLock, so the two
   * fields are read as a consistent pair.
   */
  private NetworkTopology getCurrentSystemTopology() {
    final NetworkTopology networkTopology;
    if (supportedSelectionTypes.contains(viewSelectionType) && selectedTechnologyType != null) {
      TechnologySystemTopologyController systemTopologyController = null;
      // TODO - Ideally, there needs to be a lookup so this switch isn't needed
      switch (selectedTechnologyType) {
        case QOS:
          systemTopologyController = (TechnologySystemTopologyController) controllers.get(Controllers.QOS_SYSTEM_TOPOLOGY);
          break;
        case NETFLOW:
          systemTopologyController = (TechnologySystemTopologyController) controllers.get(Controllers.NETFLOW_SYSTEM_TOPOLOGY);
          break;
        case ROUTING:
          systemTopologyController = (TechnologySystemTopologyController) controllers.get(Controllers.ROUTING_PROTOCOL_TOPOLOGY);
          break;
        case NEXT_HOP_ROUTING:
          systemTopologyController = (TechnologySystemTopologyController) controllers.get(Controllers.ROUTING_NEXT_HOP_TOPOLOGY);
          break;
        case IPSLA:
          systemTopologyController = (TechnologySystemTopologyController) controllers.get(Controllers.IPSLA_TOPOLOGY);
          break;
        case LAYER2:
          systemTopologyController = (TechnologySystemTopologyController) controllers.get(Controllers.LAN_SYSTEM_TOPOLOGY);
          break;
        default:
          break;
      }

      if (systemTopologyController != null) {
        networkTopology = systemTopologyController.getTopology();

      } else {
        networkTopology = null;
      }
    } else {
      networkTopology = null;
    }
    return networkTopology;
  }

  @Override
  public void selectionChanged(final SelectionEvent<SelectionManagerEvent> e) {
    synchronized (selectionLock) {
      // Selecting the same type again is ignored, so Home to Home does nothing.
      if (!e.getNewSelection().getType().equals(viewSelectionType)) {
        final boolean isNewSelectionApplicable = supportedSelectionTypes.contains(e.getNewSelection().getType());
        // True only when the selection crosses the supported boundary. Home to Group gives false
        // because both are supported. Home to an unsupported type gives true, and the frame then
        // receives null.
        final boolean selectionChanged = isNewSelectionApplicable != supportedSelectionTypes.contains(viewSelectionType);

        viewSelectionType = e.getNewSelection().getType();
        // Recomputed even when the frame is not updated, so a frame opened later by
        // showFindIpMacFrame starts with the current value.
        systemTopology = getCurrentSystemTopology();

        if (selectionChanged) {
          // only update the frame on a change between other types and {Home|Group}
          synchronized (MAC_IP_FRAME_LOCK) {
            // isDisplayable is false once the frame is disposed, so a disposed frame is skipped
            // here and replaced on the next open.
            if (resolveIpMacAddressFrame != null && resolveIpMacAddressFrame.isDisplayable()) {
              resolveIpMacAddressFrame.setSystemTopology(systemTopology);
            }
          }
        }
      }
    }
  }

  @Override
  public void technologyTabSelectionChanged(final TechnologyType oldType,
                                            final TechnologyType newType) {
    synchronized (selectionLock) {
      // Unlike a selection change, every tab switch is pushed to an open frame, because the
      // topology source depends on the technology even within Home or Group.
      selectedTechnologyType = newType;
      this.systemTopology = getCurrentSystemTopology();

      synchronized (MAC_IP_FRAME_LOCK) {
        if (resolveIpMacAddressFrame != null && resolveIpMacAddressFrame.isDisplayable()) {
          resolveIpMacAddressFrame.setSystemTopology(systemTopology);
        }
      }
    }
  }

  // Frames
  public void showFindIpMacFrame() {
    // When LAN is not enabled in the license features, nothing happens at all.
    if (licenseFeatures.isLanEnabled()) {
      synchronized (MAC_IP_FRAME_LOCK) {
        if (resolveIpMacAddressFrame == null || !resolveIpMacAddressFrame.isDisplayable()) {
          // The new frame starts with the topology last computed by the listeners. That value is
          // null until a supported selection and a tab have both been seen.
          resolveIpMacAddressFrame = new ResolveIpMacAddressFrame(services, systemTopology);
        }
        resolveIpMacAddressFrame.setVisible(true);
        // A minimized frame is restored first so that toFront actually brings it into view.
        if ((resolveIpMacAddressFrame.getExtendedState() & JFrame.ICONIFIED) == JFrame.ICONIFIED) {
          resolveIpMacAddressFrame.setExtendedState(JFrame.NORMAL);
        }
        resolveIpMacAddressFrame.toFront();
      }
    }
  }
}

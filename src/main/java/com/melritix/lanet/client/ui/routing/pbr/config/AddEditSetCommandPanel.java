/*
 * Base for the value panels of the set dialog. getPanel maps each handled set type to a concrete
 * panel, subclasses build their Swing component and apply their values in performChange, and
 * replaceSet runs the remove and add operations with rollback. Each panel keeps the dialog owner,
 * config model, route map name, sequence and existing set it was created for.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapSetOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;

import java.awt.Dialog;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;

public abstract class AddEditSetCommandPanel {

  protected final String routeMapName;
  protected final int sequence;
  protected final RouteMapSet existingSet;
  /**
   * Owner for the error message shown when a change is refused.
   */
  protected final Dialog parent;
  protected final ConfigModel model;

  protected AddEditSetCommandPanel(Dialog parent,
                                   ConfigModel model,
                                   String routeMapName,
                                   int sequence,
                                   RouteMapSet existingSet) {
    this.parent = parent;
    this.model = model;
    this.routeMapName = routeMapName;
    this.sequence = sequence;
    this.existingSet = existingSet;
  }

  public static AddEditSetCommandPanel getPanel(Dialog parent, ConfigModel model, RouteMapSet.Type type, String routeMapName, int sequence, RouteMapSet existingSet) {
    // IP_DF and any other type without a case reach the IllegalArgumentException; a null type
    // makes the switch throw NullPointerException.
    switch (type) {
      case DEFAULT_INTERFACE_TYPE:
        return new SetDefaultInterfacePanel(parent, model, routeMapName, sequence, existingSet);
      case INTERFACE_TYPE:
        return new SetInterfacePanel(parent, model, routeMapName, sequence, existingSet);
      case IP_DEFAULT_NEXT_HOP:
        return new SetDefaultNextHopPanel(parent, model, routeMapName, sequence, existingSet);
      case IP_DEFAULT_NEXT_HOP_VERIFY:
        return new SetDefaultNextHopVerifyPanel(parent, model, routeMapName, sequence, existingSet);
      case IP_NEXT_HOP:
        return new SetNextHopPanel(parent, model, routeMapName, sequence, existingSet);
      case IP_NEXT_HOP_VERIFY:
        return new SetNextHopVerifyPanel(parent, model, routeMapName, sequence, existingSet);
      case IP_PRECEDENCE:
        return new SetPrecedencePanel(parent, model, routeMapName, sequence, existingSet);
      case IP_TOS:
        return new SetTosPanel(parent, model, routeMapName, sequence, existingSet);
      case UNKNOWN_SET_TYPE:
        return new SetUnknownPanel(parent, model, routeMapName, sequence, existingSet);
    }
    throw new IllegalArgumentException("Unhandled type: " + type);
  }

  /**
   * Called by the dialog's OK button with the dialog's editor.
   */
  abstract void performChange(ConfigEditor editor);

  /**
   * Runs removeOp, then addOp, skipping either when null. If the add is refused after a remove,
   * the existing set is put back. A refused change is logged and shown to the user, not rethrown.
   */
  protected void replaceSet(ConfigEditor editor, RemoveRouteMapSetOp removeOp, AddRouteMapSetOp addOp) {
    try {
      if (removeOp != null) {
        editor.performChange(removeOp);
      }
      // A null addOp makes the call a plain removal, and with both ops null nothing is changed.
      if (addOp != null) {
        try {
          editor.performChange(addOp);
        } catch (InvalidChangeException e2) {
          // Put the old set back so that a failed add does not leave the entry without a set.
          if (removeOp != null) {
            // The restore re-adds existingSet, so removeOp is expected to remove that same set. If
            // this add is refused as well, its exception goes to the outer catch in place of e2.
            editor.performChange(ChangeOpFactory.getInstance().makeAddRouteMapSetOp(routeMapName, sequence, existingSet));
          }
          throw e2;
        }
      }
    } catch (InvalidChangeException e1) {
      // Example: remove accepted, add refused, restore accepted; e2 is rethrown, logged here and
      // shown, and the entry holds existingSet again. If removeOp itself is refused, addOp never
      // runs.
      LogManager.getLogger(getClass()).error("", e1);
      JOptionPane.showMessageDialog(parent, "Could not make change.\n" + e1.getMessage(), "Incompatible action", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * The dialog calls this when the panel is shown and places the returned component in its layout.
   */
  abstract JPanel getPanel();
}

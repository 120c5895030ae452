/*
 * Base for the value panels of the match dialog. getPanel picks a concrete panel by match type,
 * each panel supplies its Swing component and applies its values through performChange, and
 * replaceMatch gives subclasses a remove-then-add sequence with rollback. Each panel keeps the
 * route map name, sequence, existing match and config model it was created for.
 */
package com.melritix.lanet.client.ui.routing.pbr.config;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapMatchOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;

import java.awt.Dialog;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;

public abstract class AddEditMatchCommandPanel {

  protected final String routeMapName;
  protected final int sequence;
  protected final RouteMapMatch existingMatch;
  protected final ConfigModel configModel;
  /**
   * Owner for the error message shown when a change is refused.
   */
  protected final Dialog parent;

  protected AddEditMatchCommandPanel(Dialog parent, String routeMapName, int sequence, RouteMapMatch existingMatch, ConfigModel configModel) {
    this.parent = parent;
    this.routeMapName = routeMapName;
    this.sequence = sequence;
    this.existingMatch = existingMatch;
    this.configModel = configModel;
  }

  public static AddEditMatchCommandPanel getPanel(Dialog parent, RouteMapMatch.Type type, String routeMapName, int sequence, RouteMapMatch existingMatch, ConfigModel configModel) {
    // Any type without a case here reaches the IllegalArgumentException, and a null type makes the
    // switch throw NullPointerException.
    switch (type) {
      case ADDRESS:
        return new MatchIPAddressPanel(parent, routeMapName, sequence, existingMatch, configModel);
      case LENGTH:
        return new MatchLengthPanel(parent, routeMapName, sequence, existingMatch, configModel);
      case UNKNOWN:
        return new MatchUnknownPanel(parent, routeMapName, sequence, existingMatch, configModel);
    }
    throw new IllegalArgumentException("Unhandled type: " + type);
  }

  /**
   * Runs removeOp, when not null, then addOp. If the add is refused after a remove, the existing
   * match is put back. A refused change is logged and shown to the user, not rethrown.
   */
  protected void replaceMatch(ConfigEditor editor, RemoveRouteMapMatchOp removeOp, AddRouteMapMatchOp addOp) {
    try {
      if (removeOp != null) {
        editor.performChange(removeOp);
      }
      try {
        editor.performChange(addOp);
      } catch (InvalidChangeException e2) {
        // Put the old match back so that a failed add does not leave the entry without a match.
        if (removeOp != null) {
          // The restore re-adds existingMatch, so removeOp is expected to remove that same match.
          // If this add is refused too, its exception leaves this catch and is handled by the
          // outer catch instead of e2.
          editor.performChange(ChangeOpFactory.getInstance().makeAddRouteMapMatchOp(routeMapName, sequence, existingMatch));
        }
        throw e2;
      }
    } catch (InvalidChangeException e1) {
      // Example: remove accepted, add refused, restore accepted; e2 is rethrown, logged here and
      // shown, and the entry holds existingMatch again. If removeOp itself is refused, addOp never
      // runs.
      LogManager.getLogger(getClass()).error("", e1);
      JOptionPane.showMessageDialog(parent, "Could not make change.\n" + e1.getMessage(), "Incompatible action", JOptionPane.ERROR_MESSAGE);
    }
  }

  /**
   * Called by the dialog's OK button with the dialog's editor.
   */
  abstract void performChange(ConfigEditor editor);

  /**
   * The dialog calls this when the panel is shown and places the returned component in its layout.
   */
  abstract JPanel getPanel();
}

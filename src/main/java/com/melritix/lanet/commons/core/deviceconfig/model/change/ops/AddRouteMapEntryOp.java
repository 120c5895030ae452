/*
 * Carries one RouteMapEntry to be added to a ConfigModel; performChange hands the entry to the
 * model's addRouteMapEntry and returns its result. It is typed as a RouteMapChangeOp, and two ops
 * are equal exactly when their entries are equal by the entry's own equals.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddRouteMapEntryOp implements RouteMapChangeOp {

  private final RouteMapEntry entry;

  public AddRouteMapEntryOp(RouteMapEntry entry) {
    // Rejecting null here means equals and hashCode always work on a real entry.
    if (entry == null) {
      throw new IllegalArgumentException("entry is null");
    }
    this.entry = entry;
  }

  public RouteMapEntry getRouteMapEntry() {
    return entry;
  }

  @Override
  public ConfigModel performChange(ConfigModel model) {
    return model.addRouteMapEntry(entry);
  }

  @Override
  public String toString() {
    return "AddRouteMapEntryOp[entry=" + entry + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof AddRouteMapEntryOp)) {
      return false;
    }
    final AddRouteMapEntryOp other = (AddRouteMapEntryOp) obj;
    return Objects.equals(entry, other.entry);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(entry);
  }
}

/*
 * Defines three connection levels, each tied to the capabilities a user needs, and works out once,
 * at enum initialization, which roles hold all of them, so both getters return fixed unmodifiable
 * sets.
 */
package com.melritix.lanet.server.core.connection;

import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum ConnectionLevel {

  /**
   * An empty requirement is contained in every capability set, so every role qualifies for
   * MONITOR.
   */
  MONITOR(EnumSet.noneOf(Capability.class)),
  PARTIAL_CONFIG(EnumSet.of(Capability.CONFIGURE_REMOTE_DEVICE_BASIC)),
  FULL_CONFIG(EnumSet.of(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)),
  ;

  private final Set<Capability> requiredCapabilities;
  private final Set<Role> roles;

  ConnectionLevel(Set<Capability> requiredCapabilities) {
    this.requiredCapabilities = Collections.unmodifiableSet(requiredCapabilities);
    Set<Role> roles = EnumSet.noneOf(Role.class);
    for (Role role : Role.values()) {
      if (role.getCapabilities().containsAll(requiredCapabilities)) {
        roles.add(role);
      }
    }
    this.roles = Collections.unmodifiableSet(roles);
  }

  public Set<Capability> getRequiredCapabilities() {
    return requiredCapabilities;
  }

  public Set<Role> getRoles() {
    return roles;
  }
}

/*
 * Carries one resolved change for a user and a device. The username and serial are required, but
 * the effective CLI connection settings may be null, which the resolver sends when no settings
 * apply any more. Instances are immutable and compare by all three fields.
 */
package com.melritix.lanet.server.core.user;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class UserConnectionSettingsResolverEvent {
  private final String username;
  private final DeviceSerial serial;
  private final CliConnectionSettings effectiveCliConnectionSettings;

  /**
   * Throws IllegalArgumentException for a null username or serial before any field is assigned.
   */
  public UserConnectionSettingsResolverEvent(String username, DeviceSerial serial, CliConnectionSettings effectiveCliConnectionSettings) {
    if (username == null) {
      throw new IllegalArgumentException("username is null");
    }
    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }
    /* effectiveCliConnectionSettings may be null */
    this.username = username;
    this.serial = serial;
    this.effectiveCliConnectionSettings = effectiveCliConnectionSettings;
  }

  public String getUsername() {
    return username;
  }

  public DeviceSerial getSerial() {
    return serial;
  }

  public CliConnectionSettings getEffectiveCliConnectionSettings() {
    return effectiveCliConnectionSettings;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof UserConnectionSettingsResolverEvent)) {
      return false;
    }
    UserConnectionSettingsResolverEvent ucsre = (UserConnectionSettingsResolverEvent) o;
    // Objects.equals handles the nullable settings field, so two events for the same user and
    // serial that both carry null settings are equal.
    return Objects.equals(username, ucsre.username) && Objects.equals(serial, ucsre.serial) &&
        Objects.equals(effectiveCliConnectionSettings, ucsre.effectiveCliConnectionSettings);
  }

  @Override
  public int hashCode() {
    return Objects.hash(username, serial, effectiveCliConnectionSettings);
  }

  @Override
  public String toString() {
    return "UserConnectionSettingsResolverEvent[username=" + username + ",serial=" + serial + ",effectiveCliConnectionSettings=" +
        effectiveCliConnectionSettings + "]";
  }
}

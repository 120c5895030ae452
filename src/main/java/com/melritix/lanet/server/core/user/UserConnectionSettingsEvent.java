package com.melritix.lanet.server.core.user;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;

import java.io.Serializable;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An event describing the connection settings of a user.
 */
@Immutable
public final class UserConnectionSettingsEvent implements Serializable {
  /**
   * Types of events.
   */
  public enum Type {
    /**
     * The user connection settings record is available.
     */
    USER_SETTINGS_AVAILABLE,
    /**
     * The user connection settings record is unavailable.
     */
    USER_SETTINGS_UNAVAILABLE,
    /**
     * The user connection settings default settings has changed
     */
    USER_DEFAULT_SETTINGS_CHANGED,

    /**
     * The user connection settings settings of a device has changed
     */
    USER_DEVICE_SETTINGS_CHANGED
  }

  /**
   * type and username are never null. The settings fields may be null.
   */
  private final Type type;
  private final String username;
  private final CliConnectionSettings defaultCliSettings;
  private final ImmutableMap<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap;

  /**
   * @param type the type of event
   * @param username the username of a user
   * @param defaultCliSettings the default CLI settings for the user
   * @param cliSettingsMap the CLI settings of the user for the devices
   */
  public UserConnectionSettingsEvent(Type type, String username, CliConnectionSettings defaultCliSettings,
                                     Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) {
    // Both are checked before any field is set.
    if (type == null) {
      throw new IllegalArgumentException("type is null");
    }
    if (username == null) {
      throw new IllegalArgumentException("username is null");
    }

    this.type = type;
    this.username = username;
    this.defaultCliSettings = defaultCliSettings;
    // A null map stays null rather than becoming empty, so getCliSettingsMap can return null.
    this.cliSettingsMap = cliSettingsMap != null ? CollectionUtils.toImmutableMap(cliSettingsMap) : null;
  }

  /**
   * @return the type of this event
   */
  public Type getType() {
    return type;
  }

  /**
   * @return the username related to this event
   */
  public String getUsername() {
    return username;
  }

  /**
   * @return the default CLI settings for the user
   */
  public CliConnectionSettings getDefaultCliSettings() {
    // This may be null, since the constructor does not check it.
    return defaultCliSettings;
  }

  /**
   * @return the CLI settings of the user for the devices
   */
  public ImmutableMap<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> getCliSettingsMap() {
    // This is null when the event was built with a null map, so callers must check before
    // iterating.
    return cliSettingsMap;
  }

  @Override
  public String toString() {
    return "UserConnectionSettingsEvent[type=" + type
        + ",username=" + username
        + ",defaultCliSettings=" + defaultCliSettings
        + ",cliSettingsMap=" + cliSettingsMap
        + "]";
  }
}

/*
 * An actor that keeps each user's CLI connection settings (a default plus per-device explicit
 * values) and each user's role and device access, and turns changes into per-device
 * effective-settings events. The effective settings for a known device are its explicit value when
 * non-null, otherwise the user's default; a device missing from the map resolves to null. Incoming
 * InvocationMsg calls are routed by their declaring interface to inner handler objects, which are
 * built per message with the sender so replies reach the caller. Outgoing events go through
 * listenerProxy to a child dispatcher actor. All state lives in plain HashMaps that are read and
 * written only while handling a message.
 */
package com.melritix.lanet.server.core.user.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.tuple.ImmutableSingleton;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.Role;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.core.user.ex.NotLoggedInException;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.akka.util.bridge.AsyncInvocationSender;
import com.melritix.lanet.server.akka.util.bridge.EventDispatcherActor;
import com.melritix.lanet.server.core.user.UserConnectionSettingsEvent;
import com.melritix.lanet.server.core.user.UserConnectionSettingsListener;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolver;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolverEvent;
import com.melritix.lanet.server.core.user.UserConnectionSettingsResolverListener;
import com.melritix.lanet.server.node.actor.AggRxHelperActor;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

public class AggRxUserConnectionSettingsResolver extends AbstractActor {

  /**
   * Child actor that holds the registered resolver listeners; add and remove requests are sent to
   * it as messages.
   */
  private final ActorRef eventDispatchActor;
  /**
   * Keyed by username. An entry exists from USER_SETTINGS_AVAILABLE until
   * USER_SETTINGS_UNAVAILABLE or server removal, and its presence is what
   * getEffectiveCliConnectionSettings treats as logged in.
   */
  private final Map<String, UserConfig> userConfigMap = new HashMap<>();
  /**
   * Role, device access and display name per username, kept from user manager events and read by
   * checkAccess.
   */
  private final Map<String, User> userMap = new HashMap<>();
  /**
   * Calls on this proxy are sent as invocations to eventDispatchActor instead of reaching
   * listeners directly.
   */
  private final UserConnectionSettingsResolverListener listenerProxy;

  private AggRxUserConnectionSettingsResolver(ActorRef aggRxHelper) {
    if (aggRxHelper == null) {
      throw new IllegalArgumentException("aggRxHelper is null");
    }
    // Created with context().actorOf, so the dispatcher is a child and stops together with this
    // actor.
    this.eventDispatchActor = context().actorOf(EventDispatcherActor.props(UserConnectionSettingsResolverListener.class));
    this.listenerProxy = AsyncInvocationSender.create(eventDispatchActor, UserConnectionSettingsResolverListener.class);
    // Sends a watch request to the helper; the server added and removed messages handled in
    // handleMsg are of the helper's types.
    tell(aggRxHelper, new AggRxHelperActor.WatchServerMsg(nextMsgId()));
  }

  /**
   * Checks for null here, so a null helper fails at the call site instead of during actor
   * creation.
   */
  public static Props props(ActorRef aggRxHelper) {
    if (aggRxHelper == null) {
      throw new IllegalArgumentException("aggRxHelper is null");
    }
    return Props.create(AggRxUserConnectionSettingsResolver.class, aggRxHelper);
  }

  @Override
  public boolean handleMsg(Object msg) throws Exception {
    if (msg instanceof AggRxHelperActor.ServerAddedMsg) {
      // Accepted with no change of state.
      return true;
    } else if (msg instanceof AggRxHelperActor.ServerRemovedMsg) {
      // drop all known user configs
      for (Map.Entry<String, UserConfig> userEntry : userConfigMap.entrySet()) {
        UserConfig config = userEntry.getValue();
        for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : config.getCliSettingsMap().entrySet()) {
          // A null event goes only to devices whose settings had resolved non-null. For example,
          // explicit null with a null default is skipped, while explicit null with a non-null
          // default gets the event.
          if (entry.getValue().get() != null || config.getDefaultCliSettings() != null) {
            listenerProxy.userConnectionSettingsResolverEvent(new UserConnectionSettingsResolverEvent(userEntry.getKey(), entry.getKey(), null));
          }
        }
      }
      // Cleared only after the loop, which still reads the configs; userMap is left as it is.
      userConfigMap.clear();
      return true;
    } else if (msg instanceof InvocationMsg) {
      InvocationMsg invocationMsg = (InvocationMsg) msg;
      // Handlers wrap the sender and the message, so each reply goes to the sender of this
      // message.
      Class<?> declaringClass = invocationMsg.getMethod().getDeclaringClass();
      if (declaringClass.equals(UserConnectionSettingsListener.class)) {
        UserConnectionSettingsListener handler = new UserConnectionSettingsListenerInvocationHandlers(getSender(), invocationMsg);
        invocationMsg.getInvocation().invoke(handler);
      } else if (declaringClass.equals(UserManagerListener.class)) {
        UserManagerListener handler = new UserManagerListenerInvocationHandlers(getSender(), invocationMsg);
        invocationMsg.getInvocation().invoke(handler);
      } else if (declaringClass.equals(UserConnectionSettingsResolver.class)) {
        UserConnectionSettingsResolver handler = new UserConnectionSettingsResolverInvocationHandlers(getSender(), invocationMsg);
        invocationMsg.getInvocation().invoke(handler);
      } else {
        logger.error("received invocation message for unexpected class: " + declaringClass);
      }
      // Also true for an unexpected interface, so the message counts as handled after being
      // logged.
      return true;
    }
    return false;
  }

  /**
   * Checks in a fixed order: a null argument raises IllegalArgumentException, a user missing from
   * userMap raises NotLoggedInException, and a role without the capability or device access
   * without configure rights for the serial raises AuthorizationException.
   */
  private void checkAccess(String username, DeviceSerial serial, Capability capability) throws NotLoggedInException, AuthorizationException {
    if (username == null) {
      throw new IllegalArgumentException("username is null");
    }
    if (serial == null) {
      throw new IllegalArgumentException("serial is null");
    }
    if (capability == null) {
      throw new IllegalArgumentException("capability is null");
    }
    User user = userMap.get(username);
    if (user == null) {
      throw new NotLoggedInException("Not logged in: " + username);
    }
    if (!user.getRole().hasCapability(capability)) {
      throw new AuthorizationException(String.format("User %s lacks required capability %s", username, capability.name()));
    }
    if (!user.getUserDeviceAccess().hasConfigureAccess(serial)) {
      throw new AuthorizationException(String.format("User %s not authorized to configure device %s", username, serial));
    }
  }

  private void logInvocationDebugMessage(String methodName) {
  }

  //
  // UserConnectionSettingsListener events
  //

  private class UserConnectionSettingsListenerInvocationHandlers extends AbstractInvocationHandlers implements UserConnectionSettingsListener {
    public UserConnectionSettingsListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
      super(sender, invocationMsg);
    }

    @Override
    public void userConnectionSettingsEvent(UserConnectionSettingsEvent event) {
      logInvocationDebugMessage("userConnectionSettingsEvent(" + event + ")");
      switch (event.getType()) {
        case USER_SETTINGS_AVAILABLE: {
          String username = event.getUsername();
          // The event's map is copied into a new HashMap, and the UserConfig copies it again, so
          // later in-place edits never touch the event's map.
          UserConfig config = new UserConfig(event.getDefaultCliSettings(), new HashMap<>(event.getCliSettingsMap()));
          UserConfig oldConfig = userConfigMap.put(username, config);
          if (oldConfig != null) {
            // Any earlier config is replaced; no null events are sent for the devices it held.
            logger.warning("overwriting old config");
          }
          // Sends one event per device whose settings resolve non-null. For example, device A with
          // explicit s1 and device B with explicit null and default d give (A, s1) and (B, d);
          // with a null default, B gets no event.
          for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : config.getCliSettingsMap().entrySet()) {
            CliConnectionSettings explicitSettings = entry.getValue().get();
            CliConnectionSettings effectiveSettings = explicitSettings != null ? explicitSettings : config.getDefaultCliSettings();
            if (effectiveSettings != null) {
              listenerProxy.userConnectionSettingsResolverEvent(new UserConnectionSettingsResolverEvent(username, entry.getKey(), effectiveSettings));
            }
          }
          break;
        }
        case USER_SETTINGS_UNAVAILABLE: {
          String username = event.getUsername();
          // Removing first and then notifying mirrors the AVAILABLE case: only devices that had
          // resolved non-null receive a null event.
          UserConfig config = userConfigMap.remove(username);
          if (config != null) {
            for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : config.getCliSettingsMap().entrySet()) {
              CliConnectionSettings explicitSettings = entry.getValue().get();
              CliConnectionSettings effectiveSettings = explicitSettings != null ? explicitSettings : config.getDefaultCliSettings();
              if (effectiveSettings != null) {
                listenerProxy.userConnectionSettingsResolverEvent(new UserConnectionSettingsResolverEvent(username, entry.getKey(), null));
              }
            }
          } else {
            logger.warning("missing user config");
          }
          break;
        }
        case USER_DEFAULT_SETTINGS_CHANGED: {
          String username = event.getUsername();
          UserConfig config = userConfigMap.get(username);
          if (config != null) {
            CliConnectionSettings newSettings = event.getDefaultCliSettings();
            // Acts only on a real change. Only devices with null explicit settings inherit the
            // default, so only they get an event, carrying the new default even if it is null.
            if (!Objects.equals(config.getDefaultCliSettings(), newSettings)) {
              config.setDefaultCliSettings(newSettings);
              for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : config.getCliSettingsMap().entrySet()) {
                if (entry.getValue().get() == null) {
                  listenerProxy.userConnectionSettingsResolverEvent(new UserConnectionSettingsResolverEvent(username, entry.getKey(), newSettings));
                }
              }
            }
          } else {
            logger.warning("missing user config");
          }
          break;
        }
        case USER_DEVICE_SETTINGS_CHANGED: {
          String username = event.getUsername();
          UserConfig config = userConfigMap.get(username);
          if (config != null) {
            // This is the config's live map, so the put and remove below change stored state.
            Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> map = config.getCliSettingsMap();
            for (Map.Entry<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> entry : event.getCliSettingsMap().entrySet()) {
              DeviceSerial serial = entry.getKey();
              ImmutableSingleton<CliConnectionSettings> value = entry.getValue();

              ImmutableSingleton<CliConnectionSettings> oldValue;
              // A null singleton in the event removes the device; any other value replaces its
              // entry.
              if (value == null) {
                oldValue = map.remove(serial);
              } else {
                oldValue = map.put(serial, value);
              }

              // Both sides use the current default, which this case does not change, and a device
              // that was absent counts as null. For example, old explicit null with default d, new
              // explicit d: both resolve to d, so no event is sent.
              CliConnectionSettings oldEffectiveSettings = oldValue == null ? null : oldValue.get() != null ? oldValue.get() : config.getDefaultCliSettings();
              CliConnectionSettings effectiveSettings = value == null ? null : value.get() != null ? value.get() : config.getDefaultCliSettings();
              // Only a change in resolved value is reported, including a change to or from null.
              if (!Objects.equals(oldEffectiveSettings, effectiveSettings)) {
                listenerProxy.userConnectionSettingsResolverEvent(new UserConnectionSettingsResolverEvent(username, serial, effectiveSettings));
              }
            }
          } else {
            logger.warning("missing user config");
          }
          break;
        }
        default:
          throw new RuntimeException("unhandled event type: " + event.getType());
      }
    }
  }

  private class UserConnectionSettingsResolverInvocationHandlers extends AbstractInvocationHandlers implements UserConnectionSettingsResolver {
    public UserConnectionSettingsResolverInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
      super(sender, invocationMsg);
    }

    @Override
    public void addUserConnectionSettingsResolverListener(UserConnectionSettingsResolverListener listener) {
      // The message id ties the dispatcher's reply to this request; the caller gets a success
      // reply with null once the dispatcher answers or is unreachable.
      int msgId = nextMsgId();
      tell(eventDispatchActor, new EventDispatcherActor.AddListenerMsg(msgId, listener));
      onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatchActor, null);
    }

    @Override
    public void removeUserConnectionSettingsResolverListener(UserConnectionSettingsResolverListener listener) {
      int msgId = nextMsgId();
      tell(eventDispatchActor, new EventDispatcherActor.RemoveListenerMsg(msgId, listener));
      onResponseOrUnreachableRespondWithSuccessResult(msgId, eventDispatchActor, null);
    }

    @Override
    public CliConnectionSettings getEffectiveCliConnectionSettings(String username, DeviceSerial serial, boolean fullConfig) throws NotLoggedInException {
      try {
        // getSerialString runs inside the try, so a null serial becomes a failure reply instead of
        // escaping the handler.
        logInvocationDebugMessage("getEffectiveCliConnectionSettings(" + username + ", " + serial.getSerialString() + ", " + fullConfig + ")");
        UserConfig userConfig = userConfigMap.get(username);
        if (userConfig == null) {
          throw new NotLoggedInException("not logged in: " + username);
        }
        Capability capability = fullConfig ? Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED : Capability.CONFIGURE_REMOTE_DEVICE_BASIC;
        checkAccess(username, serial, capability);
        ImmutableSingleton<CliConnectionSettings> cliSettings = userConfig.getCliSettingsMap().get(serial);
        CliConnectionSettings result = null;
        if (cliSettings != null) {
          CliConnectionSettings explicit = cliSettings.get();
          result = explicit != null ? explicit : userConfig.getDefaultCliSettings();
        }
        respondWithSuccessResult(result);
      } catch (Exception e) {
        respondWithFailureResult(e);
      }
      // The caller gets its answer from the respond calls above; this null return value is not the
      // reply.
      return null;
    }
  }

  //
  // UserManagerListener events
  //

  private class UserManagerListenerInvocationHandlers extends AbstractInvocationHandlers implements UserManagerListener {
    public UserManagerListenerInvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
      super(sender, invocationMsg);
    }

    @Override
    public void userManagerEvent(UserManagerEvent event) {
      logInvocationDebugMessage("userManagerEvent(" + event + ")");
      switch (event.getType()) {
        case USER_ADDED: {
          logger.info("user added: " + event.getUsername());
          // Built from the event's values; an existing entry for the same username is replaced and
          // only logged.
          User user = new User(event.getRole(), event.getUserDeviceAccess(), event.getDisplayName());
          User oldUser = userMap.put(event.getUsername(), user);
          if (oldUser != null) {
            logger.warning("old user updated: " + event.getUsername());
          }
          break;
        }
        case USER_REMOVED: {
          logger.info("user removed: " + event.getUsername());
          // Only userMap changes; any settings config stays in userConfigMap, but checkAccess now
          // fails with NotLoggedInException for this user.
          userMap.remove(event.getUsername());
          break;
        }
        case USER_ROLE_CHANGED: {
          User user = userMap.get(event.getUsername());
          if (user != null) {
            // User.setRole also replaces the device access with one derived from the new role.
            user.setRole(event.getRole());
          } else {
            logger.warning("missing user: " + event.getUsername());
          }
          break;
        }
        case USER_DEVICE_ACCESS_CHANGED: {
          User user = userMap.get(event.getUsername());
          if (user != null) {
            user.setUserDeviceAccess(event.getUserDeviceAccess());
          } else {
            logger.warning("missing user: " + event.getUsername());
          }
          break;
        }
        case USER_DISPLAY_NAME_CHANGED: {
          User user = userMap.get(event.getUsername());
          if (user != null) {
            user.setDisplayName(event.getDisplayName());
          } else {
            logger.warning("missing user: " + event.getUsername());
          }
          break;
        }
        default:
          throw new RuntimeException("unhandled event type: " + event.getType());
      }
    }

    @Override
    public void userManagerBulkEvent(UserManagerBulkEvent event) {
      // USERS_ADDED and USERS_REMOVED apply the same map updates per user as the single events;
      // any other bulk type is ignored rather than thrown.
      switch (event.getType()) {
        case USERS_ADDED: {
          for (UserInfo userInfo : event.getUserInfoList()) {
            User user = new User(userInfo.getRole(), userInfo.getUserDeviceAccess(), userInfo.getDisplayName());
            User oldUser = userMap.put(userInfo.getUsername(), user);
            if (oldUser != null) {
              logger.warning("old user updated: " + userInfo.getUsername());
            }
          }
          break;
        }
        case USERS_REMOVED: {
          event.getUserInfoList().stream()
              .map(UserInfo::getUsername)
              .forEach(userMap::remove);
          break;
        }
        default:
          break;
      }
    }

  }

  //
  // Data Structures
  //

  @NotThreadSafe
  private static class UserConfig {
    /**
     * May be null; it is used for every device whose explicit value is null.
     */
    private CliConnectionSettings defaultCliSettings;
    /**
     * A device present with a null singleton value inherits the default; a device absent from the
     * map resolves to null whatever the default is.
     */
    private final Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap = new HashMap<>();

    public UserConfig(CliConnectionSettings defaultCliSettings, Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> cliSettingsMap) {
      if (cliSettingsMap == null) {
        throw new IllegalArgumentException("cliSettingsMap is null");
      }
      this.defaultCliSettings = defaultCliSettings;
      // Entries are copied, so the caller's map is not kept.
      this.cliSettingsMap.putAll(cliSettingsMap);
    }

    public CliConnectionSettings getDefaultCliSettings() {
      return defaultCliSettings;
    }

    public void setDefaultCliSettings(CliConnectionSettings defaultCliSettings) {
      this.defaultCliSettings = defaultCliSettings;
    }

    /**
     * Returns the live map, which USER_DEVICE_SETTINGS_CHANGED changes in place.
     */
    public Map<DeviceSerial, ImmutableSingleton<CliConnectionSettings>> getCliSettingsMap() {
      return cliSettingsMap;
    }
  }

  private static final class User {
    private Role role;
    private UserDeviceAccess userDeviceAccess;
    private String displayName;

    public User(Role role, UserDeviceAccess userDeviceAccess, String displayName) {
      ValidationUtils.checkNull(role, "role is null");
      ValidationUtils.checkNull(userDeviceAccess, "userDeviceAccess is null");
      ValidationUtils.checkEmptyString(displayName, "displayName is null");
      this.role = role;
      this.userDeviceAccess = userDeviceAccess;
      this.displayName = displayName;
    }

    public Role getRole() {
      return role;
    }

    public void setRole(Role role) {
      if (role == null) {
        throw new IllegalArgumentException("role is null");
      }
      this.role = role;
      // Keeps device access in line with the role by replacing it with the value returned by
      // setRole on the current access.
      this.userDeviceAccess = userDeviceAccess.setRole(role);
    }

    public UserDeviceAccess getUserDeviceAccess() {
      return userDeviceAccess;
    }

    public void setUserDeviceAccess(UserDeviceAccess userDeviceAccess) {
      if (userDeviceAccess == null) {
        throw new IllegalArgumentException("userDeviceAccess is null");
      }
      this.userDeviceAccess = userDeviceAccess;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String displayName) {
      ValidationUtils.checkEmptyString(displayName, "displayName is null");
      this.displayName = displayName;
    }
  }

}

package com.melritix.commons.ui.awt.activity;

import net.jcip.annotations.Immutable;

/**
 * Event fired by {@link UserActivityMonitor}.
 */
@Immutable
public final class UserActivityEvent {

   public enum Type {
      /** The monitor started listening for input. */
      MONITOR_STARTED,
      /** The monitor stopped listening for input. */
      MONITOR_STOPPED,
      /** First input after a quiet period. */
      USER_ACTIVE,
      /** Input went on through one more interval (interval mode). */
      USER_ACTIVE_INTERVAL,
      /** A whole interval passed without input. */
      USER_INACTIVE
   }

   private final Type type;

   public UserActivityEvent(Type type) {
      if (type == null) {
         throw new IllegalArgumentException("type is null");
      }
      this.type = type;
   }

   public Type getType() {
      return type;
   }

   @Override
   public String toString() {
      return "UserActivityEvent[" + type + "]";
   }
}

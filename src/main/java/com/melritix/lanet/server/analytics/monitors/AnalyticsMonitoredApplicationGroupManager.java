package com.melritix.lanet.server.analytics.monitors;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.applications.ApplicationGroup;
import com.melritix.lanet.server.core.applications.ApplicationGroupChangeEvent;
import com.melritix.lanet.server.core.applications.ApplicationGroupsListener;
import com.melritix.lanet.server.core.applications.ApplicationGroupsManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class is responsible for managing {@link ApplicationGroup} identities that should be reported by
 * the analytics subsystem.
 *
 * <p>This class maintains the list of the {@link ApplicationGroup} identities currently being
 * monitored in reports and provides the means to control them. See {@link
 * AbstractAnalyticsMonitoringManager} for more details.
 *
 * <p>The {@link ApplicationGroup} identities are represented as the primary UUID type keys.
 */
public class AnalyticsMonitoredApplicationGroupManager
    extends AbstractAnalyticsMonitoringManager<UUID, ApplicationGroup> {
  /** Responsible for managing the application groups. */
  private final ApplicationGroupsManager applicationGroupsManager;

  /** Listener which controls {@link ApplicationGroup} deletions and updates. */
  private final ApplicationGroupsListener changeListener = new ChangeListener();

  public AnalyticsMonitoredApplicationGroupManager(PropNodeStore propNodeStore,
      ApplicationGroupsManager applicationGroupsManager) throws PropNodeStoreException {
    // The superclass constructor reads persisted identities before applicationGroupsManager is
    // assigned, so it must not call lookup or subscribe.
    super(
        propNodeStore, MonitoredSettingType.APPLICATION_GROUP, new UuidConverter());
    ValidationUtils.checkNull(propNodeStore);
    ValidationUtils.checkNull(applicationGroupsManager);
    this.applicationGroupsManager = applicationGroupsManager;
  }

  @Override
  protected ApplicationGroup lookup(UUID identity) throws NoSuchObjectException {
    // A null from the groups manager means the group does not exist.
    ApplicationGroup appGroup = applicationGroupsManager.getApplicationGroupById(identity);
    if (appGroup == null) {
      throw new NoSuchObjectException("No application group with ID: " + identity.toString());
    }
    return appGroup;
  }

  @Override
  public void subscribeToSettingChanges() {
    applicationGroupsManager.addApplicationGroupsListener(changeListener);
  }

  @Override
  public void unsubscribeFromAnalyticsSettingsChanges() {
    applicationGroupsManager.removeApplicationGroupsListener(changeListener);
  }

  /**
   * This listener accumulates the application groups that were updated or deleted and issues a
   * single event that can be processed by the analytics monitored application group manager.
   */
  private class ChangeListener implements ApplicationGroupsListener {
    @Override
    public void applicationGroupsChanged(List<ApplicationGroupChangeEvent> events) {
      ValidationUtils.checkNull(events);
      // Keyed by group ID, so a later event for the same group in one batch replaces the earlier
      // one. A group both updated and removed appears in both maps.
      Map<UUID, ApplicationGroup> updatedGroups = new HashMap<>(events.size());
      Map<UUID, ApplicationGroup> removedGroups = new HashMap<>(events.size());
      for (ApplicationGroupChangeEvent event : events) {
        Map<UUID, ApplicationGroup> changingGroups = null;
        if (event.getType() == ApplicationGroupChangeEvent.ChangeType.UPDATED) {
          changingGroups = updatedGroups;
        } else if (event.getType() == ApplicationGroupChangeEvent.ChangeType.REMOVED) {
          changingGroups = removedGroups;
        } else {
          // Any other change type is ignored.
          continue;
        }
        changingGroups.put(event.getApplicationGroup().getId(), event.getApplicationGroup());
      }

      // Removals run first. A group removed and updated in the same batch is no longer monitored
      // by the time updates run, so it gets no update event.
      if (!removedGroups.isEmpty()) {
        analyticsSettingsRemoved(removedGroups);
      }

      if (!updatedGroups.isEmpty()) {
        analyticsSettingsUpdated(updatedGroups);
      }
    }
  }

  /** Converts between {@link ApplicationGroup} ID and its UUID object representation and back. */
  private static class UuidConverter implements AnalyticsIdentityConverter<UUID> {
    @Override
    public UUID toIdentity(String string) {
      ValidationUtils.checkNull(string);
      // UUID.fromString throws IllegalArgumentException on malformed input rather than returning
      // null, so the persister's null check does not cover it.
      return UUID.fromString(string);
    }

    @Override
    public String toString(UUID identity) {
      ValidationUtils.checkNull(identity);
      return identity.toString();
    }
  }
}

/*
 * Combines many alert state trackers into one worst-case state. Each tracker is counted by its
 * current state in per-state lists. A listener attached at registration moves a tracker's count
 * from its old state to its new state, and then the aggregate is recomputed. Every computation
 * first polls each registered tracker. It then picks ALERT_STATISTIC if any tracker is in that
 * state, otherwise DROP_STATISTIC, otherwise OK, and otherwise UNKNOWN.
 */
package com.melritix.lanet.client.ui.netflow;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@ThreadSafe
public class AggregateAlertStateTracker implements AlertStateResolver {
  private static final Logger LOGGER = LogManager.getLogger();

  private static final boolean ENABLE_DEBUG_LOGGING = false;

  /**
   * Java monitors are reentrant, so the add and remove helpers can lock this again while a caller
   * already holds it.
   */
  private final Object ALERT_STATE_LOCK = new Object();

  @GuardedBy("ALERT_STATE_LOCK")
  private final Map<AlertState, List<AlertState>> alertStateInstancesMap;

  private final AlertStateTracker.AlertStateResolverListener listener;
  private final List<AlertStateTracker> alertStateTrackers;

  /**
   * The field is volatile so a reader on another thread sees the most recently calculated
   * aggregate.
   */
  private volatile AlertState aggregateAlertState;

  public AggregateAlertStateTracker() {
    alertStateTrackers = Collections.synchronizedList(new ArrayList<AlertStateTracker>());

    aggregateAlertState = AlertState.UNKNOWN;

    alertStateInstancesMap = new HashMap<AlertState, List<AlertState>>();
    for (final AlertState alertState : AlertState.values()) {
      alertStateInstancesMap.put(alertState, new ArrayList<AlertState>());
    }

    this.listener = new AggregateAlertStateResolverListener();
  }

  @Override
  public AlertState getAlertState() {
    // The aggregate is recomputed on every call rather than served from the cached field.
    this.aggregateAlertState = calculateAggregateAlertState();
    return this.aggregateAlertState;
  }

  private void addAlertState(final AlertState alertState) {
    if (alertState == null) {
      return;
    }
    synchronized (ALERT_STATE_LOCK) {
      final List<AlertState> alertStateInstances = alertStateInstancesMap.get(alertState);
      alertStateInstances.add(alertState);
    }
  }

  private void removeAlertState(final AlertState alertState) {
    if (alertState == null) {
      return;
    }
    synchronized (ALERT_STATE_LOCK) {
      final List<AlertState> alertStateInstances = alertStateInstancesMap.get(alertState);
      // List.remove drops a single occurrence. For example, with two trackers in OK, one change
      // from OK to DROP_STATISTIC leaves one OK entry, and the aggregate becomes DROP_STATISTIC.
      alertStateInstances.remove(alertState);
    }
  }

  private void updateAggregateAlertState(final AlertState oldState, final AlertState newState) {
    synchronized (ALERT_STATE_LOCK) {
      removeAlertState(oldState);
      addAlertState(newState);

      this.aggregateAlertState = calculateAggregateAlertState();
    }
  }

  private void recheckAlertStates() {
    // The tracker list is copied before iterating so registration on another thread cannot disturb
    // the loop. The returned states are not used here.
    for (final AlertStateTracker alertStateTracker : new ArrayList<AlertStateTracker>(alertStateTrackers)) {
      alertStateTracker.getAlertState();
    }
  }

  private AlertState calculateAggregateAlertState() {
    // Recheck all the elements' states
    recheckAlertStates();

    // Stays UNKNOWN when no tracker is in OK, DROP_STATISTIC or ALERT_STATISTIC. UNKNOWN entries
    // are counted but never selected.
    AlertState newAggregateAlertState = AlertState.UNKNOWN;
    synchronized (ALERT_STATE_LOCK) {
      // The aggregate state is whichever is the "worst" state from the tracked sub-resources. The
      // order in which we evaluate the alert states determines which state is "worse".
      List<AlertState> alertStateInstances = alertStateInstancesMap.get(AlertState.ALERT_STATISTIC);
      if (!alertStateInstances.isEmpty()) {
        newAggregateAlertState = AlertState.ALERT_STATISTIC;
      } else {
        alertStateInstances = alertStateInstancesMap.get(AlertState.DROP_STATISTIC);
        if (!alertStateInstances.isEmpty()) {
          newAggregateAlertState = AlertState.DROP_STATISTIC;
        } else {
          alertStateInstances = alertStateInstancesMap.get(AlertState.OK);
          if (!alertStateInstances.isEmpty()) {
            newAggregateAlertState = AlertState.OK;
          }
        }
      }
    }
    return newAggregateAlertState;
  }

  public void registerAlertStateTracker(final AlertStateTracker alertStateTracker) {
    ValidationUtils.checkNull(alertStateTracker);

    alertStateTrackers.add(alertStateTracker);

    // The initial state is counted before the listener is attached. This way a later change event
    // removes an entry that was actually added. A null initial state is not counted.
    synchronized (ALERT_STATE_LOCK) {
      final AlertState alertState = alertStateTracker.getAlertState();
      addAlertState(alertState);

      this.aggregateAlertState = calculateAggregateAlertState();
      alertStateTracker.addAlertStateResolverListener(this.listener);
    }
  }

  private class AggregateAlertStateResolverListener implements AlertStateTracker.AlertStateResolverListener {

    @Override
    public void alertStateChanged(final AlertState oldState, final AlertState newState) {
      updateAggregateAlertState(oldState, newState);
    }
  }

}

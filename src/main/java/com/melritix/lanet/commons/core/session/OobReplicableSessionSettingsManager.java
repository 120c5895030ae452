/*
 * Joins session timeout settings management with Oob replication of a Long paired with a
 * String-to-Long map, emitting SessionSettingsManagerEvent.
 */
package com.melritix.lanet.commons.core.session;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.replication.OobReplicable;

import java.util.Map;

public interface OobReplicableSessionSettingsManager
    extends SessionSettingsManager, OobReplicable<ImmutablePair<Long, Map<String, Long>>, SessionSettingsManagerEvent> {}

/*
 * Joins the hierarchy monitor model with Oob replication, carrying MonitorModelDto state and
 * HierarchyMonitorModelEvent events.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.lanet.commons.core.replication.OobReplicable;
import com.melritix.lanet.commons.remote.dto.state.MonitorModelDto;

public interface OobReplicableHierarchyMonitorModel
    extends HierarchyMonitorModel, OobReplicable<MonitorModelDto, HierarchyMonitorModelEvent> {}

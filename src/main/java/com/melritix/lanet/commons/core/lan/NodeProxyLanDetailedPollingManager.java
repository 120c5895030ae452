/*
 * Joins both polling-manager contracts into one type without adding members.
 */
package com.melritix.lanet.commons.core.lan;

public interface NodeProxyLanDetailedPollingManager extends LanDetailedPollingManager, NodeLanDetailedPollingManager {}

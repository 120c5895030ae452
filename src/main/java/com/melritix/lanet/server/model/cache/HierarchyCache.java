/*
 * Asynchronous cache mapping each device serial to its ServerRouterNode hierarchy, whose listeners
 * get HierarchyCacheEvent lists.
 */
package com.melritix.lanet.server.model.cache;

import com.melritix.commons.util.AsyncCache;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.model.hierarchy.nodes.ServerRouterNode;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface HierarchyCache extends AsyncCache<DeviceSerial, ServerRouterNode> {

  void addHierarchyCacheListener(HierarchyCacheListener listener);

  void removeHierarchyCacheListener(HierarchyCacheListener listener);
}

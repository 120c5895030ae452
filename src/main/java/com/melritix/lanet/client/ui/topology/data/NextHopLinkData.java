/*
 * Gives unmerged link info and the TTL-exceeded flag, per path id.
 */
package com.melritix.lanet.client.ui.topology.data;

import com.melritix.lanet.commons.core.routing.nexthop.NextHopLinkInfo;

import java.util.List;

public interface NextHopLinkData {

	List<NextHopLinkInfo> getUnmergedLinkInfoForPath(int pathId);

	boolean isExceededTtl(int pathId);
}

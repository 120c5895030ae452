/*
 * Flow packet that also reports how many flow records it carries.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import net.jcip.annotations.Immutable;

@Immutable
public interface FixedFlowPacket extends FlowPacket {

    int getFlowCount();

}

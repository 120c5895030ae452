/*
 * Actor that takes RemoteNodeInfoServiceState messages, the same type AggRxRemoteNodeInfoActor
 * sends to each added service, and hands each one to a ReplicatedRemoteNodeInfoService as its new
 * whole state.
 */
package com.melritix.lanet.node.nodeinfo;

import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.akka.AbstractActor;

public class AnalyticsNodeRemoteNodeInfoActor extends AbstractActor {
    private final ReplicatedRemoteNodeInfoService remoteNodeInfoService;

    private AnalyticsNodeRemoteNodeInfoActor(ReplicatedRemoteNodeInfoService remoteNodeInfoService) {
        ValidationUtils.checkNull(remoteNodeInfoService);
        // Every setState goes through the wrapper from asyncProxy; the raw service reference is
        // not kept.
        this.remoteNodeInfoService = asyncProxy(remoteNodeInfoService);
    }

    public static Props props(ReplicatedRemoteNodeInfoService remoteNodeInfoService) {
        return Props.create(AnalyticsNodeRemoteNodeInfoActor.class, remoteNodeInfoService);
    }

    @Override
    protected boolean handleMsg(Object msg) throws Exception {
        if (msg instanceof RemoteNodeInfoServiceState) {
            remoteNodeInfoService.setState((RemoteNodeInfoServiceState) msg);
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Maps an alert source type, or the first of a fixed list of types that an event generator
 * accepts, to an AlertSource. The test source and the forwarding source are the instances given to
 * the constructor, and the same ones are returned on every call. The node-connection, SD-WAN alarm
 * and BFD sources are built new on each call. Each of those registers itself as a listener with
 * its watcher or manager in its own constructor, so every fresh instance returned needs shutdown
 * called to detach it. Any type that is not matched falls through to the forwarding source.
 */
package com.melritix.lanet.server.core.alerts2.sources;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertForwardingSource;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;
import com.melritix.lanet.server.node.ServerNodeConnectionWatcher;
import com.melritix.lanet.server.viptela.ViptelaBfdManager;
import com.melritix.lanet.server.viptela.alarm.ViptelaAlarmsManager;

public class ServerAlertSourceFactoryImpl implements AlertSourceFactory {

    private final TestEventAlertSource testEventAlertSource;
    private final AlertForwardingSource alertForwardingSource;
    private final ServerNodeConnectionWatcher serverNodeConnectionWatcher;
    private final ViptelaAlarmsManager viptelaAlarmsManager;
    private final ViptelaBfdManager viptelaBfdManager;

    public ServerAlertSourceFactoryImpl(AlertForwardingSource alertForwardingSource,
                                        TestEventAlertSource testEventAlertSource,
                                        ServerNodeConnectionWatcher serverNodeConnectionWatcher,
                                        ViptelaAlarmsManager viptelaAlarmsManager,
                                        ViptelaBfdManager viptelaBfdManager) {
        // The collaborators are checked here because both create methods return them, or pass them
        // into new sources, without checking them again.
        ValidationUtils.checkNull(alertForwardingSource);
        ValidationUtils.checkNull(testEventAlertSource);
        ValidationUtils.checkNull(serverNodeConnectionWatcher);
        ValidationUtils.checkNull(viptelaAlarmsManager);
        ValidationUtils.checkNull(viptelaBfdManager);

        this.alertForwardingSource = alertForwardingSource;
        this.testEventAlertSource = testEventAlertSource;
        this.serverNodeConnectionWatcher = serverNodeConnectionWatcher;
        this.viptelaAlarmsManager = viptelaAlarmsManager;
        this.viptelaBfdManager = viptelaBfdManager;
    }

    @Override
    public AlertSource<?> createAlertSource(AlertSourceType alertSourceType) throws UnsupportedOperationException {
        // Types are compared by identity, so a null argument matches no branch and gets
        // alertForwardingSource instead of an exception.
        if (AlertSourceType.TEST == alertSourceType) {
            return testEventAlertSource;
        }
        if (AlertSourceType.SERVER_NODE_CONNECTION == alertSourceType) {
            return new ServerNodeConnectionAlertSource(serverNodeConnectionWatcher);
        }
        if (AlertSourceType.SDWAN_ALARM == alertSourceType) {
            return new ViptelaAlarmSource(viptelaAlarmsManager);
        }
        if (AlertSourceType.VIPTELA_BFD_API_DATA == alertSourceType) {
            return new ViptelaBfdDataAlertSource(viptelaBfdManager);
        }
        return alertForwardingSource;
    }

    @Override
    public AlertSource<?> createAlertSource(EventGenerator eventGenerator) throws UnsupportedOperationException {
        // The checks run in a fixed order with TEST first, so a generator that accepts several of
        // these types gets the source for the earliest one it accepts, and a generator that
        // accepts none gets alertForwardingSource. A null eventGenerator throws
        // NullPointerException on the first call.
        if (eventGenerator.acceptsSourceType(AlertSourceType.TEST)) {
            return testEventAlertSource;
        }
        if (eventGenerator.acceptsSourceType(AlertSourceType.SERVER_NODE_CONNECTION)) {
            return new ServerNodeConnectionAlertSource(serverNodeConnectionWatcher);
        }
        if (eventGenerator.acceptsSourceType(AlertSourceType.SDWAN_ALARM)) {
            return new ViptelaAlarmSource(viptelaAlarmsManager);
        }
        if (eventGenerator.acceptsSourceType(AlertSourceType.VIPTELA_BFD_API_DATA)) {
            return new ViptelaBfdDataAlertSource(viptelaBfdManager);
        }
        return alertForwardingSource;
    }
}

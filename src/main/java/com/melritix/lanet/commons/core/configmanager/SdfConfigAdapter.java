/*
 * Base listener whose callbacks do nothing, so subclasses override only the events they care
 * about. The one exception forwards each single-device event inside a device bulk event to
 * deviceConfigEvent.
 */
package com.melritix.lanet.commons.core.configmanager;

public abstract class SdfConfigAdapter implements SdfConfigListener {
    @Override
    public void deviceConfigEvent(DeviceConfigEvent evt) {}

    @Override
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent evt) {
        // Because of this fan-out, a subclass that overrides only deviceConfigEvent also sees bulk
        // device changes, one call per event in the order getSingleDeviceConfigEvents yields. The
        // other bulk callbacks, for network objects and custom reports, stay empty and do not fan
        // out.
        for (DeviceConfigEvent e : evt.getSingleDeviceConfigEvents()) {
            deviceConfigEvent(e);
        }
    }

    @Override
    public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent evt) {}

    @Override
    public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent evt) {}

    @Override
    public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent evt) {}

    @Override
    public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent evt) {}

    @Override
    public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent evt) {}

    @Override
    public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent evt) {}

    @Override
    public void customReportEvent(CustomReportEvent evt) {}

    @Override
    public void ipslaThresholdEvent(IpslaThresholdEvent evt) {}

    @Override
    public void reportScheduleEvent(ReportScheduleEvent evt) {}

    @Override
    public void nodeConfigEvent(NodeConfigEvent evt) {}

    @Override
    public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent evt) {}

    @Override
    public void customReportBulkEvent(CustomReportBulkEvent evt) {}
}

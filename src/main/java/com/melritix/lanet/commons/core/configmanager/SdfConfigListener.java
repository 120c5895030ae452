/*
 * Callback interface for configuration changes, with one method per event kind. It covers devices
 * and generic network objects, each in single and bulk form; flow, long-term flow, alert and SNMP
 * store settings; custom reports in single and bulk form; ipsla thresholds; report schedules; node
 * configs; and subnet override interfaces. Implementers must supply all fourteen methods, and
 * SdfConfigAdapter implements them with mostly empty bodies.
 */
package com.melritix.lanet.commons.core.configmanager;

public interface SdfConfigListener {
    public void deviceConfigEvent(DeviceConfigEvent evt);
    public void deviceConfigBulkEvent(DeviceConfigBulkEvent evt);
    public void genericNetworkObjectConfigEvent(GenericNetworkObjectConfigEvent evt);
    public void genericNetworkObjectConfigBulkEvent(GenericNetworkObjectBulkEvent evt);
    public void flowStoreSampleBaseConfigEvent(FlowStoreSampleBaseConfigEvent evt);
    public void longTermFlowStoreConfigEvent(LongTermFlowStoreConfigEvent evt);
    public void alertStoreSampleBaseConfigEvent(AlertStoreSampleBaseConfigEvent evt);
    public void snmpStoreSampleBaseConfigEvent(SnmpStoreSampleBaseConfigEvent evt);
    public void customReportEvent(CustomReportEvent evt);
    public void customReportBulkEvent(CustomReportBulkEvent evt);
    public void ipslaThresholdEvent(IpslaThresholdEvent evt);
    public void reportScheduleEvent(ReportScheduleEvent evt);
    public void nodeConfigEvent(NodeConfigEvent evt);
    public void subnetOverrideInterfaceEvent(SubnetOverrideInterfaceEvent evt);
}

/*
 * Stores the same options record twice through an alert store whose flow store fails its first
 * insert, then checks that both inserts carry the same number of bytes. The flow store proxy adds
 * up the packet data lengths of each insertPackets call into a list and throws on the first call
 * only. Every other collaborator is a stub.
 */
package com.melritix.lanet.server.core.tech.alert.store;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.tech.alert.store.AlertStoreSchemaManager;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.node.services.manager.DynamicCustomApplicationManager;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.flow.store.FlowStore;
import com.melritix.lanet.server.core.tech.flow.store.FlowStoreException;
import com.melritix.lanet.server.core.tech.flow.store.RawFlowPacket;
import com.melritix.lanet.server.core.tech.flow.templatemgt.TemplateIdManager;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class AlertStoreImplTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, Object result) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == int.class ? 300 : result);
    }

    @Test
    void optionsTemplateIsSentAgainAfterFailedInsert() throws Exception {
        List<Integer> insertedBytes = new ArrayList<>();
        FlowStore flowStore = (FlowStore) Proxy.newProxyInstance(FlowStore.class.getClassLoader(), new Class<?>[] {FlowStore.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("insertPackets")) {
                        int bytes = 0;
                        // The first argument of insertPackets is the packet list; the byte total
                        // of each call is recorded before any failure.
                        for (RawFlowPacket packet : (List<RawFlowPacket>) args[0]) {
                            bytes += packet.getPacketData().length();
                        }
                        insertedBytes.add(bytes);
                        // The list holds one entry only during the first call, so that call alone
                        // throws and later calls return null normally.
                        if (insertedBytes.size() == 1) {
                            throw new FlowStoreException("disk full");
                        }
                    }
                    return null;
                });
        // The PropNodeStore stub answers every non-int call with an empty list.
        AlertStoreImpl store = AlertStoreImpl.createAlertStore(stub(PropNodeStore.class, Collections.emptyList()),
                stub(TemplateIdManager.class, null), stub(AlertsManager.class, null), flowStore,
                stub(HistoricalDeviceInfoService.class, null), stub(PortAssignmentsManager.class, null),
                stub(CustomApplicationResolver.class, null), stub(ViptelaDpiApplicationResolver.class, null),
                new NodeUpdatingDynamicCustomApplicationResolver(stub(DynamicCustomApplicationManager.class, null)));

        DeviceSerial serial = new DeviceSerial("FTX1234");
        // A one-field IPFIX template holding only the device serial; the builder fills that field
        // from the serial string.
        Template template = new Template.Builder(FlowVersion.IPFIX, 400).addFieldWithMaxLength(SnmpInfoElements.DEVICE_SERIAL).build();
        DataRecordBuilder builder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(template), true);
        builder.addFieldValue(serial.getSerialString());
        DataRecord record = DataRecord.interpret(template, builder.build(), AlertStoreSchemaManager.resolveInsertionPath(serial), 1000L, 0L);

        // The same record is stored twice. Had the failed first call marked the template as sent,
        // the second would carry the record alone and total fewer bytes.
        store.storeOptionsRecord(serial, Collections.singletonList(record));
        store.storeOptionsRecord(serial, Collections.singletonList(record));

        // The second insert must carry the template again, as the first never reached the store.
        assertEquals(insertedBytes.get(0), insertedBytes.get(1));
    }
}

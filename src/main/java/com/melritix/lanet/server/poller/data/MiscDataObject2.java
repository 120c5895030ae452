/*
 * Turns the polled values of a configured set of miscellaneous OIDs into flow-store records. The
 * caller sets the items through the setter; each enabled call then emits the template the first
 * time and one record per item whose OID has a non-null stat.
 */
package com.melritix.lanet.server.poller.data;

import com.melritix.epic.Path;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.server.core.tech.snmp.store.SnmpStoreRecordUtil;
import com.melritix.lanet.server.poller.domain.StatObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MiscDataObject2 extends DataObject {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Replaced wholesale by the setter, which stores the given set itself, so later changes to
     * that set are seen here.
     */
    private Set<MiscMibPollingItem> miscItems = new HashSet<MiscMibPollingItem>();
    /**
     * Static, so every instance shares one template, while first is per instance and each instance
     * adds that same template once.
     */
    private static final Template miscOidTemplate = SnmpStoreTemplates.MISC_OID_DATA_TEMPLATE.createTemplate(440);
    private boolean first = true;

    public MiscDataObject2(DeviceInfo deviceInfo) {
        super(deviceInfo);
    }

    public Set<MiscMibPollingItem> getMiscPollingItems() {
        return miscItems;
    }

    public void setMiscPollingItems(Set<MiscMibPollingItem> miscMibPollingItems) {
        this.miscItems = miscMibPollingItems;
    }

    @Override
    public Map<Path<String>, List<FlowStruct>> makeNodeFlowStructs() {
        Map<Path<String>, List<FlowStruct>> structMap = new HashMap<>();
        List<FlowStruct> rootStructs = getOrCreate(structMap, Path.root());
        if (super.isEnabled()) {
            if (this.first) {
                rootStructs.add(miscOidTemplate);
                this.first = false;
            }

            for (MiscMibPollingItem miscItem : this.miscItems) {
                Oid oid = miscItem.getOid();
                // Matches the item's OID exactly, unlike the prefix matching used for table
                // columns.
                if (stats.containsKey(oid)) {
                    StatObject obj = stats.get(oid);
                    if (obj == null) {
                        continue;
                    }
                    try {
                        // Only Long values are accepted; any other type throws ClassCastException,
                        // which the catch below does not handle.
                        long value = (Long) obj.getValue();
                        long uptime = obj.getUptime();
                        rootStructs.add(SnmpStoreRecordUtil.createMiscOidRecord(miscOidTemplate, oid.format(), value, uptime));
                    } catch (InvalidDataException e) {
                        // A failed record is logged and skipped; the remaining items are still
                        // processed.
                        LOGGER.warn("Unable to create MiscOidRecord", e);
                    }
                }
            }
        }

        return structMap;
    }

    @Override
    public Type getType() {
        return Type.MISCELLANEOUS;
    }

    @Override
    public boolean needsRefreshing() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (! (obj instanceof MiscDataObject2)) {
            return false;
        }
        MiscDataObject2 rObject = (MiscDataObject2) obj;
        // Only the device serial is compared, matching hashCode below.
        return Objects.equals(getDeviceSerial(), rObject.getDeviceSerial());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getDeviceSerial());
    }
}

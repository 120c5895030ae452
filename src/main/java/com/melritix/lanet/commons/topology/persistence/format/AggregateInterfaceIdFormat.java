/*
 * Persists AggregateInterfaceId values as PropNodes. write records format version 1, stores the
 * device serial as a child node through the persister and stores the interface name as a plain
 * string. read reverses these steps for version 1 only. Persisting the serial itself is left to
 * the persister's addChild and getChild, not done here.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

public class AggregateInterfaceIdFormat implements PropNodeFormat<AggregateInterfaceId> {

    /**
     * Class names accepted as alternate names for this format. FormatResolver rejects the whole
     * format list if any of these names is also a legacy name of another format.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList("com.lanvoto.liveaction.client.core.topology.vertex.AggregateInterfaceId",
                                                                                     "com.melritix.lanet.common.core.topology.vertex.AggregateInterfaceId",
                                                                                     "com.lanvoto.liveaction.common.core.topology.vertex.AggregateInterfaceId");

    @Override
    public AggregateInterfaceId read(PropNodePersister persister, PropNode node)  throws PropNodePersistenceException {

        try {
            int version = node.getInt("FormatVersion");
            if (version == 1) {
                // Reads the child under the same "DeviceSerial" key that write passes to addChild,
                // so the key strings in the two methods must stay identical.
                DeviceSerial deviceSerial = persister.getChild(node, "DeviceSerial", DeviceSerial.class);
                String interfaceName = node.getString("InterfaceName");

                return new AggregateInterfaceId(deviceSerial, interfaceName);
            } else {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, AggregateInterfaceId interfaceId) throws PropNodePersistenceException {
        // Version 1 is the only value read accepts; any layout change needs a new version and a
        // new branch in read.
        node.putInt("FormatVersion", 1);

        persister.addChild(node, "DeviceSerial", interfaceId.getDeviceSerial());
        node.putString("InterfaceName", interfaceId.getInterfaceName());
    }

    @Override
    public String getName() {
        return "AGGREGATE_INTERFACE_ID_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<AggregateInterfaceId> getFormatClass()  {
        return AggregateInterfaceId.class;
    }
}

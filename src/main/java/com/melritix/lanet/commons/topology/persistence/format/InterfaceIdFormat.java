/*
 * Stores an InterfaceId as a format version marker, the device serial as a nested child, and the
 * interface name as a string. The serial is handed to the persister on both write and read, so it
 * goes through whatever format the binding holds for DeviceSerial. getName, getLegacyNames and
 * getFormatClass describe this format to the binding that looks it up.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;

import java.util.List;

public class InterfaceIdFormat implements PropNodeFormat<InterfaceId> {
    /**
     * Extra type names returned by getLegacyNames, next to the name from getName.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.common.domain.device.InterfaceId",
            "com.lanvoto.liveaction.common.domain.device.InterfaceId"
    );


    @Override
    public InterfaceId read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            // A missing FormatVersion throws NoSuchObjectException, which is wrapped below. Any
            // version other than 1 is rejected before other fields are read.
            int version = node.getInt("FormatVersion");
            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
            // The persister reads the nested "DeviceSerial" child with the format registered for
            // DeviceSerial, the mirror of addChild in write.
            DeviceSerial deviceSerial = persister.getChild(node, "DeviceSerial", DeviceSerial.class);
            String interfaceName = node.getString("InterfaceName");
            return new InterfaceId(deviceSerial, interfaceName);
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, InterfaceId interfaceId)
            throws PropNodePersistenceException {
        node.putInt("FormatVersion", 1);
        persister.addChild(node, "DeviceSerial", interfaceId.getDeviceSerial());
        node.putString("InterfaceName", interfaceId.getInterfaceName());
    }

    @Override
    public String getName() {
        return "INTERFACE_ID_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<InterfaceId> getFormatClass() {
        return InterfaceId.class;
    }
}

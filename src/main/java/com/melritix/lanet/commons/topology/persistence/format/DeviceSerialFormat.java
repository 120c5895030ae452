/*
 * Persists DeviceSerial as a PropNode that holds a format version and the serial string. write
 * always emits version 2. read accepts versions 1 and 2, which both read the same SerialString key
 * and build the serial the same way, and rejects any other version.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.List;

public class DeviceSerialFormat implements PropNodeFormat<DeviceSerial> {

    /**
     * Class names that are accepted as alternate names for this format when FormatResolver looks a
     * format up by name.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList("com.melritix.lanet.common.domain.device.DeviceSerial",
                                                                                     "com.lanvoto.liveaction.common.domain.device.DeviceSerial");

    @Override
    public DeviceSerial read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            int version = node.getInt("FormatVersion");
            String serialString = "";
            // Both accepted versions use the same layout: a node with FormatVersion 1 and
            // SerialString "X" is read exactly like one with version 2, while version 3 falls
            // through to the default branch and fails.
            switch (version) {
                case 1:
                    serialString = node.getString("SerialString");
                    return new DeviceSerial(serialString);
                case 2:
                    serialString = node.getString("SerialString");
                    return new DeviceSerial(serialString);
                default:
                    throw new PropNodePersistenceException("unsupported format version: " + version);
            }
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, DeviceSerial deviceSerial) throws PropNodePersistenceException {
        // Writes version 2 even though its fields match version 1, so read must keep accepting
        // both.
        node.putInt("FormatVersion", 2);
        node.putString("SerialString", deviceSerial.getSerialString());
    }

    @Override
    public String getName() {
        return "DEVICE_SERIAL_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<DeviceSerial> getFormatClass()  {
        return DeviceSerial.class;
    }
}

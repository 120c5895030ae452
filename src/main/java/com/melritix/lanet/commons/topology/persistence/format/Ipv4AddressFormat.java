/*
 * Stores an Ipv4Address as a version 1 marker plus its whole value in one int property. Read
 * rejects any version other than 1 and passes the stored int back to the Ipv4Address constructor.
 * The name, legacy names and class let a binding find this format.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.util.List;

public class Ipv4AddressFormat implements PropNodeFormat<Ipv4Address> {
    /**
     * Extra type names returned by getLegacyNames, next to the name from getName.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.common.domain.ip.Ipv4Address",
            "com.lanvoto.liveaction.common.domain.ip.Ipv4Address"
    );


    @Override
    public Ipv4Address read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            // A missing FormatVersion or Value throws NoSuchObjectException, which the catch below
            // wraps.
            int version = node.getInt("FormatVersion");
            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
            int value = node.getInt("Value");
            return new Ipv4Address(value);
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, Ipv4Address address)
            throws PropNodePersistenceException {
        node.putInt("FormatVersion", 1);
        // The int from getValue is stored unchanged, and read gives it back to the constructor.
        node.putInt("Value", address.getValue());
    }

    @Override
    public String getName() {
        return "IPV4_ADDRESS_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<Ipv4Address> getFormatClass() {
        return Ipv4Address.class;
    }
}

/*
 * Stores an Ipv4Subnet as a version 1 marker plus two nested Ipv4Address children, the network
 * address and the mask. Both children go through the persister, so each uses whatever format the
 * binding holds for Ipv4Address. Read checks the version first and then rebuilds the subnet from
 * the two addresses.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodeFormat;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;

import java.util.List;

public class Ipv4SubnetFormat implements PropNodeFormat<Ipv4Subnet> {
    /**
     * Extra type names returned by getLegacyNames, next to the name from getName.
     */
    private static final List<String> LEGACY_NAMES = CollectionUtils.toImmutableList(
            "com.melritix.lanet.common.domain.ip.Ipv4Subnet",
            "com.lanvoto.liveaction.common.domain.ip.Ipv4Subnet"
    );


    @Override
    public Ipv4Subnet read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            // A missing FormatVersion throws NoSuchObjectException, which is wrapped below. Any
            // version other than 1 is rejected.
            int version = node.getInt("FormatVersion");
            if (version != 1) {
                throw new PropNodePersistenceException("unsupported format version: " + version);
            }
            // Child names must match those used by addChild in write: "NetworkAddress" and
            // "SubnetMask".
            Ipv4Address networkAddress = persister.getChild(node, "NetworkAddress", Ipv4Address.class);
            Ipv4Address subnetMask = persister.getChild(node, "SubnetMask", Ipv4Address.class);
            return new Ipv4Subnet(networkAddress, subnetMask);
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("failed to read object", nsoe);
        }
    }

    @Override
    public void write(PropNodePersister persister, PropNode node, Ipv4Subnet subnet)
            throws PropNodePersistenceException {
        node.putInt("FormatVersion", 1);
        persister.addChild(node, "NetworkAddress", subnet.getNetworkAddress());
        persister.addChild(node, "SubnetMask", subnet.getSubnetMask());
    }

    @Override
    public String getName() {
        return "IPV4_SUBNET_FORMAT";
    }

    @Override
    public List<String> getLegacyNames() {
        return LEGACY_NAMES;
    }

    @Override
    public Class<Ipv4Subnet> getFormatClass() {
        return Ipv4Subnet.class;
    }
}

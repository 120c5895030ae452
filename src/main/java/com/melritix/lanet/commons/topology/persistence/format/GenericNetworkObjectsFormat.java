/*
 * Converts a list of GenericNetworkObject values to and from a "genericNetworkObjects" child of a
 * given PropNode, with one child node per object named by its UUID. Each object node holds string
 * and double properties plus a nested "subnets" node whose children carry the subnet text in their
 * names. The static stringers are shared by read and write, so shape names, addresses and subnets
 * are spelled the same way in both directions. Write always stamps FormatVersion 2; read accepts
 * version 1, which is assumed when the field is missing, and version 2, and fails on any other
 * version.
 */
package com.melritix.lanet.commons.topology.persistence.format;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.persistence.PropNodePersistenceException;
import com.melritix.commons.propnode.persistence.PropNodePersister;
import com.melritix.commons.text.Stringer;
import com.melritix.commons.text.stringers.EnumStringer;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.IpAddressStringer;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.stringers.Ipv4SubnetStringer;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectShapeType;
import com.melritix.lanet.commons.core.topology.GenericNetworkObjectType;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class GenericNetworkObjectsFormat {
    /**
     * Turns shape enum values into text and back; write uses it for the "shape" property and read
     * uses it for both the version 1 "type" and the version 2 "shape" property.
     */
    private static final Stringer<GenericNetworkObjectShapeType> GENERIC_NETWORK_OBJECT_SHAPE_TYPE_STRINGER
            // We need cast since the default Java Generic infer mechanism does not handled it
            = (Stringer<GenericNetworkObjectShapeType>) new EnumStringer<>(GenericNetworkObjectShapeType.class);

    /**
     * Formats addresses for the "address" property, writing IPv6 addresses with compressed zeros;
     * read parses them back with the same instance.
     */
    private static final Stringer<IpAddress> IP_ADDRESS_STRINGER
            = new IpAddressStringer(Ipv6Address.FormatStyle.COMPRESS_ZEROS, "");

    private static final Stringer<Ipv4Subnet> IPV4_SUBNET_STRINGER
            = new Ipv4SubnetStringer();

    /**
     * Returns an empty list when the "genericNetworkObjects" child is absent, otherwise an
     * unmodifiable list in child iteration order. Missing properties (NoSuchObjectException) and
     * unparsable values (ConversionException) are wrapped in PropNodePersistenceException.
     */
    public List<GenericNetworkObject> read(PropNodePersister persister, PropNode node) throws PropNodePersistenceException {
        try {
            // Load data prop node
            if (node.hasChild("genericNetworkObjects")) {
                List<GenericNetworkObject> gnos = new ArrayList<>();

                PropNode gnosNode = node.getChild("genericNetworkObjects");
                // Data with no FormatVersion int is read with the version 1 layout.
                int version = 1;
                if (gnosNode.hasInt("FormatVersion")) {
                    version = gnosNode.getInt("FormatVersion");
                }

                for (PropNode gnoNode : gnosNode.getChildren()) {
                    // The version is tested per child, so a node with an unsupported version but
                    // no children still yields an empty list.
                    if (version == 1) {
                        String gnoIdString = gnoNode.getName();
                        // The child node's name is the object's UUID; a malformed name makes
                        // UUID.fromString throw IllegalArgumentException, which neither catch
                        // block below wraps.
                        GenericNetworkObjectId gnoId = new GenericNetworkObjectId(UUID.fromString(gnoIdString));
                        // In the version 1 layout the "type" property holds the shape, not the
                        // object type.
                        GenericNetworkObjectShapeType shapeType = GENERIC_NETWORK_OBJECT_SHAPE_TYPE_STRINGER.fromString(gnoNode.getString("type"));
                        String label = gnoNode.getString("label");
                        String tooltip = gnoNode.getString("tooltip");
                        double scaleFactor = gnoNode.getDouble("scaleFactor");

                        IpAddress address = null;
                        if (gnoNode.hasString("address")) {
                            address = IP_ADDRESS_STRINGER.fromString(gnoNode.getString("address"));
                        }

                        // Version 1 stores no object type, so it is derived here: an object with
                        // an address becomes IP_END_POINT and one without becomes ANNOTATION.
                        GenericNetworkObjectType type = (address != null)
                                ? GenericNetworkObjectType.IP_END_POINT
                                : GenericNetworkObjectType.ANNOTATION;

                        // The version 1 layout has no subnets.
                        List<Ipv4Subnet> subnets = Collections.emptyList();

                        // Stays null when absent, which matches write skipping a null resource.
                        String resource = null;
                        if(gnoNode.hasProperty("resource")) {
                            resource = gnoNode.getString("resource");
                        }

                        // Defaults to an empty string, because write omits a null or empty custom
                        // image.
                        String image = "";
                        if(gnoNode.hasProperty("customImage")) {
                            image = gnoNode.getString("customImage");
                        }

                        gnos.add(new GenericNetworkObject(gnoId, type, shapeType, address, subnets, resource, label, tooltip, scaleFactor, image));
                    } else if (version == 2) {
                        String gnoIdString = gnoNode.getName();
                        GenericNetworkObjectId gnoId = new GenericNetworkObjectId(UUID.fromString(gnoIdString));
                        String typeString = gnoNode.getString("type");
                        // The type text is the enum name() that write stores.
                        GenericNetworkObjectType type = GenericNetworkObjectType.getEnumFromString(typeString);
                        GenericNetworkObjectShapeType shapeType = GENERIC_NETWORK_OBJECT_SHAPE_TYPE_STRINGER.fromString(gnoNode.getString("shape"));
                        String label = gnoNode.getString("label");
                        String tooltip = gnoNode.getString("tooltip");
                        double scaleFactor = gnoNode.getDouble("scaleFactor");

                        IpAddress address = null;
                        if (gnoNode.hasString("address")) {
                            address = IP_ADDRESS_STRINGER.fromString(gnoNode.getString("address"));
                        }

                        List<Ipv4Subnet> subnets;
                        // A missing "subnets" child gives an empty list. Each subnet is parsed
                        // from a child node's name, so the content of those child nodes is not
                        // read.
                        if (gnoNode.hasChild("subnets")) {
                            subnets = new ArrayList<>();
                            PropNode subnetsNode = gnoNode.getChild("subnets");
                            for (Iterator<PropNode> iterator = subnetsNode.childIterator(); iterator.hasNext(); ) {
                                PropNode subnetNode = iterator.next();
                                String subnetString = subnetNode.getName();
                                Ipv4Subnet subnet = IPV4_SUBNET_STRINGER.fromString(subnetString);
                                subnets.add(subnet);
                            }
                        } else {
                            subnets = Collections.emptyList();
                        }

                        String resource = null;
                        if(gnoNode.hasProperty("resource")) {
                            resource = gnoNode.getString("resource");
                        }

                        String image = "";
                        if(gnoNode.hasProperty("customImage")) {
                            image = gnoNode.getString("customImage");
                        }

                        gnos.add(new GenericNetworkObject(gnoId, type, shapeType, address, subnets, resource, label, tooltip, scaleFactor, image));
                    } else {
                        throw new PropNodePersistenceException("Unsupported format version: " + version);
                    }
                }
                // The list is wrapped so callers cannot change it.
                return Collections.unmodifiableList(gnos);
            } else {
                return Collections.emptyList();
            }
        } catch (NoSuchObjectException nsoe) {
            throw new PropNodePersistenceException("Failed to read object", nsoe);
        } catch (ConversionException ce) {
            throw new PropNodePersistenceException("Failed to read object", ce);
        }
    }

    /**
     * Replaces any existing "genericNetworkObjects" child, so objects saved earlier are dropped.
     * FormatVersion 2 is written even for a null or empty list, and read then returns an empty
     * list. Two objects with the same UUID map to the same child name.
     */
    public void write(PropNodePersister persister, PropNode node, List<GenericNetworkObject> gnos) throws PropNodePersistenceException {
        // Save data prop node
        PropNode gnosNode = node.addOrReplaceChild("genericNetworkObjects");
        gnosNode.putInt("FormatVersion", 2);
        if (gnos != null && !gnos.isEmpty()) {
            for (GenericNetworkObject gno : gnos) {
                PropNode gnoNode = gnosNode.addOrReplaceChild(gno.getId().getUuid().toString());
                // Stored as the enum name(), which read passes to getEnumFromString.
                gnoNode.putString("type", gno.getType().name());
                gnoNode.putString("shape", GENERIC_NETWORK_OBJECT_SHAPE_TYPE_STRINGER.toString(gno.getShapeType()));
                gnoNode.putString("label", gno.getLabel());
                gnoNode.putString("tooltip", gno.getTooltip());
                gnoNode.putDouble("scaleFactor", gno.getScaleFactor());
                IpAddress address = gno.getAddress();
                // The address is omitted when null, and read then leaves it null.
                if (address != null) {
                    gnoNode.putString("address", IP_ADDRESS_STRINGER.toString(address));
                }
                String externalResource = gno.getExternalResource();
                if(externalResource != null) {
                    gnoNode.putString("resource", externalResource);
                }
                String customImage = gno.getCustomImage();
                // A null or empty image is left out, and read turns the absence back into "".
                if(customImage != null && customImage.length() > 0){
                    gnoNode.putString("customImage", customImage);
                }
                // The subnets are a Set here but come back from read as a List in node order. The
                // "subnets" child is created even when the set is empty.
                Set<Ipv4Subnet> subnets = gno.getSubnets();
                PropNode subnetsNode = gnoNode.addChild("subnets");
                for(Ipv4Subnet subnet : subnets) {
                    subnetsNode.addChild(IPV4_SUBNET_STRINGER.toString(subnet));
                }
            }
        }
    }
}

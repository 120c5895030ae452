/*
 * Holds the fields of one named flow template and indexes them two ways. IPFIX and internal ids
 * are keyed in one map, and ids translated to NetFlow v9 are keyed in another; both maps are
 * filled by addFlexFlowTemplateField. Lookups choose the map from the id's type. IPv6 source,
 * destination and next-hop lookups fall back to the general IP field in the IPFIX map. Listing and
 * counting read only the IPFIX map, so fields whose ids are neither IPFIX nor internal appear only
 * in NetFlow lookups.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixInfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexFlowTemplateConfiguration {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These are precomputed v9 translations of the IPv6 ids. getNetflowFlexFlowTemplateField
     * compares against them to decide when to fall back.
     */
    private static final InfoElementId IPV6_SRC_ADDR_V9_ID =
            SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_SRC_ADDR.getId());
    private static final InfoElementId IPV6_DST_ADDR_V9_ID =
            SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_DST_ADDR.getId());
    private static final InfoElementId IPV6_NEXT_HOP_V9_ID =
            SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, SnmpInfoElements.IPV6_NEXT_HOP.getId());

    /**
     * IPV6_SRC_ADDR, IPV6_DST_ADDR and IPV6_NEXT_HOP lookups fall back to the fields registered
     * under these general IP ids when no dedicated IPv6 field is present.
     */
    public static final InfoElementId GENERAL_IP_SRC_ADDR = SnmpInfoElements.IPV4_SRC_ADDR.getId();
    public static final InfoElementId GENERAL_IP_DST_ADDR = SnmpInfoElements.IPV4_DST_ADDR.getId();
    public static final InfoElementId GENERAL_IP_NEXT_HOP = SnmpInfoElements.IPV4_NEXT_HOP.getId();

    private final String templateName;
    // template fields keyed by info element id
    private Map<InfoElementId, FlexFlowTemplateField> ipfixInfoElementIds = new LinkedHashMap<>();
    /**
     * Keys are the v9 translation of each field's id, not the id itself. LinkedHashMap preserves
     * the order in which fields were added.
     */
    private Map<InfoElementId, FlexFlowTemplateField> netflowInfoElementIds = new LinkedHashMap<>();

    public FlexFlowTemplateConfiguration(String templateName) {
        ValidationUtils.checkNull(templateName);
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void addFlexFlowTemplateField(FlexFlowTemplateField flexFlowTemplateField) {
        // Null fields are ignored silently, which also covers null elements passed to
        // addFlexFlowTemplateFields.
        if (flexFlowTemplateField == null) {
            return;
        }

        InfoElementId infoElementId = flexFlowTemplateField.getInfoElementId();
        InfoElementType infoElementType = infoElementId.getInfoElementType();

        // An IPFIX or internal field goes into this map and, unless isValidForV9Mapping rejects
        // it, also into the NetFlow map below.
        if (infoElementType == InfoElementType.IPFIX
                || infoElementType == InfoElementType.INTERNAL) {

            // Adding the same id again replaces the earlier field. The collision is only logged at
            // debug level.
            FlexFlowTemplateField previousValue = ipfixInfoElementIds.put(infoElementId, flexFlowTemplateField);
            if (previousValue != null) {
                LOGGER.debug("Possible collision detected for {}. Key value overwritten in map.", flexFlowTemplateField::getInfoElementId);
            }
        }

        // Ids of any other type always pass this check, so they are stored only in the NetFlow
        // map.
        if (isValidForV9Mapping(infoElementId)) {
            InfoElementId v9ElementId = SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, flexFlowTemplateField.getInfoElementId());

            FlexFlowTemplateField previousValue = netflowInfoElementIds.put(v9ElementId, flexFlowTemplateField);
            if (previousValue != null) {
                LOGGER.debug("Possible collision detected for {}. Key value overwritten in map.", flexFlowTemplateField::getInfoElementId);
            }
        }
    }

    /**
     * Returns false only for an id typed IPFIX that is an IpfixInfoElementId, is
     * enterprise-specific and carries one of the listed enterprise numbers. Every other id returns
     * true, including IPFIX-typed ids that are not IpfixInfoElementId instances.
     */
    private static boolean isValidForV9Mapping(InfoElementId infoElementId) {
        ValidationUtils.checkNull(infoElementId);

        if (infoElementId.getInfoElementType() == InfoElementType.IPFIX &&
                infoElementId instanceof IpfixInfoElementId) {
            IpfixInfoElementId ipfixInfoElementId = (IpfixInfoElementId) infoElementId;

            if (ipfixInfoElementId.isEnterpriseSpecific()) {
                int enterpriseNumber = ipfixInfoElementId.getEnterpriseNumber();

                // these enterprise-specific elements have no NetFlow v9 mapping
                if (5951 == enterpriseNumber ||
                        44619 == enterpriseNumber ||
                        41916 == enterpriseNumber ||
                        10704 == enterpriseNumber ||
                        29305 == enterpriseNumber ||
                        26866 == enterpriseNumber)
                {
                    return false;
                }
            }
        }
        return true;
    }

    public void addFlexFlowTemplateFields(Collection<FlexFlowTemplateField> flexFlowTemplateFields) {
        ValidationUtils.checkNull(flexFlowTemplateFields);

        for (FlexFlowTemplateField field : flexFlowTemplateFields) {
            addFlexFlowTemplateField(field);
        }
    }

    /**
     * Ids of any type other than IPFIX, internal or NETFLOW return null. An IPFIX or internal miss
     * also returns null once its fallback fails.
     */
    public FlexFlowTemplateField getFlexFlowTemplateField(InfoElementId infoElementId) {
        ValidationUtils.checkNull(infoElementId);
        InfoElementType infoElementType = infoElementId.getInfoElementType();
        if (infoElementType == InfoElementType.IPFIX || infoElementType == InfoElementType.INTERNAL) {
            // Null here means both the direct lookup and the IPv6 fallback failed.
            FlexFlowTemplateField field = getIpfixFlexFlowTemplateField(infoElementId);
            if(field != null){
                return field;
            }
        } else if (infoElementType == InfoElementType.NETFLOW) {
            return getNetflowFlexFlowTemplateField(infoElementId);
        }
        return null;
    }

    private FlexFlowTemplateField getIpfixFlexFlowTemplateField(InfoElementId infoElementId) {
        FlexFlowTemplateField field = ipfixInfoElementIds.get(infoElementId);
        if (field == null) {
            // Example: if only IPV4_SRC_ADDR was registered, a lookup for IPV6_SRC_ADDR returns
            // that IPv4 field through GENERAL_IP_SRC_ADDR.
            if(SnmpInfoElements.IPV6_SRC_ADDR.getId().equals(infoElementId)) {
                return ipfixInfoElementIds.get(GENERAL_IP_SRC_ADDR);
            } else if(SnmpInfoElements.IPV6_DST_ADDR.getId().equals(infoElementId)) {
                return ipfixInfoElementIds.get(GENERAL_IP_DST_ADDR);
            } else if(SnmpInfoElements.IPV6_NEXT_HOP.getId().equals(infoElementId)) {
                return ipfixInfoElementIds.get(GENERAL_IP_NEXT_HOP);
            }
        }
        return field;
    }

    private FlexFlowTemplateField getNetflowFlexFlowTemplateField(InfoElementId infoElementId) {
        FlexFlowTemplateField field = netflowInfoElementIds.get(infoElementId);
        if (field == null) {
            if(IPV6_SRC_ADDR_V9_ID.equals(infoElementId)) {
                // The fallback reads the IPFIX map using the general untranslated id, not the
                // NetFlow map.
                return ipfixInfoElementIds.get(GENERAL_IP_SRC_ADDR);
            } else if(IPV6_DST_ADDR_V9_ID.equals(infoElementId)) {
                return ipfixInfoElementIds.get(GENERAL_IP_DST_ADDR);
            } else if(IPV6_NEXT_HOP_V9_ID.equals(infoElementId)) {
                return ipfixInfoElementIds.get(GENERAL_IP_NEXT_HOP);
            }
        }
        return field;
    }

    public List<FlexFlowTemplateField> getFlexFlowTemplateFields() {
        // Returns a new list on each call, in insertion order. Fields held only in the NetFlow map
        // are left out.
        return new ArrayList<>(ipfixInfoElementIds.values());
    }

    public int getFieldCount() {
        // Counts only the IPFIX map, matching getFlexFlowTemplateFields.
        return ipfixInfoElementIds.size();
    }
}

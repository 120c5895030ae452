/*
 * Works out which derived fields a flex flow template can offer, given the info element ids it
 * already carries. A static initializer builds fixed id sets once: the ids treated as derived, and
 * four groups of AVC response-time ids that each hold every associated id plus its NetFlow v9
 * form. getDerivedFields runs a fixed series of rules against the incoming ids. Each rule tests
 * them with fieldsContains (every listed id must be present, either as given or all in v9 form) or
 * with fieldsContainedWithinAlternatives (at least one id from each group). When a rule matches,
 * the template configuration's field for the derived id is appended to a list that the method
 * returns.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.avc.AvcStatistic;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

public class FlexFlowTemplateDerivedFieldManager {
    /**
     * InfoElementIds whose setting is derived from other infoelements
     */
    private static final Set<InfoElementId> DERIVED_ELEMENT_IDS;
    /**
     * Network-time ids from the AVC statistic together with their NetFlow v9 equivalents, so a
     * template qualifies whichever numbering it uses; the three sets below follow the same
     * pattern.
     */
    private static final ImmutableSet<InfoElementId> ART_NETWORK_TIME_IDS;
    private static final ImmutableSet<InfoElementId> ART_CLIENT_NETWORK_TIME_IDS;
    private static final ImmutableSet<InfoElementId> ART_SERVER_NETWORK_TIME_IDS;
    /**
     * Shared by all three network-time average rules as the required denominator group, so a
     * change here affects all three derived averages at once.
     */
    private static final ImmutableSet<InfoElementId> ART_COUNT_NEW_CONNECTIONS_IDS;

    static {
        // Collected in a mutable HashSet first and frozen at the end, so the published set cannot
        // be altered by callers of getDerivedElementIds.
        Set<InfoElementId> derivedElementIds = new HashSet<>();
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_BIT_RATE.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_AVC_PERF_RATE_CALC.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_AVC_CLASS_HIERARCHY.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId());

        derivedElementIds.add(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId());
        derivedElementIds.add(SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME.getId());
        DERIVED_ELEMENT_IDS = CollectionUtils.toImmutableSet(derivedElementIds);

        // These assignments run after DERIVED_ELEMENT_IDS is built but do not depend on it; each
        // one copies the associated ids of a single AVC statistic and widens the copy with v9
        // mappings.
        ART_NETWORK_TIME_IDS = buildImmutableInfoElementIdSetWithV9(AvcStatistic.NETWORK_TIME_SUM.getAssociatedInfoElementIds());
        ART_CLIENT_NETWORK_TIME_IDS = buildImmutableInfoElementIdSetWithV9(AvcStatistic.CLIENT_NETWORK_TIME_SUM.getAssociatedInfoElementIds());
        ART_SERVER_NETWORK_TIME_IDS = buildImmutableInfoElementIdSetWithV9(AvcStatistic.SERVER_NETWORK_TIME_SUM.getAssociatedInfoElementIds());
        ART_COUNT_NEW_CONNECTIONS_IDS = buildImmutableInfoElementIdSetWithV9(AvcStatistic.NEW_CONNECTIONS_SUM.getAssociatedInfoElementIds());
    }

    private static ImmutableSet<InfoElementId> buildImmutableInfoElementIdSetWithV9(Collection<InfoElementId> infoElementIds) {
        ValidationUtils.checkNull(infoElementIds);
        // Original ids go in first, then one v9 mapping per id; because the result is a set, an id
        // whose v9 mapping equals itself or another entry is stored only once.
        ImmutableSetBuilder<InfoElementId> builder = new ImmutableSetBuilder<>(true);
        builder.addAll(infoElementIds);
        for (InfoElementId infoElementId : infoElementIds) {
            builder.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId));
        }
        return builder.freeze();
    }

    /**
     * Returns the frozen set built in the static block, so every caller shares one instance and no
     * call builds a new set.
     */
    public static Set<InfoElementId> getDerivedElementIds() {
        return DERIVED_ELEMENT_IDS;
    }

    public Collection<FlexFlowTemplateField> getDerivedFields(FlexFlowTemplateConfiguration templateConfiguration,
                                                              Collection<InfoElementId> fields) {
        // Matches append in rule order, and several independent rules can add the same derived
        // field. For example, fields holding FIRST_SWITCHED, LAST_SWITCHED, IN_BYTES,
        // FLOW_START_SECONDS and FLOW_END_SECONDS add the bit rate field twice.
        List<FlexFlowTemplateField> derivedFields = new ArrayList<>();
        // The else-if prefers input bytes. With both IN_BYTES and OUT_BYTES present next to the
        // switched times, this pair of branches adds bit rate only once.
        if (fieldsContains(fields, Arrays.asList(FIRST_SWITCHED.getId(),
                LAST_SWITCHED.getId(), IN_BYTES.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_BIT_RATE.getId()));
        } else if (fieldsContains(fields, Arrays.asList(FIRST_SWITCHED.getId(),
                LAST_SWITCHED.getId(), OUT_BYTES.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_BIT_RATE.getId()));
        }
        // Capacity utilization needs the same time and byte ids as bit rate plus
        // LIVEACTION_CAPACITY. It is tested separately, so a match adds both bit rate above and
        // utilization here.
        if (fieldsContains(fields, Arrays.asList(FIRST_SWITCHED.getId(),
                LAST_SWITCHED.getId(), IN_BYTES.getId(), LIVEACTION_CAPACITY.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId()));
        } else if (fieldsContains(fields, Arrays.asList(FIRST_SWITCHED.getId(),
                LAST_SWITCHED.getId(), OUT_BYTES.getId(), LIVEACTION_CAPACITY.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_CAPACITY_UTILIZATION.getId()));
        }
        // PfRv3 loss, delay and jitter averages
        if (fieldsContains(fields, Arrays.asList(TOTAL_FLOWS_EXP.getId(), TRNS_CNT_BYTES_LOST_RATE.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PFRV3_LOSS_AVERAGE.getId()));
        }
        if (fieldsContains(fields, Arrays.asList(TOTAL_FLOWS_EXP.getId(), ONE_WAY_DELAY.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PFRV3_DELAY_AVERAGE.getId()));
        }
        if (fieldsContains(fields, Arrays.asList(TOTAL_FLOWS_EXP.getId(), RTP_INTER_ARRIVAL_JITTER_MEAN.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PFRV3_JITTER_AVERAGE.getId()));
        }

        // Bit Rate
        // flow create/end time (ms) + bytes(in/out)
        if (fieldsContains(fields, Arrays.asList(NF_F_FLOW_CREATE_TIME_MSEC.getId(),
                NF_F_FLOW_END_TIME_MSEC.getId(), IN_BYTES.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_BIT_RATE.getId()));
        } else if (fieldsContains(fields, Arrays.asList(NF_F_FLOW_CREATE_TIME_MSEC.getId(),
                NF_F_FLOW_END_TIME_MSEC.getId(), OUT_BYTES.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_BIT_RATE.getId()));
        }

        // Bit Rate
        // flow start/end seconds + bytes(in/out)
        if (fieldsContains(fields, Arrays.asList(FLOW_START_SECONDS.getId(),
                FLOW_END_SECONDS.getId(), IN_BYTES.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_BIT_RATE.getId()));
        } else if (fieldsContains(fields, Arrays.asList(FLOW_START_SECONDS.getId(),
                FLOW_END_SECONDS.getId(), OUT_BYTES.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_BIT_RATE.getId()));
        }


        //flow.packetrate	=> first+last+packet
        if (fieldsContains(fields, Arrays.asList(FIRST_SWITCHED.getId(),
                LAST_SWITCHED.getId(), IN_PKTS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()));
        } else if (fieldsContains(fields, Arrays.asList(FIRST_SWITCHED.getId(),
                LAST_SWITCHED.getId(), OUT_PKTS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()));
        }

        // Packet Rate
        // nf_f_flow_create_time|end+in/outpkts
        if (fieldsContains(fields, Arrays.asList(NF_F_FLOW_CREATE_TIME_MSEC.getId(),
                NF_F_FLOW_END_TIME_MSEC.getId(), IN_PKTS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()));
        } else if (fieldsContains(fields, Arrays.asList(NF_F_FLOW_CREATE_TIME_MSEC.getId(),
                NF_F_FLOW_END_TIME_MSEC.getId(), OUT_PKTS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()));
        }

        // Packet Rate
        // flow start/end seconds + in/outpkts
        if (fieldsContains(fields, Arrays.asList(FLOW_START_SECONDS.getId(),
                FLOW_END_SECONDS.getId(), IN_PKTS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()));
        } else if (fieldsContains(fields, Arrays.asList(FLOW_START_SECONDS.getId(),
                FLOW_END_SECONDS.getId(), OUT_PKTS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PACKET_RATE.getId()));
        }

        /*
    Traffic and Application analytics
      Port Application, only when no application name is present
      /!\ Must consider both port numbers, If port src or port dest exist
     */
        if (!fieldsContains(fields, Arrays.asList(APPLICATION_NAME.getId()))) {
            if (fieldsContains(fields, Arrays.asList(PROTOCOL.getId(),
                    L4_SRC_PORT.getId()))) {
                derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId()));
            } else if (fieldsContains(fields, Arrays.asList(PROTOCOL.getId(),
                    L4_DST_PORT.getId()))) {
                derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId()));
            } else if (fieldsContains(fields, Arrays.asList(PROTOCOL.getId(),
                    SERVER_TRANSPORT_PORT.getId()))) {
                derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_PORT_APPLICATION.getId()));
            }
        }

        // Any one of the three source-address forms is enough. Country and site are always added
        // together, so a template with both IPv4 and IPv6 source addresses still gets each of them
        // only once from this rule.
        if (fieldsContains(fields, Collections.singletonList(IPV4_SRC_ADDR.getId())) ||
        fieldsContains(fields, Collections.singletonList(LIVEACTION_SRC_IP_ADDRESS.getId())) ||
                fieldsContains(fields, Collections.singletonList(IPV6_SRC_ADDR.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_SRC_COUNTRY.getId()));
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_SOURCE_SITE.getId()));
        }
        // Mirrors the source rule for destination addresses, adding destination country and
        // destination site as a pair.
        if (fieldsContains(fields, Collections.singletonList(IPV4_DST_ADDR.getId())) ||
        fieldsContains(fields, Collections.singletonList(LIVEACTION_DST_IP_ADDRESS.getId())) ||
                fieldsContains(fields, Collections.singletonList(IPV6_DST_ADDR.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_DST_COUNTRY.getId()));
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_DESTINATION_SITE.getId()));
        }

        // Combined site from combined IP address
        if (fieldsContains(fields, Collections.singletonList(LIVEACTION_IPV4_ADDR_COMBINED.getId())) ||
                fieldsContains(fields, Collections.singletonList(LIVEACTION_IP_ADDRESS_COMBINED.getId()))
        ) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_SITE_COMBINED.getId()));
        }

        // PERF Rate
        // art_client_bytes, art_server_bytes, art_total_transaction_time_sum, art_count_transactions
        if (fieldsContains(fields, Arrays.asList(ART_CLIENT_BYTES.getId(), ART_SERVER_BYTES.getId(),
                ART_TOTAL_TRANSACTION_TIME_SUM.getId(), ART_COUNT_TRANSACTIONS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_AVC_PERF_RATE_CALC.getId()));
        }

        // Avg - (IPv4/IPv6) Server Response time
        // art_server_response_time_sum / (art_count_new_connections or art_count_new_connections_asr)
        if (fieldsContains(fields, Arrays.asList(ART_SERVER_RESPONSE_TIME_SUM.getId(), ART_COUNT_NEW_CONNECTIONS.getId())) ||
                fieldsContains(fields, Arrays.asList(ART_SERVER_RESPONSE_TIME_SUM.getId(), ART_COUNT_NEW_CONNECTIONS_ASR.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_SERVER_RESPONSE_TIME_AVG.getId()));
        }

        // Unlike fieldsContains, each group can be matched through a different numbering. For
        // example, fields holding the v9 form of one network-time id and the original form of one
        // new-connections id qualify.
        if (fieldsContainedWithinAlternatives(fields, Arrays.asList(ART_NETWORK_TIME_IDS, ART_COUNT_NEW_CONNECTIONS_IDS))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_NETWORK_TIME_AVG.getId()));
        }

        if (fieldsContainedWithinAlternatives(fields, Arrays.asList(ART_CLIENT_NETWORK_TIME_IDS, ART_COUNT_NEW_CONNECTIONS_IDS))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG.getId()));
        }

        if (fieldsContainedWithinAlternatives(fields, Arrays.asList(ART_SERVER_NETWORK_TIME_IDS, ART_COUNT_NEW_CONNECTIONS_IDS))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId()));
        }

        // A single classification-hierarchy id is enough to add the AVC class hierarchy field.
        if (fieldsContains(fields, Arrays.asList(POLICY_QOS_CLASSIFICATION_HIERARCHY.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_AVC_CLASS_HIERARCHY.getId()));
        }


        /* **
         * * Enterprise Specific Derived Fields
         * ** */

        /* ** Cisco Wireless ** */
        //cisco_wireless_client_macaddress -> liveaction_wireless_username
        if (fieldsContains(fields, Arrays.asList(WIRELESS_CLIENT_MAC_ADDRESS.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_WIRELESS_USERNAME.getId()));
        }

        /* ** Cisco VxLAN ** */
        //flow_id + ipv4_src_ad -> liveaction_vxlan_vn_name
        if (fieldsContains(fields, Arrays.asList(IPV4_SRC_ADDR.getId(), FLOW_ID.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME.getId()));
        } else if (fieldsContains(fields, Arrays.asList(FLOW_ID.getId(), LAYER2_SEGMENT_ID.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_VXLAN_VN_NAME.getId()));
            //Cisco wireless ssid -> wireless ssid
        } else if (fieldsContains(fields, Arrays.asList(WLAN_SSID_ID.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(WIRELESS_SSID.getId()));
        }

        /* ** LiveAction OmniPeek Remote Tap ** */
        // exporter id with addresses and ports -> omnipeek cross launch
        if (fieldsContains(fields, Arrays.asList(EXPORTER_ID.getId(), IPV4_SRC_ADDR.getId(), IPV4_DST_ADDR.getId(),
                L4_SRC_PORT.getId(), L4_DST_PORT.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.OMNI_PEEK_CROSS_LAUNCH.getId()));
        } else if (fieldsContains(fields, Arrays.asList(EXPORTER_ID.getId(), LIVEACTION_SRC_IP_ADDRESS.getId(),
                LIVEACTION_DST_IP_ADDRESS.getId(), L4_SRC_PORT.getId(), L4_DST_PORT.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.OMNI_PEEK_CROSS_LAUNCH.getId()));
        } else if (fieldsContains(fields, Arrays.asList(EXPORTER_ID.getId(), AVC_IPV4_SERVER_ADDRESS.getId(),
                AVC_IPV4_CLIENT_ADDRESS.getId(), SERVER_TRANSPORT_PORT.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.OMNI_PEEK_CROSS_LAUNCH.getId()));
        } else if (fieldsContains(fields, Arrays.asList(EXPORTER_ID.getId(), MEDIA_ENDPOINT_PORT.getId(),
                LIVEACTION_IP_ADDRESS_COMBINED.getId()))) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(SnmpInfoElements.OMNI_PEEK_CROSS_LAUNCH.getId()));
        }

        /* ** Cisco sd wan ** */
        // overlay session id (input or output) -> tloc fields
        if (fieldsContains(fields, Collections.singletonList(OVERLAY_SESSION_ID_INPUT.getId())) ||
                fieldsContains(fields, Collections.singletonList(OVERLAY_SESSION_ID_OUTPUT.getId()))
        ) {
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(TLOC_LOCAL_SYSTEM_IP_ADDRESS.getId()));
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(TLOC_LOCAL_COLOR.getId()));
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(TLOC_REMOTE_SYSTEM_IP_ADDRESS.getId()));
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(TLOC_REMOTE_COLOR.getId()));
            derivedFields.add(templateConfiguration.getFlexFlowTemplateField(TLOC_TUNNEL_PROTOCOL.getId()));
        }

        // Returns the ArrayList built here, in rule order. It is not frozen or deduplicated.
        return derivedFields;
    }

    public boolean fieldsContains(Collection<InfoElementId> fields, List<InfoElementId> fieldsToCheck) {
        // The fast path succeeds when every requested id is present as given; an empty
        // fieldsToCheck always returns true here.
        if (fields.containsAll(fieldsToCheck)) {
            return true;
        }
        // The fallback maps every requested id to its NetFlow v9 equivalent and requires all of
        // the mapped ids. A mix where some ids are present as given and others only in v9 form
        // passes only if the mapping of the former yields ids that are also in fields.
        List<InfoElementId> nv9Ids = new ArrayList<>();
        for (InfoElementId infoElementId : fieldsToCheck) {
            nv9Ids.add(SnmpInfoElements.getInfoElementId(FlowVersion.NETFLOW_V9, infoElementId));
        }
        return fields.containsAll(nv9Ids);
    }

    public boolean fieldsContainedWithinAlternatives(Collection<InfoElementId> fields, List<Set<InfoElementId>> fieldAlternativesToCheck) {
        // Returns true only when every group shares at least one id with fields. An empty list of
        // groups returns true, and an empty group makes noneMatch true and so returns false.
        for (Set<InfoElementId> set : fieldAlternativesToCheck) {
            if (set.stream().noneMatch(fields::contains)) {
                return false;
            }
        }
        return true;
    }
}

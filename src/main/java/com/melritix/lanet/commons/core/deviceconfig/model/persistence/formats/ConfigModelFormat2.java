/*
 * Converts a ConfigModel to and from XML. The two optional attributes come first, then the
 * optional device-capabilities and cef elements, then a fixed sequence of list elements.
 * newInstance reads the parts in that order and rebuilds the model through its add and set calls.
 * write emits the same sequence, so a new or moved element must be changed in both methods.
 * Entities that own children (ACLs, interfaces, classes, mappings) are added before their
 * children, which are then attached by id, name or mapping.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.InterfaceModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Cef;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceRelation;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonAlarm;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RmonEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

@Immutable
public final class ConfigModelFormat2 extends XmlFormat<ConfigModel> {

    /**
     * The only attribute names newInstance accepts on the root element. It is passed to
     * restrictAttributes before any attribute is read.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "ios-version",
            "trap-source");

    /**
     * Each constant describes a List of one element type at runtime, such as List of NbarProtocol.
     * Erasure would otherwise hide the element type from the serial layer that reads and writes
     * the list elements.
     */
    private static final Type NBAR_PROTOCOL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, NbarProtocol.class);
    private static final Type INTERFACE_RELATION_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, InterfaceRelation.class);
    private static final Type ACL_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, AclModel.class);
    private static final Type RMON_ALARM_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, RmonAlarm.class);
    private static final Type RMON_EVENT_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, RmonEvent.class);
    private static final Type FRAME_RELAY_MAP_CLASS_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, FrameRelayMapClass.class);
    private static final Type INTERFACE_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, InterfaceModel.class);
    private static final Type POLICY_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Policy.class);
    private static final Type SERVICE_ACL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, ServiceAcl.class);
    private static final Type SERVICE_POLICY_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, ServicePolicy.class);
    private static final Type CLASS_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, ClassModel.class);
    private static final Type MAPPING_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, MappingModel.class);
    private static final Type NESTING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Nesting.class);
    @SuppressWarnings("unused")
    private static final Type FLOW_TOP_TALKERS_MATCHES_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, FlowTopTalkersMatch.class);

    /**
     * Registers ConfigModel as the type this format reads and writes.
     */
    public ConfigModelFormat2() {
        super(ConfigModel.class);
    }

    @Override
    public ConfigModel newInstance(final InputElement in) throws XMLStreamException {
        // Limits the root element to the ios-version and trap-source attributes before either is
        // read.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);

        // Every add and set call returns a model that is assigned back to this variable. Dropping
        // a return value would lose that step's data.
        ConfigModel model = new ConfigModel();

        // Both attributes default to null when absent, matching write, which only emits them when
        // they are non-null.
        model = model.setIosVersion(in.getAttribute(IosVersion.class, "ios-version", null));
        model = model.setTrapSource(in.getAttribute(String.class, "trap-source", null));
        // The two single elements are optional and read with null defaults, so a document written
        // without them still loads.
        model = model.setDeviceCapabilities(in.getNextElement(DeviceCapabilities.class, "device-capabilities", null, null));
        model = model.setCef(in.getNextElement(Cef.class, "cef", null, null));
        // Each list is cast through the raw List type so the element type named by its Type
        // constant can be applied. Its entries are then added one by one.
        for (final NbarProtocol protocol : (List<NbarProtocol>) (List) in.getNextElement(NBAR_PROTOCOL_LIST_TYPE, "nbar-protocols")) {
            model = model.addNbarProtocol(protocol);
        }
        // Each AclModel is split apart. The Acl is added first, then its commands are attached
        // under the Acl's id. For example, two ACLs with 3 and 0 commands give 2 addAcl calls and
        // 3 addAclCommand calls.
        for (final AclModel aclModel : (List<AclModel>) (List) in.getNextElement(ACL_MODEL_LIST_TYPE, "acls")) {
            final Acl acl = aclModel.getAcl();
            final String aclId = acl.getId();
            model = model.addAcl(acl);
            for (final AclCommand command : aclModel.getAclCommands()) {
                model = model.addAclCommand(aclId, command);
            }
        }
        for (final RmonAlarm rmonAlarm : (List<RmonAlarm>) (List) in.getNextElement(RMON_ALARM_LIST_TYPE, "rmon-alarms")) {
            model = model.addRmonAlarm(rmonAlarm);
        }
        for (final RmonEvent rmonEvent : (List<RmonEvent>) (List) in.getNextElement(RMON_EVENT_LIST_TYPE, "rmon-events")) {
            model = model.addRmonEvent(rmonEvent);
        }
        for (final FrameRelayMapClass frameRelayMapClass : (List<FrameRelayMapClass>) (List) in.getNextElement(FRAME_RELAY_MAP_CLASS_LIST_TYPE, "frame-relay-map-classes")) {
            model = model.addFrameRelayMapClass(frameRelayMapClass);
        }
        // The interface is added before its optional parts. PPP multilink and frame relay are
        // attached by interface name, and only when the InterfaceModel holds them.
        for (final InterfaceModel interfaceModel : (List<InterfaceModel>) (List) in.getNextElement(INTERFACE_MODEL_LIST_TYPE, "interfaces")) {
            final Interface interface_ = interfaceModel.getInterface();
            model = model.addInterface(interface_);
            final PppMultilink pppMultilink = interfaceModel.getPppMultilink();
            if (pppMultilink != null) {
                model = model.setPppMultilink(interface_.getName(), pppMultilink);
            }
            final FrameRelay frameRelay = interfaceModel.getFrameRelay();
            if (frameRelay != null) {
                model = model.setFrameRelay(interface_.getName(), frameRelay);
            }
        }
        // Interface relations are read after the interfaces list, which is the order write emits
        // them in.
        for (final InterfaceRelation relation : (List<InterfaceRelation>) (List) in.getNextElement(INTERFACE_RELATION_LIST_TYPE, "interface-relations")) {
            model = model.addInterfaceRelation(relation);
        }
        // The class is added before its match statements, which are attached under the class name.
        // An empty match list adds only the class.
        for (final ClassModel classModel : (List<ClassModel>) (List) in.getNextElement(CLASS_MODEL_LIST_TYPE, "classes")) {
            final com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classModel.getClazz();
            final String name = clazz.getName();
            model = model.addClass(clazz);
            for (final MatchStatement match : classModel.getMatchStatements()) {
                model = model.addMatchStatement(name, match);
            }
        }
        for (final Policy policy : (List<Policy>) (List) in.getNextElement(POLICY_LIST_TYPE, "policies")) {
            model = model.addPolicy(policy);
        }
        for (final ServiceAcl sa : (List<ServiceAcl>) (List) in.getNextElement(SERVICE_ACL_LIST_TYPE, "service-acls")) {
            model = model.addServiceAcl(sa);
        }
        for (final ServicePolicy sp : (List<ServicePolicy>) (List) in.getNextElement(SERVICE_POLICY_LIST_TYPE, "service-policies")) {
            model = model.addServicePolicy(sp);
        }
        // A mapping is added first, then markings and queueings are attached to that mapping
        // object. Markings and queueings are added per entry.
        for (final MappingModel mappingModel : (List<MappingModel>) (List) in.getNextElement(MAPPING_MODEL_LIST_TYPE, "mappings")) {
            final Mapping mapping = mappingModel.getMapping();
            model = model.addMapping(mapping);
            for (final Marking marking : mappingModel.getMarkings()) {
                model = model.addMarking(mapping, marking);
            }
            for (final Queueing queueing : mappingModel.getQueueings()) {
                model = model.addQueueing(mapping, queueing);
            }
            // The single-valued features are set unconditionally with whatever the MappingModel
            // holds, null included. This differs from the PPP multilink and frame relay case.
            model = model.setPolicing(mapping, mappingModel.getPolicing());
            model = model.setShaping(mapping, mappingModel.getShaping());
            model = model.setDrop(mapping, mappingModel.getDrop());
            model = model.setCompressionHeaderIp(mapping, mappingModel.getCompressionHeaderIp());
            model = model.setRandomDetect(mapping, mappingModel.getRandomDetect());
            model = model.setDbl(mapping, mappingModel.getDbl());
            // Unknown features are added last for each mapping, one per entry.
            for (final UnknownFeature unknownFeature : mappingModel.getUnknownFeatures()) {
                model = model.addUnknownFeature(mapping, unknownFeature);
            }
        }
        // Nestings are the final element, matching the last element written by write.
        for (final Nesting nesting : (List<Nesting>) (List) in.getNextElement(NESTING_LIST_TYPE, "nestings")) {
            model = model.addNesting(nesting);
        }

        return model;
    }

    @Override
    public void write(final OutputElement out, final ConfigModel model) throws XMLStreamException {
        // Attributes are set only for non-null values, so newInstance falls back to its null
        // defaults for any that are absent.
        if (model.getIosVersion() != null) {
            out.setAttribute(IosVersion.class, "ios-version", model.getIosVersion());
        }
        if (model.getTrapSource() != null) {
            out.setAttribute(String.class, "trap-source", model.getTrapSource());
        }
        // Optional single elements are skipped when null. newInstance supplies a null default for
        // each.
        if (model.getDeviceCapabilities() != null) {
            out.addElement(DeviceCapabilities.class, "device-capabilities", model.getDeviceCapabilities());
        }
        if (model.getCef() != null) {
            out.addElement(Cef.class, "cef", model.getCef());
        }
        // List elements are always written, in the same order newInstance reads them. Elements are
        // written from the model's grouped views, such as getAclModels and getInterfaceModels,
        // which newInstance splits apart again on load.
        out.addElement(NBAR_PROTOCOL_LIST_TYPE, "nbar-protocols", model.getNbarProtocols());
        out.addElement(ACL_MODEL_LIST_TYPE, "acls", model.getAclModels());
        out.addElement(RMON_ALARM_LIST_TYPE, "rmon-alarms", model.getRmonAlarms());
        out.addElement(RMON_EVENT_LIST_TYPE, "rmon-events", model.getRmonEvents());
        out.addElement(FRAME_RELAY_MAP_CLASS_LIST_TYPE, "frame-relay-map-classes", model.getFrameRelayMapClasses());
        out.addElement(INTERFACE_MODEL_LIST_TYPE, "interfaces", model.getInterfaceModels());
        out.addElement(INTERFACE_RELATION_LIST_TYPE, "interface-relations", model.getInterfaceRelations());
        out.addElement(CLASS_MODEL_LIST_TYPE, "classes", model.getClassModels());
        out.addElement(POLICY_LIST_TYPE, "policies", model.getPolicies());
        out.addElement(SERVICE_ACL_LIST_TYPE, "service-acls", model.getServiceAcls());
        out.addElement(SERVICE_POLICY_LIST_TYPE, "service-policies", model.getServicePolicies());
        out.addElement(MAPPING_MODEL_LIST_TYPE, "mappings", model.getMappingModels());
        out.addElement(NESTING_LIST_TYPE, "nestings", model.getNestings());
    }


}

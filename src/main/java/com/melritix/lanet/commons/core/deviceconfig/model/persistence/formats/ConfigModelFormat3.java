/*
 * Converts a ConfigModel to and from an XML element. newInstance reads two optional attributes and
 * then a fixed sequence of child elements, and write emits the same attributes and children in the
 * same order, so the two methods must be changed together whenever an element is added, renamed or
 * moved. Reading rebuilds the model one step at a time, always keeping the ConfigModel returned by
 * each set or add call. Composite list entries such as ACL, interface, class and mapping models
 * are unpacked into their parts: the parent entity goes in first, then its dependent items, keyed
 * by the parent's id, name or mapping object.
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
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * Marked immutable; the class has no instance state, only the static constants below.
 */
@Immutable
public final class ConfigModelFormat3 extends XmlFormat<ConfigModel> {
    /**
     * Attribute names newInstance accepts on the root element; these are also the only two
     * attributes write ever sets.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
            "ios-version", "trap-source"
    );

    /**
     * A runtime List<NbarProtocol> type with no owner type, handed to getNextElement and
     * addElement so the element is handled as a list of that entry type; the constants below do
     * the same for the other collections.
     */
    private static final Type NBAR_PROTOCOL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {NbarProtocol.class});
    private static final Type INTERFACE_RELATION_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {InterfaceRelation.class});
    private static final Type ACL_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {AclModel.class});
    private static final Type RMON_ALARM_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {RmonAlarm.class});
    private static final Type RMON_EVENT_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {RmonEvent.class});
    private static final Type FRAME_RELAY_MAP_CLASS_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {FrameRelayMapClass.class});
    private static final Type INTERFACE_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {InterfaceModel.class});
    private static final Type POLICY_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {Policy.class});
    private static final Type SERVICE_ACL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {ServiceAcl.class});
    private static final Type SERVICE_POLICY_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {ServicePolicy.class});
    private static final Type CLASS_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {ClassModel.class});
    private static final Type MAPPING_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {MappingModel.class});
    private static final Type NESTING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {Nesting.class});
    private static final Type FLOW_TOP_TALKERS_MATCHES_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, new Type[] {FlowTopTalkersMatch.class});
    /**
     * Unlike the other constants this is a Set type, and it is read back in one piece through
     * addAllTimeRanges rather than item by item.
     */
    private static final Type TIME_RANGE_DEFINITION_SET = new ParameterizedTypeImpl(Set.class, null, new Type[] {TimeRangeDefinition.class});

    /**
     * Registers ConfigModel as the type this format reads and writes.
     */
    public ConfigModelFormat3() {
        super(ConfigModel.class);
    }

    @Override
    public ConfigModel newInstance(InputElement in) throws XMLStreamException {
        // Done before anything is read, limiting the root element to the names in
        // SUPPORTED_ATTRIBUTES.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        // model is replaced by the return value of every set and add call below, so each step
        // works on the value the previous step returned.
        ConfigModel model = new ConfigModel();

        // Both attributes default to null when absent, which matches write leaving them out when
        // the model value is null.
        model = model.setIosVersion(in.getAttribute(IosVersion.class, "ios-version", null));
        model = model.setTrapSource(in.getAttribute(String.class, "trap-source", null));

        // The four-argument getNextElement with null defaults lets these two elements be missing,
        // mirroring the null checks in write; the collection elements that follow use the
        // two-argument form.
        model = model.setDeviceCapabilities(in.getNextElement(DeviceCapabilities.class, "device-capabilities", null, null));
        model = model.setCef(in.getNextElement(Cef.class, "cef", null, null));
        for (NbarProtocol protocol : in.<List<NbarProtocol>>getNextElement(NBAR_PROTOCOL_LIST_TYPE, "nbar-protocols")) {
            model = model.addNbarProtocol(protocol);
        }
        // An AclModel carries an Acl plus its commands; the Acl is added first and its commands
        // are then added under its id.
        for (AclModel aclModel : in.<List<AclModel>>getNextElement(ACL_MODEL_LIST_TYPE, "acls")) {
            Acl acl = aclModel.getAcl();
            String aclId = acl.getId();
            model = model.addAcl(acl);
            for (AclCommand command : aclModel.getAclCommands()) {
                model = model.addAclCommand(aclId, command);
            }
        }
        for (RmonAlarm rmonAlarm : in.<List<RmonAlarm>>getNextElement(RMON_ALARM_LIST_TYPE, "rmon-alarms")) {
            model = model.addRmonAlarm(rmonAlarm);
        }
        for (RmonEvent rmonEvent : in.<List<RmonEvent>>getNextElement(RMON_EVENT_LIST_TYPE, "rmon-events")) {
            model = model.addRmonEvent(rmonEvent);
        }
        for (FrameRelayMapClass frameRelayMapClass : in.<List<FrameRelayMapClass>>getNextElement(FRAME_RELAY_MAP_CLASS_LIST_TYPE, "frame-relay-map-classes")) {
            model = model.addFrameRelayMapClass(frameRelayMapClass);
        }
        // Each interface is added before its PPP multilink and frame relay settings, which are
        // attached by interface name and only when present.
        for (InterfaceModel interfaceModel : in.<List<InterfaceModel>>getNextElement(INTERFACE_MODEL_LIST_TYPE, "interfaces")) {
            Interface interface_ = interfaceModel.getInterface();
            model = model.addInterface(interface_);
            PppMultilink pppMultilink = interfaceModel.getPppMultilink();
            if (pppMultilink != null) {
                model = model.setPppMultilink(interface_.getName(), pppMultilink);
            }
            FrameRelay frameRelay = interfaceModel.getFrameRelay();
            if (frameRelay != null) {
                model = model.setFrameRelay(interface_.getName(), frameRelay);
            }
        }
        // Relations are read only after every interface in the list has been added.
        for (InterfaceRelation relation : in.<List<InterfaceRelation>>getNextElement(INTERFACE_RELATION_LIST_TYPE, "interface-relations")) {
            model = model.addInterfaceRelation(relation);
        }

        // Class is written with its full package name because the simple name would otherwise
        // resolve to java.lang.Class; its match statements are added under the class name after
        // the class itself.
        for (ClassModel classModel : in.<List<ClassModel>>getNextElement(CLASS_MODEL_LIST_TYPE, "classes")) {
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classModel.getClazz();
            String name = clazz.getName();
            model = model.addClass(clazz);
            for (MatchStatement match : classModel.getMatchStatements()) {
                model = model.addMatchStatement(name, match);
            }
        }

        for (Policy policy : in.<List<Policy>>getNextElement(POLICY_LIST_TYPE, "policies")) {
            model = model.addPolicy(policy);
        }

        for (ServiceAcl sa : in.<List<ServiceAcl>>getNextElement(SERVICE_ACL_LIST_TYPE, "service-acls")) {
            model = model.addServiceAcl(sa);
        }

        for (ServicePolicy sp : in.<List<ServicePolicy>>getNextElement(SERVICE_POLICY_LIST_TYPE, "service-policies")) {
            model = model.addServicePolicy(sp);
        }

        // The mapping is added first, then its markings and queueings are added one by one against
        // that same mapping object.
        for (MappingModel mappingModel : in.<List<MappingModel>>getNextElement(MAPPING_MODEL_LIST_TYPE, "mappings")) {
            Mapping mapping = mappingModel.getMapping();
            model = model.addMapping(mapping);
            for (Marking marking : mappingModel.getMarkings()) {
                model = model.addMarking(mapping, marking);
            }
            for (Queueing queueing : mappingModel.getQueueings()) {
                model = model.addQueueing(mapping, queueing);
            }
            // These six single-valued features are passed on exactly as the MappingModel returns
            // them, with no null check, unlike the interface features above.
            model = model.setPolicing(mapping, mappingModel.getPolicing());
            model = model.setShaping(mapping, mappingModel.getShaping());
            model = model.setDrop(mapping, mappingModel.getDrop());
            model = model.setCompressionHeaderIp(mapping, mappingModel.getCompressionHeaderIp());
            model = model.setRandomDetect(mapping, mappingModel.getRandomDetect());
            model = model.setDbl(mapping, mappingModel.getDbl());
            for (UnknownFeature unknownFeature : mappingModel.getUnknownFeatures()) {
                model = model.addUnknownFeature(mapping, unknownFeature);
            }
        }

        for (Nesting nesting : in.<List<Nesting>>getNextElement(NESTING_LIST_TYPE, "nestings")) {
            model = model.addNesting(nesting);
        }

        // Time range definitions come in as one set and are added in a single call; the camel-case
        // element name differs from the hyphenated names around it and must stay identical to the
        // one write uses.
        model = model.addAllTimeRanges(in.<Set<TimeRangeDefinition>>getNextElement(TIME_RANGE_DEFINITION_SET, "timeRangeDefinitions"));

        return model;
    }

    @Override
    public void write(OutputElement out, ConfigModel model) throws XMLStreamException {

        // Attributes are set only when non-null, so reading them back yields the null default.
        if (model.getIosVersion() != null)
            out.setAttribute(IosVersion.class, "ios-version", model.getIosVersion());
        if (model.getTrapSource() != null)
            out.setAttribute(String.class, "trap-source", model.getTrapSource());

        // Only these two elements are skipped when null; every collection element below is written
        // unconditionally, in the order newInstance reads them.
        if (model.getDeviceCapabilities() != null)
            out.addElement(DeviceCapabilities.class, "device-capabilities", model.getDeviceCapabilities());
        if (model.getCef() != null)
            out.addElement(Cef.class, "cef", model.getCef());
        out.addElement(NBAR_PROTOCOL_LIST_TYPE, "nbar-protocols", model.getNbarProtocols());
        // The ACL, interface, class and mapping models supply the composite entries that
        // newInstance splits apart again.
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
        out.addElement(TIME_RANGE_DEFINITION_SET, "timeRangeDefinitions", model.getTimeRangeDefinitions());
    }
}

/*
 * Converts a ConfigModel, including its device capabilities and CEF settings, to and from an XML
 * element. write emits two optional attributes, then up to two optional single-valued elements,
 * then thirteen list-valued elements in a fixed order, and newInstance reads them back in that
 * same order. Reading starts from an empty ConfigModel and replaces the local variable with the
 * model returned by each set or add call, so every step builds on the result of the one before.
 * Composite list entries for ACLs, interfaces, classes and mappings are split into a parent
 * entity, which is added first, and child items, which are attached by the parent's id, name or
 * instance. Both directions share the static Type constants.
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
import com.melritix.lanet.commons.domain.device.BasicIosVersion;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/** XML format of a {@link ConfigModel}, including device capabilities and CEF. */
@Immutable
public final class ConfigModelFormat1 extends XmlFormat<ConfigModel> {

    /**
     * Only these two names are passed to restrictAttributes; device capabilities and CEF are child
     * elements, not attributes, so they are not listed here.
     */
    private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet("ios-version", "trap-source");
    /**
     * Builds the runtime type List<NbarProtocol> by hand, with no owner type, because generic
     * arguments are erased at runtime and the serial layer needs the element class to handle each
     * entry; the constants below follow the same pattern for the other lists.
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

    /**
     * Passes ConfigModel.class so the base format knows which type it reads and writes.
     */
    public ConfigModelFormat1() {
        super(ConfigModel.class);
    }

    /**
     * The reader asks for each next child element by name, so the sequence of reads here has to
     * stay aligned with the sequence of addElement calls in write, including the two optional
     * elements that come first.
     */
    @Override
    public ConfigModel newInstance(InputElement in) throws XMLStreamException {
        // Sets the accepted attribute names before any attribute is read.
        in.restrictAttributes(SUPPORTED_ATTRIBUTES);
        ConfigModel model = new ConfigModel();

        // The null default makes a missing attribute yield null rather than a version value.
        BasicIosVersion basicIosVersion = in.getAttribute(BasicIosVersion.class, "ios-version", null);
        // the attribute is only written when the model has an IOS version
        if (basicIosVersion != null) {
            model = model.setIosVersion(basicIosVersion.toIosVersion());
        }

        // Passed through with no null check, so a missing trap-source attribute leaves the trap
        // source null, which is the value write treats as absent.
        model = model.setTrapSource(in.getAttribute(String.class, "trap-source", null));
        // Unlike the list reads, this call passes trailing null arguments, because write omits the
        // element when the model has no device capabilities.
        model = model.setDeviceCapabilities(in.getNextElement(DeviceCapabilities.class, "device-capabilities", null, null));
        // Read right after device capabilities and before the lists, the same position write gives
        // it; like device capabilities it is omitted by write when null.
        model = model.setCef(in.getNextElement(Cef.class, "cef", null, null));
        // The returned list is iterated with no null check, and write adds every list element
        // unconditionally.
        for (NbarProtocol protocol : in.<List<NbarProtocol>>getNextElement(NBAR_PROTOCOL_LIST_TYPE, "nbar-protocols")) {
            model = model.addNbarProtocol(protocol);
        }
        for (AclModel aclModel : in.<List<AclModel>>getNextElement(ACL_MODEL_LIST_TYPE, "acls")) {
            // The ACL is added before its commands, which are then attached by the ACL's id; an
            // ACL with id "101" and two commands leads to one addAcl call and two
            // addAclCommand("101", ...) calls.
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
        for (InterfaceModel interfaceModel : in.<List<InterfaceModel>>getNextElement(INTERFACE_MODEL_LIST_TYPE, "interfaces")) {
            // The trailing underscore is needed because interface is a Java keyword.
            Interface interface_ = interfaceModel.getInterface();
            model = model.addInterface(interface_);

            // PPP multilink and frame relay settings are optional per interface and are attached
            // by interface name only when present, after the interface itself has been added.
            PppMultilink pppMultilink = interfaceModel.getPppMultilink();
            if (pppMultilink != null) {
                model = model.setPppMultilink(interface_.getName(), pppMultilink);
            }

            FrameRelay frameRelay = interfaceModel.getFrameRelay();
            if (frameRelay != null) {
                model = model.setFrameRelay(interface_.getName(), frameRelay);
            }
        }
        // Relations are read only after every interface from the interfaces element has been
        // added.
        for (InterfaceRelation relation : in.<List<InterfaceRelation>>getNextElement(INTERFACE_RELATION_LIST_TYPE, "interface-relations")) {
            model = model.addInterfaceRelation(relation);
        }
        for (ClassModel classModel : in.<List<ClassModel>>getNextElement(CLASS_MODEL_LIST_TYPE, "classes")) {
            // Fully qualified because the entity named Class would otherwise clash with
            // java.lang.Class, which every Java file imports implicitly.
            com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classModel.getClazz();
            String name = clazz.getName();
            model = model.addClass(clazz);
            // Match statements are attached by class name, so the class is added first.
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
        for (MappingModel mappingModel : in.<List<MappingModel>>getNextElement(MAPPING_MODEL_LIST_TYPE, "mappings")) {
            // The mapping instance itself is the key for every feature attached below, so it is
            // added before them.
            Mapping mapping = mappingModel.getMapping();
            model = model.addMapping(mapping);
            for (Marking marking : mappingModel.getMarkings()) {
                model = model.addMarking(mapping, marking);
            }
            for (Queueing queueing : mappingModel.getQueueings()) {
                model = model.addQueueing(mapping, queueing);
            }
            // Unlike the interface settings, these five single-valued features are set without a
            // null check, so whatever the mapping model holds, null included, is passed on.
            model = model.setPolicing(mapping, mappingModel.getPolicing());
            model = model.setShaping(mapping, mappingModel.getShaping());
            model = model.setDrop(mapping, mappingModel.getDrop());
            model = model.setCompressionHeaderIp(mapping, mappingModel.getCompressionHeaderIp());
            model = model.setRandomDetect(mapping, mappingModel.getRandomDetect());
            for (UnknownFeature unknownFeature : mappingModel.getUnknownFeatures()) {
                model = model.addUnknownFeature(mapping, unknownFeature);
            }
        }
        // Nestings are read last, matching their place at the end of write.
        for (Nesting nesting : in.<List<Nesting>>getNextElement(NESTING_LIST_TYPE, "nestings")) {
            model = model.addNesting(nesting);
        }
        return model;
    }

    /**
     * Attributes are set before any child element is added, because a StAX writer puts attributes
     * on the element's start tag.
     */
    @Override
    public void write(OutputElement out, ConfigModel model) throws XMLStreamException {
        // Skipped when null, so newInstance's null default gives back a model without an IOS
        // version; the version is stored in its basic form and converted back on read.
        if (model.getIosVersion() != null) {
            out.setAttribute(BasicIosVersion.class, "ios-version", model.getIosVersion().toBasicIosVersion());
        }
        if (model.getTrapSource() != null) {
            out.setAttribute(String.class, "trap-source", model.getTrapSource());
        }
        // Omitted when null, which is why newInstance reads this element with trailing null
        // arguments instead of requiring it.
        if (model.getDeviceCapabilities() != null) {
            out.addElement(DeviceCapabilities.class, "device-capabilities", model.getDeviceCapabilities());
        }
        // Written after device capabilities and before the lists, matching the position from which
        // newInstance reads it.
        if (model.getCef() != null) {
            out.addElement(Cef.class, "cef", model.getCef());
        }
        // Each list is added unconditionally and in the order newInstance reads it; accessors such
        // as getAclModels return composite entries that newInstance splits apart again.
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
        // Mapping models carry the markings, queueings, single-valued features and unknown
        // features that newInstance re-attaches to each mapping.
        out.addElement(MAPPING_MODEL_LIST_TYPE, "mappings", model.getMappingModels());
        out.addElement(NESTING_LIST_TYPE, "nestings", model.getNestings());
    }

}

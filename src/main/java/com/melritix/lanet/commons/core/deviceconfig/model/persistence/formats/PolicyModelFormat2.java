/*
 * Stores a PolicyModel as one element with a policy-name attribute and seven children. The first
 * six are lists: nbar-protocols, acls, classes, policies, mappings and nestings. The last,
 * timeRangeDefinitions, is a set of TimeRangeDefinition. newInstance reads the children in write's
 * order and replays each entry into an empty ConfigModel, reassigning model after every call
 * because each call returns the model to continue with. It finishes by asking that model for the
 * PolicyModel named by policy-name.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.persistence.formats;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.reflect.ParameterizedTypeImpl;
import com.melritix.commons.xml.serial.XmlFormat;
import com.melritix.lanet.commons.core.deviceconfig.model.AclModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import net.jcip.annotations.Immutable;

/**
 * Format for {@link PolicyModel} entity.
 */
@Immutable
public final class PolicyModelFormat2 extends XmlFormat<PolicyModel> {

	private static final Set<String> SUPPORTED_ATTRIBUTES = CollectionUtils.toImmutableSet(
		"policy-name"
	);

	/**
	 * Reflective List types that tell getNextElement and addElement the entry class of each child
	 * list.
	 */
	private static final Type POLICY_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Policy.class);
	private static final Type CLASS_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, ClassModel.class);
	private static final Type MAPPING_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, MappingModel.class);
	private static final Type NESTING_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, Nesting.class);
	private static final Type NBAR_PROTOCOL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, NbarProtocol.class);
	private static final Type ACL_MODEL_LIST_TYPE = new ParameterizedTypeImpl(List.class, null, AclModel.class);

	/**
	 * A reflective Set type rather than a List type, used on both sides for the
	 * timeRangeDefinitions child.
	 */
	private static final Type TIME_RANGE_DEFINITION_SET = new ParameterizedTypeImpl(Set.class, null, TimeRangeDefinition.class);

	public PolicyModelFormat2() {
		super(PolicyModel.class);
	}

	@Override
	public PolicyModel newInstance(InputElement in) throws XMLStreamException {
		in.restrictAttributes(SUPPORTED_ATTRIBUTES);

		String policyName = in.getAttribute(String.class, "policy-name");

		// Starts empty; every section below reads one child and folds its entries into this model.
		ConfigModel model = new ConfigModel();

		// The cast is unchecked because the entry type comes from the reflective
		// NBAR_PROTOCOL_LIST_TYPE rather than from a Class.
		for (NbarProtocol protocol : (List<NbarProtocol>) in.getNextElement(NBAR_PROTOCOL_LIST_TYPE, "nbar-protocols")) {
			model = model.addNbarProtocol(protocol);
		}

		for (AclModel aclModel : (List<AclModel>) in.getNextElement(ACL_MODEL_LIST_TYPE, "acls")) {
			Acl acl = aclModel.getAcl();
			String aclId = acl.getId();

			// The acl is added before its commands, which are attached by the acl's id rather than
			// by the Acl object.
			model = model.addAcl(acl);
			for (AclCommand command : aclModel.getAclCommands()) {
				model = model.addAclCommand(aclId, command);
			}
		}

		for (ClassModel classModel : (List<ClassModel>) in.getNextElement(CLASS_MODEL_LIST_TYPE, "classes")) {
			// Fully qualified because the simple name Class would otherwise resolve to
			// java.lang.Class.
			com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classModel.getClazz();
			String name = clazz.getName();

			// The class goes in first, then its match statements keyed by the class name.
			model = model.addClass(clazz);
			for (MatchStatement match : classModel.getMatchStatements()) {
				model = model.addMatchStatement(name, match);
			}
		}

		for (Policy policy : (List<Policy>) in.getNextElement(POLICY_LIST_TYPE, "policies")) {
			model = model.addPolicy(policy);
		}

		for (MappingModel mappingModel : (List<MappingModel>) in.getNextElement(MAPPING_MODEL_LIST_TYPE, "mappings")) {
			Mapping mapping = mappingModel.getMapping();

			// Each mapping is added first and then serves as the key for its markings, queueings,
			// single-valued settings and unknown features.
			model = model.addMapping(mapping);
			for (Marking marking : mappingModel.getMarkings()) {
				model = model.addMarking(mapping, marking);
			}
			for (Queueing queueing : mappingModel.getQueueings()) {
				model = model.addQueueing(mapping, queueing);
			}
			// These five setters run for every mapping with whatever the MappingModel holds.
			// addDbl below runs only when getDbl() is non-null and takes no mapping key.
			model = model.setPolicing(mapping, mappingModel.getPolicing());
			model = model.setShaping(mapping, mappingModel.getShaping());
            model = model.setDrop(mapping, mappingModel.getDrop());
			model = model.setCompressionHeaderIp(mapping, mappingModel.getCompressionHeaderIp());
			model = model.setRandomDetect(mapping, mappingModel.getRandomDetect());
			if (mappingModel.getDbl() != null) {
				model = model.addDbl(mappingModel.getDbl());
			}
			for (UnknownFeature unknownFeature : mappingModel.getUnknownFeatures()) {
				model = model.addUnknownFeature(mapping, unknownFeature);
			}
		}

		for (Nesting nesting : (List<Nesting>) in.getNextElement(NESTING_LIST_TYPE, "nestings")) {
			model = model.addNesting(nesting);
		}

		// Read last, after nestings, which matches write. The whole set goes to addAllTimeRanges
		// in a single call rather than entry by entry.
		Set<TimeRangeDefinition> timeRanges = in.getNextElement(TIME_RANGE_DEFINITION_SET, "timeRangeDefinitions");
		model = model.addAllTimeRanges(timeRanges);

		// getPolicyModel turns the assembled ConfigModel back into a PolicyModel for the name read
		// from policy-name.
		return model.getPolicyModel(policyName);
	}

	@Override
	public void write(OutputElement out, PolicyModel model) throws XMLStreamException {
		// Children are added in the same order that newInstance reads them back.
		out.setAttribute(String.class, "policy-name", model.getPolicyName());
		out.addElement(NBAR_PROTOCOL_LIST_TYPE, "nbar-protocols", model.getNbarProtocols());
		out.addElement(ACL_MODEL_LIST_TYPE, "acls", model.getAclModels());
		out.addElement(CLASS_MODEL_LIST_TYPE, "classes", model.getClassModels());
		out.addElement(POLICY_LIST_TYPE, "policies", model.getPolicies());
		out.addElement(MAPPING_MODEL_LIST_TYPE, "mappings", model.getMappingModels());
		out.addElement(NESTING_LIST_TYPE, "nestings", model.getNestings());
		// The set written here comes from getAllAssociatedTimeRangeDefinitions, and newInstance
		// hands the same set to addAllTimeRanges.
		out.addElement(TIME_RANGE_DEFINITION_SET, "timeRangeDefinitions", model.getAllAssociatedTimeRangeDefinitions());
	}

}

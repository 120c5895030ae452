package com.melritix.lanet.commons.core.deviceconfig.model.change;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclCommandOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddRouteMapInstanceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServiceAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeDropOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangePolicymapClassFlowMonitorOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveAclOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveFlowTopTalkersOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveQueueingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapEntryOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveRouteMapOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapEntry;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RouteMapSet;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServiceAcl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.SanityChangeValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Adds logically required cascaded changes to other changes.
 * <p/>
 * For example, removing a class may require:
 * <ul>
 * <li>remove existing mappings for the class
 * <li>remove match statements for the class
 * <li>remove the class
 * </ul>
 */
public class CascadingTransformer
		extends StackedChangeTransformer
{
	/** Performs validation of changes. */
	private ChangeValidator validator = new SanityChangeValidator();

	/** Generates change operations. */
	private final ChangeOpFactory opFactory;

	/**
	 * Creates a new transformer with no successor.
	 */
	public CascadingTransformer()
	{
		opFactory = ChangeOpFactory.getInstance();
	}

	/**
	 * Creates a new transformer with specified successor.
	 *
	 * @param nextTransformer
	 */
	public CascadingTransformer(ChangeTransformer nextTransformer)
	{
		super(nextTransformer);
		opFactory = ChangeOpFactory.getInstance();
	}

	/**
	 * Runs the sanity validator before the nesting check, so the nesting test only sees changes
	 * that already pass the basic checks.
	 */
	@Override
	protected boolean isValidSimpleChange(ConfigModel model, ChangeOp change)
	{
		// Trivial checks first.
		if (!this.validator.isValidChange(model, change))
			return false;

		// Refusing a nesting whose child is already an ancestor of the parent keeps the nesting
		// hierarchy free of cycles. For example, if A nests B, then nesting A under B is refused.
		if (change instanceof AddNestingOp)
		{
			Nesting nesting = ((AddNestingOp) change).getNesting();

			// Nesting can occur only if "child" does not already
			// appear in nesting hierarchy above parent.
			return !model.isNestedAncestor(nesting.getChildPolicyName(), nesting.getParentPolicyName());
		}

		return true;
	}

	/**
	 * Invalid changes are rejected before any cascade is built, so the factory is never asked for
	 * ops on a change the validator refused.
	 */
	@Override
	public ChangeOp transformSimpleChange(ConfigModel model, ChangeOp change) throws InvalidChangeException
	{
		if (!isValidSimpleChange(model, change))
			throw new InvalidChangeException("invalid change: " + change);

		// The list is filled in execution order. Each handler puts the removals a change depends
		// on ahead of that change.
		List<ChangeOp> changes = new ArrayList<>();

		// No collected op is applied while the list is built, so every lookup and count in the
		// handlers reflects the model before the change.
		addCascadedChanges(changes, model, change);
		// A change with no cascades is returned as is rather than wrapped in a one-element
		// compound op.
		return (changes.size() == 1) ? changes.get(0) : this.opFactory.makeCompoundOp(changes);
	}

	/**
	 * Adds change and cascaded changes to change list.
	 * <p/>
	 * Adds given change into change list, together with the
	 * changes that it requires, dispatching on the type of the change.
	 *
	 * @param changes
	 * @param model
	 * @param change
	 */
	private void addCascadedChanges(List<ChangeOp> changes, ConfigModel model, ChangeOp change)
	{
		// Add cascaded changes to list.
		if (change instanceof RemoveAclOp)
			addCascadedChanges(changes, model, (RemoveAclOp) change);
		else if (change instanceof AddAclCommandOp)
			addCascadedChanges(changes, model, (AddAclCommandOp) change);
		else if (change instanceof RemovePolicyOp)
			addCascadedChanges(changes, model, (RemovePolicyOp) change);
		else if (change instanceof RemoveClassOp)
			addCascadedChanges(changes, model, (RemoveClassOp) change);
		else if (change instanceof RemoveMappingOp)
			addCascadedChanges(changes, model, (RemoveMappingOp) change);
		else if (change instanceof AddServiceAclOp)
			addCascadedChanges(changes, model, (AddServiceAclOp) change);
		else if (change instanceof AddServicePolicyOp)
			addCascadedChanges(changes, model, (AddServicePolicyOp) change);
		else if (change instanceof ChangeDropOp)
			addCascadedChanges(changes, model, (ChangeDropOp) change);
		else if (change instanceof RemoveRouteMapEntryOp)
			addCascadedChanges(changes, model, (RemoveRouteMapEntryOp) change);
		else if (change instanceof RemoveRouteMapOp)
			addCascadedChanges(changes, model, (RemoveRouteMapOp) change);
		else if (change instanceof AddRouteMapInstanceOp)
			addCascadedChanges(changes, model, (AddRouteMapInstanceOp) change);
		else if (change instanceof RemoveFlowTopTalkersOp)
			addCascadedChanges(changes, model, (RemoveFlowTopTalkersOp) change);
		else if (change instanceof AddFlowTopTalkersOp)
			addCascadedChanges(changes, model, (AddFlowTopTalkersOp) change);
		else if (change instanceof AddQueueingOp)
			addCascadedChanges(changes, model, (AddQueueingOp) change);
		else if (change instanceof RemoveQueueingOp)
			addCascadedChanges(changes, model, (RemoveQueueingOp) change);
		else if (change instanceof ChangePolicymapClassFlowMonitorOp)
			addCascadedChanges(changes, model, (ChangePolicymapClassFlowMonitorOp) change);
		else if (change instanceof RemoveIpSlaOp)
			addCascadedChanges(changes, model, (RemoveIpSlaOp) change);
		else
			changes.add(change);
	}

	private void addCascadedChanges(List<ChangeOp> changes, ConfigModel model, AddQueueingOp change)
	{
		// Remove RED before the queueing change and restore it afterwards.
		Mapping mapping = change.getMapping();
		// RED is cleared before the queueing change and put back with the same settings
		// afterwards. It is put back only if it existed and the op carries a queueing, so a null
		// queueing leaves RED cleared.
		RandomDetect rd = model.getRandomDetect(mapping);
		Queueing queueing = change.getQueueing();
		if (rd != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeRandomDetectOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}
		changes.add(change);
		if ((queueing != null) && (rd != null))
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeRandomDetectOp(mapping, rd);
			addCascadedChanges(changes, model, cascadedChange);
		}
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveQueueingOp change)
	{
		// Remove RED before the queueing change and restore it afterwards.
		Mapping mapping = change.getMapping();
		// Same ordering as for adding queueing: RED is cleared first and restored only when both
		// RED and a queueing are present.
		RandomDetect rd = model.getRandomDetect(mapping);
		Queueing queueing = change.getQueueing();
		if (rd != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeRandomDetectOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}
		changes.add(change);
		if ((queueing != null) && (rd != null))
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeRandomDetectOp(mapping, rd);
			addCascadedChanges(changes, model, cascadedChange);
		}
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveAclOp change)
	{
		String aclId = change.getAclId();

		// Remove service entry if it refers to this ACL.
		for (ServiceAcl sa : model.getServiceAclsForAcl(aclId))
		{
			// Service entries go first, so no port refers to the ACL when its commands and the ACL
			// itself are removed.
			ChangeOp cascadedChange = this.opFactory.makeRemoveServiceAclOp(sa.getServicePort());
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any commands associated with this ACL.
		int aclCommandCount = model.getAclCommands(aclId).size();

		// When applied in sequence, each removal at index 0 shifts the remaining commands down by
		// one. Removing index 0 once per existing command therefore clears them all; with 3
		// commands this yields three removals of index 0.
		for (int i = 0; i < aclCommandCount; ++i)
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveAclCommandOp(aclId, 0);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original ACL removal.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, AddAclCommandOp change)
	{
		// A missing ACL is added directly, without further cascades, and ahead of the command that
		// needs it.
		String aclId = change.getAcl().getId();

		// If ACL doesn't already exist, add it.
		if (!model.hasAcl(aclId))
			changes.add(new AddAclOp(change.getAcl()));

		// Add the original ACL command add.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemovePolicyOp change)
	{
		// Order: service policies on ports, then nestings that use this policy as child, then the
		// policy's mappings, each with its own cascades, and finally the policy itself.
		String policyName = change.getPolicyName();

		// Remove any service policies for this policy.
		for (ServicePolicy sp : model.getServicePoliciesForPolicy(policyName))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveServicePolicyOp(sp.getServicePort());
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any matching nestings.
		for (Nesting nesting : model.getNestingsForChild(policyName))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveNestingOp(nesting);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any mappings for it.
		for (Mapping mapping : model.getMappingsForPolicy(policyName))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveMappingOp(mapping);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original policy removal.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveClassOp change)
	{
		// Mappings are removed before match statements, and both before the class.
		String className = change.getClassName();

		// Remove any mapped flows for this class.
		for (Mapping mapping : model.getMappingsForClass(className))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveMappingOp(mapping);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any match statements for this class.
		for (MatchStatement matchStatement : model.getMatchStatements(className))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveMatchStatementOp(className, matchStatement);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original class removal.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveFlowTopTalkersOp change)
	{

		// Remove any match statements.
		for (FlowTopTalkersMatch match : model.getFlowTopTalkersMatches())
		{
			// Every flow top talkers match is removed before flow top talkers itself. With no
			// matches, only the original op remains.
			ChangeOp cascadedChange = this.opFactory.makeRemoveFlowTopTalkersMatchOp(match.getType());
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original flow top talkers removal.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, AddFlowTopTalkersOp change)
	{

		// Add the existing match statements.
		for (FlowTopTalkersMatch match : model.getFlowTopTalkersMatches())
		{
			// The model's existing matches are emitted as add ops ahead of the flow top talkers
			// addition.
			ChangeOp cascadedChange = this.opFactory.makeAddFlowTopTalkersMatchOp(match);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original flow top talkers addition.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveMappingOp change)
	{
		// Everything attached to the mapping is removed first, each through its own cascade, so
		// the mapping removal is always the last op added here.
		Mapping mapping = change.getMapping();

		// Remove any nestings to child.
		for (Nesting nesting : model.getNestingsForMapping(mapping))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveNestingOp(nesting);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any markings.
		for (Marking marking : model.getMarkings(mapping))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveMarkingOp(mapping, marking);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any DBL entry.
		if (model.getDbl(mapping) != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveDblOp(model.getDbl(mapping));
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any queueing(s).
		for (Queueing q : model.getQueueings(mapping))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveQueueingOp(mapping, q);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any policing.
		if (model.getPolicing(mapping) != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangePolicingOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any shaping.
		if (model.getShaping(mapping) != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeShapingOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove any drop.
		if (model.getDrop(mapping) != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeDropOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Remove compression settings.
		if (model.getCompressionHeaderIp(mapping) != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeCompressionHeaderIpOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}
		// Remove RED
		if (model.getRandomDetect(mapping) != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangeRandomDetectOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}
		// Remove policymap class flow-monitor
		if (model.getPolicyMapClassFlowMonitorName(mapping) != null)
		{
			ChangeOp cascadedChange = this.opFactory.makeChangePolicymapClassFlowMonitorOp(mapping, null);
			addCascadedChanges(changes, model, cascadedChange);
		}
		// Remove any unknown features for the mapping
		for (UnknownFeature unknownFeature : model.getUnknownFeatures(mapping))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveUnknownFeatureOp(mapping, unknownFeature);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original mapping removal.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, AddServiceAclOp change)
	{
		// A port holds at most one service ACL here: an existing one is removed before the new one
		// is added.
		InterfaceServicePort port = change.getServiceAcl().getServicePort();

		// If existing ACL applied to this port, remove it.
		if (model.hasServiceAclForServicePort(port))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveServiceAclOp(port);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original service ACL addition.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, AddServicePolicyOp change)
	{
		// A port holds at most one service policy here: an existing one is removed before the new
		// one is added.
		ServicePort port = change.getServicePolicy().getServicePort();

		// If existing policy applied to this port, remove it.
		if (model.hasServicePolicyForServicePort(port))
		{
			ChangeOp cascadedChange = this.opFactory.makeRemoveServicePolicyOp(port);
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original service policy addition.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, AddRouteMapInstanceOp change)
	{
		// If existing route map instance applied to this interface, remove it.
		if (model.hasRouteMapApplied(change.getInterfaceName()))
		{
			// An interface holds at most one route map instance here: an existing one is removed
			// before the new one is applied.
			ChangeOp cascadedChange = this.opFactory.makeRemoveRouteMapInstanceOp(change.getInterfaceName());
			addCascadedChanges(changes, model, cascadedChange);
		}

		// Add the original Route Map Instance Add.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, ChangeDropOp change)
	{
		// Setting a drop first clears markings, RED, queueing, policing, shaping, compression, DBL
		// and unknown features on the mapping. Clearing the drop with null adds only the op
		// itself.
		if (change.getDrop() != null)
		{
			Mapping mapping = change.getMapping();
			// Remove any markings.
			for (Marking marking : model.getMarkings(mapping))
			{
				ChangeOp cascadedChange = this.opFactory.makeRemoveMarkingOp(mapping, marking);
				addCascadedChanges(changes, model, cascadedChange);
			}

			// Remove RED
			if (model.getRandomDetect(mapping) != null)
			{
				ChangeOp cascadedChange = this.opFactory.makeChangeRandomDetectOp(mapping, null);
				addCascadedChanges(changes, model, cascadedChange);
			}

			// Remove any queueing(s).
			for (Queueing q : model.getQueueings(mapping))
			{
				ChangeOp cascadedChange = this.opFactory.makeRemoveQueueingOp(mapping, q);
				addCascadedChanges(changes, model, cascadedChange);
			}

			// Remove any policing.
			if (model.getPolicing(mapping) != null)
			{
				ChangeOp cascadedChange = this.opFactory.makeChangePolicingOp(mapping, null);
				addCascadedChanges(changes, model, cascadedChange);
			}

			// Remove any shaping.
			if (model.getShaping(mapping) != null)
			{
				ChangeOp cascadedChange = this.opFactory.makeChangeShapingOp(mapping, null);
				addCascadedChanges(changes, model, cascadedChange);
			}

			// Remove compression settings.
			if (model.getCompressionHeaderIp(mapping) != null)
			{
				ChangeOp cascadedChange = this.opFactory.makeChangeCompressionHeaderIpOp(mapping, null);
				addCascadedChanges(changes, model, cascadedChange);
			}

			// Remove any DBL entry.
			if (model.getDbl(mapping) != null)
			{
				ChangeOp cascadedChange = this.opFactory.makeRemoveDblOp(new Dbl(mapping));
				addCascadedChanges(changes, model, cascadedChange);
			}

			// Remove any unknown features for the mapping
			for (UnknownFeature feature : model.getUnknownFeatures(mapping))
			{
				ChangeOp cascadedChange = this.opFactory.makeRemoveUnknownFeatureOp(mapping, feature);
				addCascadedChanges(changes, model, cascadedChange);
			}
		}
		// Add the original drop change.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveRouteMapEntryOp change)
	{
		// A size of 1 means the entry being removed is the map's only one, so the map's interface
		// instances are removed first. Sets and matches are added directly, without further
		// cascades, and ahead of the entry.
		RouteMapEntry entry = change.getRouteMapEntry();

		// If this is the last entry, remove all its instances.
		if (model.getRouteMapEntries(entry.getRouteMapName()).size() == 1)
			for (String interfaceName : model.getRouteMapInstances(entry.getRouteMapName()))
				changes.add(this.opFactory.makeRemoveRouteMapInstanceOp(interfaceName));

		// Remove its sets.
		for (RouteMapSet set : model.getRouteMapSets(entry))
			changes.add(this.opFactory.makeRemoveRouteMapSetOp(entry.getRouteMapName(), entry.getSequence(), set));

		// Remove its matches.
		for (RouteMapMatch match : model.getRouteMapMatches(entry))
			changes.add(this.opFactory.makeRemoveRouteMapMatchOp(entry.getRouteMapName(), entry.getSequence(), match));

		// Add the original entry removal.
		changes.add(change);
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveRouteMapOp change)
	{
		// Interface instances are removed first, then the entries, each preceded by its own sets
		// and matches.
		String routeMapName = change.getRouteName();

		// Remove all its instances.
		for (String interfaceName : model.getRouteMapInstances(routeMapName))
			changes.add(this.opFactory.makeRemoveRouteMapInstanceOp(interfaceName));

		// Remove all its entries.
		TreeMap < Integer, RouteMapEntry > entries = model.getRouteMapEntries(routeMapName);

		// TreeMap values iterate in ascending key order, so entries are removed by increasing
		// sequence number.
		for (RouteMapEntry entry : entries.values())
		{
			// Remove its sets.
			for (RouteMapSet set : model.getRouteMapSets(entry))
				changes.add(this.opFactory.makeRemoveRouteMapSetOp(entry.getRouteMapName(), entry.getSequence(), set));

			// Remove its matches.
			for (RouteMapMatch match : model.getRouteMapMatches(entry))
				changes.add(this.opFactory.makeRemoveRouteMapMatchOp(entry.getRouteMapName(), entry.getSequence(), match));

			changes.add(this.opFactory.makeRemoveRouteMapEntryOp(entry));
		}
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, ChangePolicymapClassFlowMonitorOp change)
	{
		String flowMonitorName = change.getPolicymapClassFlowMonitorName();
		Mapping mapping = change.getMapping();

		// The original op is replaced by a new one built from the same mapping and monitor name.
		// Nothing else is cascaded.
		changes.add(this.opFactory.makeChangePolicymapClassFlowMonitorOp(mapping, flowMonitorName));
	}

	private void addCascadedChanges (List < ChangeOp > changes, ConfigModel model, RemoveIpSlaOp change)
	{
		// Each group schedule containing the IP SLA is replaced, ahead of the removal, by the
		// result of removing that IP SLA from it. The outer check skips the scan when no schedule
		// contains it.
		String ipslaId = change.getId();

		// Drop the IP SLA from any group schedule that contains it.
		if (model.hasIpSlaGroupScheduleWithIpsla(ipslaId))
		{
			for (IpSlaGroupSchedule groupSchedule : model.getIpSlaGroupSchedules())
			{
				if (groupSchedule.hasIpSla(ipslaId))
				{
					IpSlaGroupSchedule newGroupSchedule = groupSchedule.removeIpSla(ipslaId);
					changes.add(this.opFactory.makeReplaceIpSlaGroupScheduleOp(newGroupSchedule));
				}
			}
		}

		// Add the original ipsla removal.
		changes.add(change);
	}
}

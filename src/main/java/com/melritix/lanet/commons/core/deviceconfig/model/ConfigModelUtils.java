/*
 * Static helpers that change or inspect ConfigModel objects. The changing methods each wrap the
 * given model in a SimpleConfigChanger that uses a StructuralChangeValidator and a
 * CascadingTransformer. They pass change operations to performChange, built by the shared
 * ChangeOpFactory or constructed directly, and return the changer's resulting model.
 * addPolicyToConfigModel copies a PolicyModel in dependency order: time ranges, NBAR protocols,
 * ACLs, classes with their match statements, policies, mappings, then nestings. Along the way it
 * records a PolicyConflictResolution for each item it overwrites or leaves out. The remaining
 * methods turn match statements, validation errors and conflict resolutions into display text, or
 * answer questions about where a policy is attached and what its classes contain.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.IntRangeSet;
import com.melritix.commons.collection.RangeSet;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.SimpleConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ChangeIsResponderOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveIpSlaScheduleOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceInterfaceOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNameMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AccessGroupNumberMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Acl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclCommand;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DestinationMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayDlciMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.HttpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InputInterfaceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpMatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpRtpMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ListType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MplsExpTopmostMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nbar2ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PacketLengthMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMatchV2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RtpProtocolMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.SourceMacAddressMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.TimeRangeDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.StructuralChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.domain.device.IosVersion;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utilities for working with {@link ConfigModel} objects.
 */
public class ConfigModelUtils {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Single factory instance shared by the whole class; every operation that
	 * addPolicyToConfigModel passes to performChange is built by it.
	 */
	private static final ChangeOpFactory OP_FACTORY = ChangeOpFactory.getInstance();

	/** Version up to which named extended ACLs with multi-port EQUAL/NOT_EQUAL rules are not copied. */
	private static final IosVersion VERSION_12_2 = new IosVersion(12,2,0,null, null, null);

	private ConfigModelUtils() {
		// hidden constructor
	}

	/**
	 * Adds the policy of a PolicyModel to a copy of a ConfigModel, together with its time range definitions,
	 * NBAR protocols, ACLs, classes, mappings and nestings.
	 * <ul>
	 * <li>Time range definitions are added or replaced.</li>
	 * <li>An NBAR protocol that already exists with the same definition is reused. Built-in protocols are neither
	 * copied nor overwritten, and a protocol is not copied if its TCP or UDP ports are used by other NBAR
	 * protocols.</li>
	 * <li>ACLs, classes and policies with the same name are overwritten. ACLs the device can't support are not
	 * copied.</li>
	 * <li>Match statements that refer to a missing interface, class, NBAR protocol or ACL are not copied.</li>
	 * </ul>
	 *
	 * @param configModel to add to
	 * @param policyModel to add
	 * @param conflictResolutions if not null, receives the resolutions described above
	 * @throws IllegalArgumentException if either model is null
	 * @throws IllegalStateException if the device capabilities are unknown
	 * @return a new ConfigModel copy with the added policy
	 */
	public static ConfigModel addPolicyToConfigModel(ConfigModel configModel, PolicyModel policyModel, List<PolicyConflictResolution> conflictResolutions) {
		// Both models are checked before any changer is built, so a null argument fails at once
		// with IllegalArgumentException.
		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		} else if (policyModel == null) {
			throw new IllegalArgumentException("policyModel is null");
		}

		// The capabilities supply the OS type that drives the match-statement splitting further
		// down, so a model without them is rejected before any change is made.
		if (configModel.getDeviceCapabilities() == null) {
			throw new IllegalStateException("Unable to determine device capabilities.");
		}

		// Resolutions are gathered in a private list that stays null when the caller passed null,
		// so every l != null guard below skips building entries nobody will read. The list is only
		// appended to the caller's list once all changes have succeeded, so a failing change
		// leaves the caller's list untouched.
		List<PolicyConflictResolution> l = null;
        if (conflictResolutions != null) {
            l = new ArrayList<>();
        }

        // We also need a ConfigChanger
		ChangeValidator changeValidator = new StructuralChangeValidator();
		ChangeTransformer transformer = new CascadingTransformer();
		// All changes go through this changer. Checks that call changer.getConfigModel() therefore
		// see the effects of earlier steps in this method, while checks on configModel see only
		// the model as it was passed in.
		ConfigChanger changer = new SimpleConfigChanger(
				new ConfigChangeKit(transformer, null, changeValidator, null, null, null),
				configModel
		);

        // osType may be null. In that case the class loop still adds or replaces classes, but adds
        // none of their match statements, because of the addMS && (osType != null) test.
        CiscoOsType osType = changer.getConfigModel().getDeviceCapabilities().getOsType();

        // First, add supporting components (time range defs, nbar defs, acls), then the classes, policies
        // and mappings.

        try {
        	// Time range defs
            Set<TimeRangeDefinition> trDefs = policyModel.getAllAssociatedTimeRangeDefinitions();
            // These are added first, as supporting components. The add-or-replace operation
            // overwrites an existing definition of the same name without recording any conflict
            // resolution.
            for (TimeRangeDefinition trDef : trDefs) {
				changer.performChange(OP_FACTORY.makeAddOrReplaceTimeRangeDefOp(trDef));
            }

			// NBAR Protocols
			for (NbarProtocol protocol : policyModel.getNbarProtocols()) {
				// Each protocol takes one branch. An equal protocol of the same name on the input
				// model is reused, with no change and no entry. Built-in protocols are never
				// copied or overwritten. A differing protocol replaces the existing one only if
				// its ports don't clash. An absent protocol is added only if its ports don't
				// clash. The skip and clash branches, and the replace branch, record resolutions
				// when they are collected.
				String protocolName = protocol.getName();

				if (configModel.hasNbarProtocol(protocolName) &&
						protocol.equals(configModel.getNbarProtocol(protocolName))) {
					// This protocol exists and is a match. Don't add it; it will be used.
				} else {
					// Must have a unique name and definition
					if (protocol.isBuiltIn()) {
						// built-in protocols are not copied
						if (l != null) {
							// A built-in source protocol is skipped whatever the device holds, and
							// is recorded as OTHER_DONT_COPY with no target entity.
							PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
							        policyModel,
									configModel,
									EntityRef.forNbarProtocol(protocolName),
									null,
									"Can't copy built-in NBAR protocol");

							l.add(pcr);
						}
					} else {
						// check for built-in protocol with the same name
						if (configModel.hasNbarProtocol(protocolName) && configModel.getNbarProtocol(protocolName).isBuiltIn()) {
							if (l != null) {
								PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.NAME_COLLISION_IGNORE,
								        policyModel,
										configModel,
										EntityRef.forNbarProtocol(protocolName),
										EntityRef.forNbarProtocol(protocolName),
										"Can't overwrite built-in NBAR protocol");

								l.add(pcr);
							}
						} else if (configModel.hasNbarProtocol(protocolName)) {

							NbarProtocol oldProtocol = configModel.getNbarProtocol(protocolName);

							// if the protocols pass the Java equals test, they should be in sync
							if (!Objects.equals(oldProtocol, protocol)) {
								// A protocol with this name exists but is different. It will be overwritten if no ports will conflict.


								RangeSet<Integer> sourceTcpPorts = protocol.getUsedTcpPorts();
								// Ports that the protocol being replaced already uses are taken
								// out of the new protocol's port set before the clash test, so
								// reusing its own ports is not counted as a conflict. Example: the
								// new protocol uses TCP {80, 8080} and the old one uses {80}; only
								// {8080} is tested against the device's used ports.
								if (!sourceTcpPorts.isEmpty()) {
									RangeSet<Integer> oldTcpPorts = oldProtocol.getUsedTcpPorts();
									if (!oldTcpPorts.isEmpty()) {
										// A fresh IntRangeSet is built from the port set so that
										// removeAll works on this local copy, not on the set
										// returned by getUsedTcpPorts.
										sourceTcpPorts = (RangeSet) new IntRangeSet(sourceTcpPorts);
										sourceTcpPorts.removeAll(oldTcpPorts);
									}
								}
								// The TCP test runs against the current changer model, so ports
								// claimed by protocols added earlier in this loop also count. UDP
								// ports are only examined when TCP passes, so a protocol that
								// clashes on both records only the TCP resolution.
								if (!CollectionUtils.setIntersects(sourceTcpPorts, changer.getConfigModel().getNbarProtocolUsedTcpPorts())) {

									RangeSet<Integer> sourceUdpPorts = protocol.getUsedUdpPorts();
									if (!sourceUdpPorts.isEmpty()) {
										RangeSet<Integer> oldUdpPorts = oldProtocol.getUsedUdpPorts();
										if (!oldUdpPorts.isEmpty()) {
											sourceUdpPorts = (RangeSet) new IntRangeSet(sourceUdpPorts);
											sourceUdpPorts.removeAll(oldUdpPorts);
										}
									}
									if (!CollectionUtils.setIntersects(sourceUdpPorts, changer.getConfigModel().getNbarProtocolUsedUdpPorts())) {

										if (l != null) {
											PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.NAME_COLLISION_OVERWRITE,
											        policyModel,
													configModel,
													EntityRef.forNbarProtocol(protocolName),
													EntityRef.forNbarProtocol(protocolName),
													"An NBAR protocol with the same name exists");

											l.add(pcr);
										}

										// The overwrite entry goes into the private list before
										// the replace runs. If the operation throws, the whole
										// call fails and none of the gathered entries reach the
										// caller.
										changer.performChange(OP_FACTORY.makeReplaceNbarProtocolOp(protocol));


									} else {
										// UDP ports are in use by other NBAR protocols on the device
										if (l != null) {
											PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
											        policyModel,
													configModel,
													EntityRef.forNbarProtocol(protocolName),
													null,
													"One or more UDP ports are in use by other NBAR protocols");

											l.add(pcr);

										}
									}
								} else {
									// TCP ports are in use by other NBAR protocols on the device
									if (l != null) {
										PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
										        policyModel,
												configModel,
												EntityRef.forNbarProtocol(protocolName),
												null,
												"One or more TCP ports are in use by other NBAR protocols");

										l.add(pcr);

									}
								}
							}
						} else {
							// no built-in protocols have this name

							// no protocol exists with this name. This protocol can only be added if the ports used don't conflict with
							// those used in other protocols on this device.
							RangeSet<Integer> tcpPorts = protocol.getUsedTcpPorts();
							// A protocol new to the device has its full TCP and then UDP port sets
							// tested against all NBAR ports on the current model; nothing is
							// subtracted, because there is no old protocol to replace.
							if (!CollectionUtils.setIntersects(tcpPorts, changer.getConfigModel().getNbarProtocolUsedTcpPorts())) {
								RangeSet<Integer> udpPorts = protocol.getUsedUdpPorts();
								if (!CollectionUtils.setIntersects(udpPorts, changer.getConfigModel().getNbarProtocolUsedUdpPorts())) {

									changer.performChange(OP_FACTORY.makeAddNbarProtocolOp(protocol));

								} else {
									// UDP ports are in use by other NBAR protocols on the device
									if (l != null) {
										PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
										        policyModel,
												configModel,
												EntityRef.forNbarProtocol(protocolName),
												null,
												"One or more UDP ports are in use by other NBAR protocols");

										l.add(pcr);
									}
								}
							} else {
								// TCP ports are in use by other NBAR protocols on the device
								if (l != null) {
									PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
									        policyModel,
											configModel,
											EntityRef.forNbarProtocol(protocolName),
											null,
											"One or more TCP ports are in use by other NBAR protocols");

									l.add(pcr);
								}
							}

						}
					}
				}
			}

			// Extended ACLs
            // The device may not permit them under some conditions, so these are marked as "not applied"
            IosVersion iosVersion = configModel.getIosVersion();
            // The version is compared with 12.2.0 using IosVersion's ordering. When the model has
            // no version, the check below is skipped and no ACL is left out for this reason.
            boolean is122OrLess = (iosVersion != null) && (iosVersion.compareTo(VERSION_12_2) <= 0);
			for (AclModel aclm : policyModel.getAclModels()) {
				Acl acl = aclm.getAcl();
				String aclId = acl.getId();
                boolean notApplied = false;

                // Only named extended ACLs on such versions are scanned. A rule whose source or
                // destination port spec is EQUAL or NOT_EQUAL and lists more than one port marks
                // the whole ACL as unsupported. Example: destination EQUAL 80 443 sets notApplied;
                // EQUAL 80 alone, or any other match type, does not.
                if (is122OrLess && acl.getType().equals(Acl.Type.NAMED_EXTENDED)) {

                    for (AclCommand cmd : aclm.getAclCommands()) {
                        if (cmd instanceof AclRule) {
                            AclRule rule = (AclRule) cmd;
                            AclRule.PortSpec sourcePortSpec = rule.getSourcePortSpec();
                            if (sourcePortSpec != null) {
                                if (
                                    sourcePortSpec.getMatchType().equals(AclRule.PortSpec.MatchType.EQUAL) ||
                                    sourcePortSpec.getMatchType().equals(AclRule.PortSpec.MatchType.NOT_EQUAL)
                                ){
                                    if (sourcePortSpec.getPorts().size() > 1) {
                                        notApplied = true;
                                        // The break ends the command loop at the first offending
                                        // spec; one is enough to reject the ACL, so the rest of
                                        // the rules are not examined.
                                        break;
                                    }
                                }
                            }
                            AclRule.PortSpec destPortSpec = rule.getDestPortSpec();
                            if (destPortSpec != null) {
                                if (
                                    destPortSpec.getMatchType().equals(AclRule.PortSpec.MatchType.EQUAL) ||
                                    destPortSpec.getMatchType().equals(AclRule.PortSpec.MatchType.NOT_EQUAL)
                                ) {
                                    if (destPortSpec.getPorts().size() > 1) {
                                        notApplied = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                }

                // An unsupported ACL is skipped entirely. An existing ACL with the same ID on the
                // device is left as it was, and match statements naming it still find it later.
                if (notApplied) {
                    if (l != null) {
                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
                                policyModel,
                                configModel,
                                EntityRef.forAcl(aclId),
                                null,
                                "ACL not supported by device");
                        l.add(pcr);
                    }
                    continue;

                } else if (configModel.hasAcl(aclId)) {
                    // An ACL with this identifier exists. Replace it.

                    if (l != null) {
                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.NAME_COLLISION_OVERWRITE,
                                policyModel,
                                configModel,
                                EntityRef.forAcl(aclId),
                                EntityRef.forAcl(aclId),
                                "An ACL with the same ID exists");

                        l.add(pcr);
                    }

                    // remove all of the acl's commands
                    List<AclCommand> commands = configModel.getAclCommands(aclId);
                    for (int i = 0; i < commands.size(); i++) {
                        changer.performChange(OP_FACTORY.makeRemoveAclCommandOp(aclId, 0));
                    }

                    // and the ACL itself
                    changer.performChange(OP_FACTORY.makeRemoveAclOp(aclId));
                }

                // add the ACL
                changer.performChange(OP_FACTORY.makeAddAclOp(acl));

                // add the ACL's commands
                for (AclCommand cmd : aclm.getAclCommands()) {
                    changer.performChange(OP_FACTORY.makeAddAclCommandOp(acl, cmd));
                }
            }

			// Classes
			for (ClassModel classm : policyModel.getClassModels()) {
				com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz = classm.getClazz();
				String className = clazz.getName();

				// add the class. If it already exists, replace it and all of its existing
				// match statements.
                boolean addMS = false;

				// Existence is tested on the input model. When the existing ClassModel equals the
				// policy's, addMS stays false, so neither the class nor its match statements are
				// touched and nothing is recorded.
				if (!configModel.hasClass(className)) {
					addMS = true;
					changer.performChange(OP_FACTORY.makeAddClassOp(clazz));
				} else if (!Objects.equals(configModel.getClassModel(className), policyModel.getClassModel(className))) {
				    // exists but is different
                    addMS = true;

					if (l != null) {
						PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.NAME_COLLISION_OVERWRITE,
						        policyModel,
								configModel,
								EntityRef.forClass(className),
								EntityRef.forClass(className),
								"A class with the same name exists");

						l.add(pcr);
					}

					// After the replace, the old match statements, read from the input model, are
					// removed one by one. The new ones are added below, so the class ends with
					// only the policy model's statements.
					changer.performChange(OP_FACTORY.makeReplaceClassOp(clazz));
					List<MatchStatement> ms = configModel.getMatchStatements(className);
					for (MatchStatement match : ms) {
						changer.performChange(OP_FACTORY.makeRemoveMatchStatementOp(className, match));
					}
				}

				if (addMS && (osType != null)) {
					// add the class's match statements
					List<MatchStatement> statements = classm.getMatchStatements();
					// An index loop is used because i becomes the match-statement index in
					// EntityRef.forMatchStatement for statements that are left out. Cases that add
					// their own statements, or drop one, use continue to bypass the single add at
					// the end of the loop; all other cases break to it.
					for (int i = 0; i < statements.size(); i++) {
						MatchStatement ms = statements.get(i);
						MatchStatement.Type msType = ms.getType();
						switch (msType) {
							case COS:
	                            // IOS: split into a statement with the first 4 values and one with the rest
	                            CosMatch cms = ((CosMatch) ms);
	                            cms = cms.setListType(osType);
	                            // On IOS with more than four values, the first four go into a
	                            // statement added here, and the rest stay in cms for the common
	                            // add. Example: six values give one statement with values 1 to 4
	                            // and one with 5 and 6. Ten values give statements of 4 and 6,
	                            // because only one split is made.
	                            if ((osType == CiscoOsType.IOS) && (cms.getCosValues().size() > 4)) {
	                                List<Integer> firstList = new ArrayList<>(cms.getCosValues().subList(0, 4));
	                                CosMatch newCms = new CosMatch(cms.isMatch(), firstList, cms.getListType());
	                                changer.performChange(OP_FACTORY.makeAddMatchStatementOp(className, newCms));
	                                firstList = new ArrayList<>(cms.getCosValues().subList(4, cms.getCosValues().size()));
	                                cms = cms.setCosValues(firstList);
	                            }
	                            ms = cms;
	                            break;
							case DSCP:
							    // IOS: split into statements of at most 8 values each
							    DscpMatch dms = ((DscpMatch) ms);
							    // On IOS, chunks of at most eight values are cut from the DSCP
							    // list and each is added as its own statement; the loop stops once
							    // a chunk reaches the end of the list. Example: 19 values give
							    // ranges [0,8), [8,16) and [16,19); for the last one hiIx 24 is
							    // clipped to 19 and the break follows.
							    if ((osType == CiscoOsType.IOS) && (dms.getDscpValues().size() > 8)) {
							        for (int pos = 0; pos < dms.getDscpValues().size(); pos++) {
							            int lowIx = pos * 8;
							            int hiIx = (pos + 1) * 8;

							            if (dms.getDscpValues().size() < hiIx) {
							                hiIx = dms.getDscpValues().size();
							            }
							            List<Dscp> dmsFirstList = new ArrayList<>(dms.getDscpValues().subList(lowIx, hiIx));
							            ms = dms.setDscpValues(dmsFirstList);
	                                    changer.performChange(OP_FACTORY.makeAddMatchStatementOp(className, ms));
	                                    if (hiIx == dms.getDscpValues().size()) {
	                                        break;
	                                    }
	                                }
	                                // Every chunk has already been added, so continue skips the
	                                // final add. Lists of eight or fewer values fall through to
	                                // the break and are added unchanged.
	                                continue;
	                            }
	                            break;
							case IP_PRECEDENCE:
							    IpPrecedenceMatch ipms = ((IpPrecedenceMatch) ms);
							    ipms = ipms.setListType(osType);
							    // On NX-OS, an IPv4-only precedence match is rebuilt with the
							    // IPv4-only flag false, keeping its match sense, values and list
							    // type. On IOS, more than four values are split once, as for COS:
							    // the first four are added here and the rest at the end of the
							    // loop.
							    if ((osType == CiscoOsType.NX_OS) && (ipms.isIpv4Only())) {
							        ms = new IpPrecedenceMatch(ipms.isMatch(), false, ipms.getIpPrecedenceValues(), ipms.getListType());
                                } else if ((osType == CiscoOsType.IOS) && (ipms.getIpPrecedenceValues().size() > 4)) {
                                    // IOS: split into a statement with the first 4 values and one with the rest
                                    List<IpPrecedence> firstList = new ArrayList<>(ipms.getIpPrecedenceValues().subList(0, 4));
                                    IpPrecedenceMatch newIpms = new IpPrecedenceMatch(ipms.isMatch(), ipms.isIpv4Only(), firstList, ipms.getListType());
                                    changer.performChange(OP_FACTORY.makeAddMatchStatementOp(className, newIpms));
                                    List<IpPrecedence> secondList = new ArrayList<>(ipms.getIpPrecedenceValues().subList(4, ipms.getIpPrecedenceValues().size()));
                                    ms = ipms.setIpPrecedenceValues(secondList);
                                } else {
                                    ms = ipms;
                                }
	                            break;
                            case QOS_GROUP:
                                // IOS: one statement per value
                                QosGroupMatchV2 qms = ((QosGroupMatchV2) ms);
                                // On IOS, each QoS group value becomes its own single-value
                                // statement; for example, values 1, 2 and 5 give three statements.
                                // A single value, or any other OS, is added as it is.
                                if ((osType == CiscoOsType.IOS) && (qms.getQosGroupValues().size() > 1)) {
                                    for (Integer val : qms.getQosGroupValues()){
                                        QosGroupMatchV2 newQms = new QosGroupMatchV2(qms.isMatch(), val.intValue());
                                        changer.performChange(OP_FACTORY.makeAddMatchStatementOp(className, newQms));
                                    }
                                    continue;
                                }
                                break;
                            case INPUT_INTERFACE:
                                InputInterfaceMatch iims = (InputInterfaceMatch) ms;
                                // The reference checks in this and the next four cases use the
                                // current changer model, so an interface, class, NBAR protocol or
                                // ACL added earlier in this call satisfies them. For CLASS, a
                                // referenced class only counts if it existed before or comes
                                // earlier in getClassModels(). A failing statement is recorded as
                                // OTHER_DONT_COPY and skipped, and the class keeps its other
                                // statements.
                                if (!changer.getConfigModel().hasInterface(iims.getInterfaceName())) {
                                    if (l != null) {
                                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
                                        	    policyModel,
                                        	    configModel,
                                        	    EntityRef.forMatchStatement(className, i),
                                        	    null,
                                        	    "The interface does not exist on the device");

                                        l.add(pcr);
                                    }
                                    continue;
                                }
                                break;
                            case CLASS:
                                ClassMatch cls = (ClassMatch) ms;
                                if (!changer.getConfigModel().hasClass(cls.getClassName())) {
                                    if (l != null) {
                                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
                                                policyModel,
                                                configModel,
                                                EntityRef.forMatchStatement(className, i),
                                                null,
                                                "The class does not exist on the device");

                                        l.add(pcr);
                                    }
                                    continue;
                                }
                                break;
                            case PROTOCOL:
                                ProtocolMatch pm = (ProtocolMatch) ms;
                                if (!changer.getConfigModel().hasNbarProtocol(pm.getProtocolName())) {
                                    if (l != null) {
                                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
                                                policyModel,
                                                configModel,
                                                EntityRef.forMatchStatement(className, i),
                                                null,
                                                "The NBAR protocol does not exist on the device");

                                        l.add(pcr);
                                    }
                                    continue;
                                }
                                break;
                            case ACL_NAME:
                                AccessGroupNameMatch agnm = (AccessGroupNameMatch) ms;
                                if (!changer.getConfigModel().hasAcl(agnm.getAclName())) {
                                    if (l != null) {
                                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
                                                policyModel,
                                                configModel,
                                                EntityRef.forMatchStatement(className, i),
                                                null,
                                                "The ACL does not exist on the device");

                                        l.add(pcr);
                                    }
                                    continue;
                                }
                                break;
                            case ACL_NUMBER:
                                AccessGroupNumberMatch agnmn = (AccessGroupNumberMatch) ms;
                                // Numbered ACLs are looked up by the decimal string of their
                                // number; for example, 101 is looked up as "101".
                                if (!changer.getConfigModel().hasAcl(String.valueOf(agnmn.getAclNumber()))) {
                                    if (l != null) {
                                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.OTHER_DONT_COPY,
                                                policyModel,
                                                configModel,
                                                EntityRef.forMatchStatement(className, i),
                                                null,
                                                "The ACL does not exist on the device");

                                        l.add(pcr);
                                    }
                                    continue;
                                }
                                break;

							// Other types are added without any splitting or reference check.
							default:
								break;
						}

						changer.performChange(OP_FACTORY.makeAddMatchStatementOp(className, ms));
					}
				}
			}

            // Policies
            for (Policy policy : policyModel.getPolicies()) {
                String policyName = policy.getName();
                // This is tested against the input model. An existing policy is replaced even when
                // it is identical, and the overwrite is recorded when resolutions are collected;
                // classes, by contrast, are compared before being replaced.
                if (!configModel.hasPolicy(policyName)) {
                    changer.performChange(OP_FACTORY.makeAddPolicyOp(policy));
                } else {
                    // Policy already exists, overwrite it
                    if (l != null) {
                        PolicyConflictResolution pcr = new PolicyConflictResolution(PolicyConflictResolution.Type.NAME_COLLISION_OVERWRITE,
                                policyModel,
                                configModel,
                                EntityRef.forPolicy(policyName),
                                EntityRef.forPolicy(policyName),
                                "A policy with the same name exists");

                        l.add(pcr);
                    }

                    changer.performChange(OP_FACTORY.makeReplacePolicyOp(policy));

                    // remove the existing mappings of the policy so that the new mappings can be added
                    List<Mapping> ms = configModel.getMappingsForPolicy(policyName);
                    for (Mapping mapping : ms) {
                        changer.performChange(OP_FACTORY.makeRemoveMappingOp(mapping));
                    }
                }
            }

			// Mappings and below
			// Note that we rely on the fact that below this level, there are no name collisions to resolve
			for (MappingModel mappingm : policyModel.getMappingModels()) {
				Mapping mapping = mappingm.getMapping();
				// The type comes from policyModel.getPolicy() and is used for every mapping in the
				// loop; it is not looked up for each mapping.
				PolicyMapType policyType = policyModel.getPolicy().getType();
				// The mapping is added before its sub-elements so that they have a mapping to
				// attach to. Markings, queueings and unknown features are added in their list
				// order.
				changer.performChange(OP_FACTORY.makeAddMappingOp(mapping, policyType));

                for (Marking marking : mappingm.getMarkings()) {
                    changer.performChange(OP_FACTORY.makeAddMarkingOp(mapping, marking));
                }
                for (Queueing queueing : mappingm.getQueueings()) {
                    changer.performChange(OP_FACTORY.makeAddQueueingOp(mapping, queueing));
                }
                // Policing, shaping, drop, compression header and random detect are each set
                // through a change operation on every mapping, whatever their values, whereas DBL
                // is only added when it is non-null.
                changer.performChange(OP_FACTORY.makeChangePolicingOp(mapping, mappingm.getPolicing()));
                changer.performChange(OP_FACTORY.makeChangeShapingOp(mapping, mappingm.getShaping()));
                changer.performChange(OP_FACTORY.makeChangeDropOp(mapping, mappingm.getDrop()));
                changer.performChange(OP_FACTORY.makeChangeCompressionHeaderIpOp(mapping, mappingm.getCompressionHeaderIp()));
                changer.performChange(OP_FACTORY.makeChangeRandomDetectOp(mapping, mappingm.getRandomDetect()));
				if (mappingm.getDbl() != null) {
				    changer.performChange(OP_FACTORY.makeAddDblOp(mappingm.getDbl()));
                }

				// add unknown mapping sub-elements as well
                for (UnknownFeature unknownFeature : mappingm.getUnknownFeatures()) {
                    changer.performChange(OP_FACTORY.makeAddUnknownFeatureOp(mapping, unknownFeature));
                }
            }

			// Nestings are added last, after every policy and mapping from the model is in place.
			for (Nesting nesting : policyModel.getNestings()) {
				changer.performChange(OP_FACTORY.makeAddNestingOp(nesting));
			}

			// This is reached only when every change succeeded. The gathered resolutions are
			// appended after any entries already in the caller's list.
			if (conflictResolutions != null) {
				conflictResolutions.addAll(l);
			}

			return changer.getConfigModel();

        } catch (InvalidChangeException ice) {
            throw new RuntimeException(ice);
        } catch (NoSuchObjectException nsoe) {
            throw new RuntimeException(nsoe);
        }

    }

	/**
	 * Removes all policies from a given {@link ConfigModel}.
	 *
	 * @param configModel the {@link ConfigModel} to remove the policies from.
	 * @return a new {@link ConfigModel} copy without any policy.
	 * @throws InvalidChangeException if a change is invalid
	 */
	public static ConfigModel removePolicies(ConfigModel configModel) throws InvalidChangeException {
		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		}

		ChangeValidator changeValidator = new StructuralChangeValidator();
		ChangeTransformer transformer = new CascadingTransformer();
		ConfigChanger changer = new SimpleConfigChanger(
		        new ConfigChangeKit(transformer, null, changeValidator, null, null, null),
		        configModel
		);

		// Policy names come from the input model, and the removals apply to the changer's model.
		// The InvalidChangeException of a failed removal reaches the caller unwrapped, unlike in
		// addPolicyToConfigModel.
		for (String policyName : configModel.getPolicyNames()) {
			changer.performChange(new RemovePolicyOp(policyName));
		}

		return changer.getConfigModel();
	}

	/**
     * Removes all qos-preclassify from interfaces
     *
     * @return a new ConfigModel copy with qos-preclassify removed.
     * @throws InvalidChangeException if a change is invalid
     */
    public static ConfigModel removeQoSPreClassify(ConfigModel configModel) throws InvalidChangeException {
        if (configModel == null) {
            throw new IllegalArgumentException("configModel is null");
        }

        ChangeValidator changeValidator = new StructuralChangeValidator();
        ChangeTransformer transformer = new CascadingTransformer();
        ConfigChanger changer = new SimpleConfigChanger(
                new ConfigChangeKit(transformer, null, changeValidator, null, null, null),
                configModel
        );

        // Every interface is replaced, whether or not pre-classify was set, by the result of
        // setPreclassify(false).
        for (Interface interf : configModel.getInterfaces()) {
            Interface newInterface = interf.setPreclassify(false);
            changer.performChange(new ReplaceInterfaceOp(newInterface));
        }

        return changer.getConfigModel();
    }

	/**
	 * Disables the IP SLA responder and removes all IP SLA entries and schedule entries.
	 *
	 * @return a new ConfigModel copy without IP SLA components.
	 * @throws InvalidChangeException if a change is invalid
	 */
	public static ConfigModel removeIpslaComponents(ConfigModel configModel) throws InvalidChangeException {
		if (configModel == null) {
			throw new IllegalArgumentException("configModel is null");
		}

		ChangeValidator changeValidator = new StructuralChangeValidator();
		ChangeTransformer transformer = new CascadingTransformer();
		ConfigChanger changer = new SimpleConfigChanger(
				new ConfigChangeKit(transformer, null, changeValidator, null, null, null),
				configModel
		);

		// disable "responder" mode
		changer.performChange(new ChangeIsResponderOp(false));

		// remove all entries
		for (String ipsla : configModel.getIpSlaIds()) {
			changer.performChange(new RemoveIpSlaOp(ipsla));
		}

		// remove all IP SLA schedule entries
		for (IpSlaScheduleEntity schedule: configModel.getIpSlaSchedule()) {
			changer.performChange(new RemoveIpSlaScheduleOp(schedule));
		}

		return changer.getConfigModel();
	}

    /**
     * Gets a display string for a match statement, including an "ipv4 only" indicator where necessary.
     *
     * @param matchStatement whose display string is being sought
     * @return the display string
     */
    public static String getMatchStatementDisplayString(MatchStatement matchStatement) {
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }

        MatchStatement.Type type = matchStatement.getType();
        // Only IpMatchStatement instances carry the IPv4-only flag; other statements never show
        // the indicator.
        boolean ipv4Only = (matchStatement instanceof IpMatchStatement) && ((IpMatchStatement) matchStatement).isIpv4Only();

        StringBuilder buf = new StringBuilder();
        // Example: a negated IPv4-only statement reads Match NOT <type display name> (IPv4 only)
        // "<operand>", and a plain one reads Match <type display name> "<operand>". The operand
        // comes from getMatchStatementOperandDisplayString, which throws for types it doesn't
        // handle.
        buf.append(
                matchStatement.isMatch() ? "Match " : "Match NOT ")
                .append(type.getDisplayName())
                .append(ipv4Only ? " (IPv4 only) \"" : " \"")
                .append(ConfigModelUtils.getMatchStatementOperandDisplayString(matchStatement))
                .append('"'
        );


        return buf.toString();
    }

    /**
     * If a throwable is thrown during a change response, it may contain
     * a specific error message about what went wrong. If found, this same
     * message can be displayed if known.
     */
    public static String getErrorMessage(Throwable t) {
		// The search is delegated to Utils.getMostSpecificMessage, with InvalidChangeException as
		// the exception class it is given.
		return Utils.getMostSpecificMessage(t, InvalidChangeException.class);
    }

    /**
     * Gets the operand display string for a match statement.
     *
     * @param matchStatement whose operand display string is being sought
     * @return the operand display string
     */
    public static String getMatchStatementOperandDisplayString(MatchStatement matchStatement) {
        if (matchStatement == null) {
            throw new IllegalArgumentException("matchStatement is null");
        }
        MatchStatement.Type type = matchStatement.getType();
        // Each case casts the statement to the class for its type. ANY and FRAME_RELAY_DE have no
        // operand and give an empty string.
        switch (type) {
            case ANY:
                return "";

            case MAC_DESTINATION_ADDRESS:
                return ((DestinationMacAddressMatch) matchStatement).getMacAddress().format(MacAddress.Format.DASH);

            case FRAME_RELAY_DLCI:
                return String.valueOf(((FrameRelayDlciMatch) matchStatement).getDlciNumber());

            case DISCARD_CLASS:
                DiscardClassMatch discardClassMatch = ((DiscardClassMatch) matchStatement);
                return discardClassMatch.getDiscardClassValuesAsString();

            case COS:
            	CosMatch cosMatch = (CosMatch) matchStatement;
            	// A comma-separated list uses the match's own string form. Any other list type is
            	// joined here with ", "; for example, values 1, 3 and 5 give "1, 3, 5".
            	if (cosMatch.getListType() == ListType.COMMA_SEPARATED) {
            		return cosMatch.getCosValuesAsString();
            	} else {
	                StringBuilder buf = new StringBuilder();
	                boolean firstValue = true;
	                List<Integer> cozValues = cosMatch.getCosValues();
	                for (Integer i : cozValues) {
	                    if (!firstValue) {
	                        buf.append(", ");
	                    }
	                    buf.append(i);
	                    firstValue = false;
	                }
	                return buf.toString();
            	}

	        case FRAME_RELAY_DE:
	        	return "";

            case DSCP:
            	DscpMatch dscpMatch = (DscpMatch) matchStatement;
            	if (dscpMatch.getListType() == ListType.COMMA_SEPARATED) {
            		return dscpMatch.getDscpValuesAsString();
            	} else {
            		StringBuilder buf = new StringBuilder();
            		boolean firstValue = true;
            		List<Dscp> dscpValues = dscpMatch.getDscpValues();
            		// A single DSCP value is shown by its display name, while several are shown by
            		// numeric value, joined with ", ". The IP precedence case below follows the
            		// same rule.
            		if (dscpValues.size() == 1) {
            			return dscpValues.get(0).getDisplayName();
            		}
            		for (Dscp i : dscpValues) {
            			if (!firstValue) {
            				buf.append(", ");
            			}
            			buf.append(i.getValue());
            			firstValue = false;
            		}
            		return buf.toString();
            	}

            case IP_PRECEDENCE:
            	IpPrecedenceMatch ipMatch = (IpPrecedenceMatch) matchStatement;
            	if (ipMatch.getListType() == ListType.COMMA_SEPARATED) {
            		return ipMatch.getIpPrecedenceValuesAsString();
            	} else {
                    StringBuilder buf = new StringBuilder();
                    boolean firstValue = true;
                    List<IpPrecedence> precValues = ipMatch.getIpPrecedenceValues();
                    if (precValues.size() == 1) {
                    	return precValues.get(0).getDisplayName();

                    }
                    for (IpPrecedence i : precValues) {
                        if (!firstValue) {
                            buf.append(", ");
                        }
                        buf.append(i.getValue());
                        firstValue = false;
                    }
                    return buf.toString();
            	}

            case QOS_GROUP:
            	return  ((QosGroupMatchV2) matchStatement).getQosGroupValuesAsString();

            case MAC_SOURCE_ADDRESS:
                return ((SourceMacAddressMatch) matchStatement).getMacAddress().format(MacAddress.Format.DASH);

            case PACKET_LENGTH:
            	PacketLengthMatch plm = (PacketLengthMatch) matchStatement;
            	// DEFAULT uses the match's own formatting. MIN and MAX show the first length, and
            	// MIN_AND_MAX shows the first two. Example: lengths [64, 1500] with MIN_AND_MAX
            	// give "Min: 64, Max: 1500".
            	if (plm.getPacketLengthType() == PacketLengthMatch.PacketLengthType.DEFAULT) {
            		return plm.getPacketLengthsAsString();
            	} else {
            		switch(plm.getPacketLengthType()) {
	                    case MIN:
	                    	return "Min: " + plm.getPacketLengths().get(0);
	                    case MAX:
	                    	return "Max: " + plm.getPacketLengths().get(0);
	                    case MIN_AND_MAX:
	                    	String msg = "Min: " + plm.getPacketLengths().get(0) + ", ";
	                        return msg + "Max: " + plm.getPacketLengths().get(1);
	                    default:
	                    	String error = "Unsupported packet length type: " + plm.getPacketLengthType();
	                    	throw new IllegalArgumentException(error);
	            	}
            	}

            case MPLS_TOPMOST:
                // This buf is declared at the scope of the switch block and is reassigned by the
                // HTTP and RTP cases below; the earlier buf variables were local to inner else
                // blocks.
                StringBuilder buf = new StringBuilder();
                boolean firstValue = true;
                List<Integer> mplsValues = ((MplsExpTopmostMatch) matchStatement).getMplsValues();
                for (Integer i : mplsValues) {
                    if (!firstValue) {
                        buf.append(", ");
                    }
                    buf.append(i);
                    firstValue = false;
                }
                return buf.toString();

            case IP_RTP:
                IpRtpMatch ipRtpMatch = (IpRtpMatch) matchStatement;
                String ipRtpMatchStr = ipRtpMatch.getIpRtpValuesAsString();
                return ipRtpMatchStr;

            case INPUT_INTERFACE:
            	return ((InputInterfaceMatch) matchStatement).getInterfaceName();

            case CLASS:
                return ((ClassMatch) matchStatement).getClassName();

            case PROTOCOL:
            	return ((ProtocolMatch) matchStatement).getProtocolName();

            case ACL_NAME:
            	return ((AccessGroupNameMatch) matchStatement).getAclName();

            case ACL_NUMBER:
            	return String.valueOf(((AccessGroupNumberMatch) matchStatement).getAclNumber());

            case NBAR2_PROTOCOL:
                Nbar2ProtocolMatch nbm = (Nbar2ProtocolMatch) matchStatement;
                String nbar2St = nbm.getAttributeName() + " " + nbm.getGroupName();
                // The attribute and group names are always shown; the protocol name is appended,
                // after a space, only when it is non-empty.
                if (nbm.getProtocolName().isEmpty()) {
                    return nbar2St;
                }
                return nbar2St + " " + nbm.getProtocolName();

            case HTTP_PROTOCOL:
            	HttpProtocolMatch.HttpTrafficType httpTrafficType = ((HttpProtocolMatch) matchStatement).getHttpTrafficType();
            	buf = new StringBuilder();
        		// The traffic type is appended through its toString, followed by ", " and the test
        		// string.
        		buf.append(httpTrafficType);
        		buf.append(", ").append(((HttpProtocolMatch) matchStatement).getTestString());
            	return buf.toString();

            case RTP_PROTOCOL:
            	RtpProtocolMatch rtpMatch = (RtpProtocolMatch) matchStatement;
            	RtpProtocolMatch.RtpPayloadType payLoadType = rtpMatch.getPayloadType();
            	buf = new StringBuilder();
            	// The payload type is shown as its lower-cased enum name. The payload string is
            	// appended after ", " only when it is neither null nor empty.
            	buf.append(payLoadType.name().toLowerCase());
                if (rtpMatch.getPayloadString() == null || rtpMatch.getPayloadString().isEmpty()) {
                    return buf.toString();
                }
            	buf.append(", ").append(rtpMatch.getPayloadString());
            	return buf.toString();

            case UNKNOWN:
                return ((UnknownMatch) matchStatement).getUnknownMatchString();

            default:
                // Any type not listed in this switch throws instead of returning a partial string.
                throw new RuntimeException("unhandled match statement type: " + matchStatement.getType());
        }
    }

    /**
     * Gets whether a policy is used as a service policy on a tunnel interface.
     * @param model  the config model to search
     * @param policyName the name of the policy
     * @return true if the policy is attached to a tunnel interface, false otherwise
     */
    public static boolean isPolicyOnTunnelInterface(ConfigModel model, String policyName) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        // For each interface service policy of this policy, the interface is looked up by the
        // port's name. The first tunnel interface found returns true, and a policy attached
        // nowhere returns false.
        for (ServicePolicy<InterfaceServicePort> sp : model.getInterfaceServicePoliciesForPolicy(policyName)) {
            InterfaceServicePort port = sp.getServicePort();
            Interface interf = model.getInterface(port.getName());
            if (interf.isTunnel()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets whether a policy is found among the nested descendant policies of a service policy that is
     * attached to a subinterface and has no shaping itself.
     * @param model the config model to search
     * @param policyName the name of the policy
     * @return true if such a subinterface service policy is found, false otherwise.
     */
    public static boolean isPolicyBelowSubinterfaceWithoutShaping(ConfigModel model, String policyName) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        for (ServicePolicy<InterfaceServicePort> sp : model.getInterfaceServicePolicies()) {
            InterfaceServicePort port = sp.getServicePort();
            String interfaceName = port.getName();
            Interface interf = model.getInterface(interfaceName);
            // Only subinterface attachments are considered. A service policy with the searched
            // name is skipped, so a policy attached directly to a subinterface does not count; the
            // policy counts only when it is nested below another subinterface policy that has no
            // shaping.
            if (interf.isSubinterface()) {
                String servicePolicyName = sp.getPolicyName();
                if (!servicePolicyName.equals(policyName)) {
                    // Check to see if the service policy has shaping
                    boolean hasShaping = false;
                    // A service policy counts as shaped as soon as one of its mappings has a
                    // non-null shaping.
                    for (Mapping mapping : model.getMappingsForPolicy(servicePolicyName)) {
                        if (model.getShaping(mapping) != null) {
                            hasShaping = true;
                            break;
                        }
                    }
                    if (!hasShaping) {
                        // Search all nested descendant policies.
                        List<String> descendants = model.getNestedDescendantPoliciesForPolicy(servicePolicyName);
                        for (String descendant : descendants) {
                            if (descendant.equals(policyName)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Gets whether policing is enabled on any class in a policy.
     *
     * @param model the config model to search
     * @param policyName the name of the policy to search
     * @return true if policing is enabed on any class in the policy, false otherwise
     */
    public static boolean isPolicyPolicingEnabled(ConfigModel model, String policyName) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        // Returns true at the first mapping with non-null policing; a policy with no mappings
        // returns false.
        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
            if (model.getPolicing(mapping) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the IP SLA parts of two models. The counts of IDs and of schedule entries must
     * match. Every ID of the first model must be present in the second, with the same schedule
     * presence and an equal IpSla. When the ID collections hold no duplicates, equal sizes plus
     * containment mean both models hold the same IDs.
     */
    public static boolean ipIpslaEqual(ConfigModel configModel1, ConfigModel configModel2) {
   		ValidationUtils.checkNull(configModel1, "config model 1 is null");
   		ValidationUtils.checkNull(configModel2, "config model 2 is null");

   		// The size checks give a cheap early exit before the comparison of each ID.
   		if (configModel1.getIpSlaIds().size() != configModel2.getIpSlaIds().size()) {
   			return false;
   		}
   		if (configModel1.getIpSlaSchedule().size() != configModel2.getIpSlaSchedule().size()) {
   			return false;
   		}
   		for (String id: configModel1.getIpSlaIds()) {
   			if (configModel2.hasIpSla(id)) {
   				// Schedule presence is compared per ID, so an ID scheduled in one model and not in
   				// the other fails even when the schedule counts matched.
   				if (configModel1.hasIpSlaSchedule(id) != configModel2.hasIpSlaSchedule(id)) {
   					return false;
   				}
   				IpSla sla2 = configModel2.getIpSla(id);
   				IpSla sla1 = configModel1.getIpSla(id);
   				if (!sla2.equals(sla1)) {
   					return false;
   				}
   			} else {
   				return false;
   			}
   		}
   		// the contents of the IP SLA schedules are not compared
   		return true;
   	}

    /**
     * Produces a multi-line, human-readable string that represents a Set of ValidationError objects.
     *
     * @param configModel associated with the source entities
     * @param errors to produce the display string for
     * @return the errors display string
     */
    public static String getValidationErrorsDisplayString(ConfigModel configModel, Set<ValidationError> errors) {
        // An empty set gives "". Otherwise each error adds one line ending in a newline, with a
        // prefix chosen by its source entity type, in the set's iteration order.
        if (errors.isEmpty()) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (ValidationError error : errors) {
            EntityRef source = error.getSource();
            String message = error.getErrorMessage();

            // The mapping is read only when the source carries one. The mapping-based cases below
            // use it directly, so their sources need to carry a mapping.
            Mapping mapping = (source.isHasMapping()) ? source.getMapping() : null;

            switch (source.getType()) {
                case CONFIG_MODEL:
                    buf.append(message).append('\n');
                    break;

                case ACL:
                    // The ACL and ACL entry cases look up the ACL in configModel by the source
                    // name, so the ACL must exist in the model passed in.
                    Acl acl = configModel.getAcl(source.getName());
                    buf.append(acl.getType().getDisplayName())
                       .append(" ACL \"")
                       .append(acl.getId())
                       .append("\": ")
                       .append(message)
                       .append('\n');
                    break;

                case ACL_ENTRY:
                    acl = configModel.getAcl(source.getName());
                    // Indices are zero-based in EntityRef and shown one-based. Example: an error
                    // on entry 0 of ACL "101" reads ACL Entry #1 for <type display name> ACL
                    // "101": <message>.
                    buf.append("ACL Entry #")
                       .append(source.getIndex() + 1)
                       .append(" for ")
                       .append(acl.getType().getDisplayName())
                       .append(" ACL \"")
                       .append(acl.getId())
                       .append("\": ")
                       .append(message)
                       .append('\n');
                    break;

                case INTERFACE:
                    buf.append("Interface \"").append(source.getName())
                       .append("\": ")
                       .append(message)
                       .append('\n');
                    break;

                case POLICY:
                    buf.append("Policy \"").append(source.getName())
                       .append("\": ")
                       .append(message)
                       .append('\n');
                    break;

                case CLASS:
                    buf.append("Class \"").append(source.getName())
                       .append("\": ")
                       .append(message)
                       .append('\n');
                    break;

                case MAPPING:
                case MARKING:
                case SHAPING:
                case POLICING:
                case QUEUEING:
                case RANDOM_DETECT:
                case COMPRESSION_HEADER_IP:
                case DROP:
                case DBL:
                    // All mapping sub-element types share one prefix, which names the class and
                    // the policy of the mapping.
                    buf.append("Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ")
                       .append(message)
                       .append('\n');
                    break;

                case MATCH_STATEMENT:
                    buf.append("Match statement #").append(source.getIndex() + 1)
                       .append(" for Class \"").append(source.getName())
                       .append("\": ")
                       .append(message)
                       .append('\n');
                    break;

                case IPSLA:
                	// IP SLA and group schedule sources are looked up in configModel to show the
                	// entry's type display name or ID.
                	IpSla ipsla = configModel.getIpSla(source.getName());
                	buf.append(ipsla.getType().getDisplayName())
                		.append(" IP SLA entry # ")
                		.append(ipsla.getId())
                		.append(": ")
                		.append(message)
                		.append('\n');
               	break;

                case IPSLA_GROUP_SCHEDULE:
                	IpSlaGroupSchedule groupSchedule = configModel.getIpSlaGroupSchedule(source.getName());
                	buf.append("IP SLA Group Schedule # ")
                		.append(groupSchedule.getId())
                		.append(": ")
                		.append(message)
                		.append('\n');
               	break;

                // Unlisted types fall back to the bare message, as CONFIG_MODEL does.
                default:
                    buf.append(message).append('\n');
                    break;
            }
        }

        return buf.toString();
    }

    /**
     * Produces a multi-line, human-readable string that represents a list of {@link PolicyConflictResolution}s
     *
     * @param configModel associated with the source entities
     * @param resolutions to produce the display string for
     * @return the resolutions display string
     */
    public static String getPolicyConflictResolutionsDisplayString(ConfigModel configModel, List<PolicyConflictResolution> resolutions) {
        // Each resolution gives one line: a prefix chosen by the source type, then Overwritten or
        // Not applied, then the cause in parentheses. Example: an ACL overwrite from
        // addPolicyToConfigModel reads <type display name> ACL "101": Overwritten (An ACL with the
        // same ID exists).
        if (resolutions.isEmpty()) {
            return "";
        }
        StringBuilder buf = new StringBuilder();
        for (PolicyConflictResolution res : resolutions) {
            EntityRef source = res.getSourceEntity();

            Mapping mapping = (source.isHasMapping()) ? source.getMapping() : null;
            switch (source.getType()) {
                case CONFIG_MODEL:
                    buf.append("Configuration: ");
                    break;

                case ACL:
                    // The ACL is looked up in configModel, so a resolution about an ACL needs that
                    // ACL to exist in the model passed here.
                    Acl acl = configModel.getAcl(source.getName());
                    buf.append(acl.getType().getDisplayName())
                       .append(" ACL \"")
                       .append(acl.getId())
                       .append("\": ");
                    break;

                case ACL_ENTRY:
                    acl = configModel.getAcl(source.getName());
                    buf.append("ACL Entry #")
                       .append(source.getIndex() + 1)
                       .append(" for ")
                       .append(acl.getType().getDisplayName())
                       .append(" ACL \"")
                       .append(acl.getId())
                       .append("\": ");
                    break;

                case INTERFACE:
                    buf.append("Interface \"").append(source.getName())
                       .append("\": ");
                    break;

                case POLICY:
                    buf.append("Policy \"").append(source.getName())
                       .append("\": ");
                    break;

                case CLASS:
                    buf.append("Class \"").append(source.getName())
                       .append("\": ");
                    break;

                case MAPPING:
                    buf.append("Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                // Unlike the validation error text, each mapping sub-element type gets its own
                // leading word; for example, Shaping for Class "c" under Policy "p": .
                case MARKING:
                    buf.append("Marking for Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                case SHAPING:
                    buf.append("Shaping for Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                case POLICING:
                    buf.append("Policing for Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                case QUEUEING:
                    buf.append("Queueing for Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                case RANDOM_DETECT:
                    buf.append("Random Detect for Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                case COMPRESSION_HEADER_IP:
                    buf.append("Compression Header IP for Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                case DROP:
                    buf.append("Drop for Class \"").append(mapping.getClassName())
                       .append("\" under Policy \"")
                       .append(mapping.getPolicyName())
                       .append("\": ");
                    break;

                case MATCH_STATEMENT:
                // Route map matches use the same wording as match statements, with the index shown
                // one-based.
                case ROUTE_MAP_MATCH:
                    buf.append("Match statement #").append(source.getIndex() + 1)
                       .append(" for Class \"").append(source.getName())
                       .append("\": ");
                    break;

                case IPSLA:
                	buf
	        			.append("IP SLA \"")
	        			.append(source.getName())
	        			.append("\": ");
    			break;

                case NBAR_PROTOCOL:
	                buf
	        			.append("NBAR Protocol \"")
	        			.append(source.getName())
	        			.append("\": ");
    			break;

                case ROUTE_MAP_ENTRY:
	                buf
	        			.append("Route Map Entry \"")
	        			.append(source.getName())
	        			.append("\", ")
	        			.append(source.getIndex()+1)
	        			.append("\": ");
    			break;

                case ROUTE_MAP_SET:
	                // The entry index and sub-index are both shown one-based; for example, index 0
	                // and sub-index 2 print as 1/3.
	                buf
	        			.append("Route Map Set \"")
	        			.append(source.getName())
	        			.append("\", ")
	        			.append(source.getIndex()+1)
	        			.append("/")
	        			.append(source.getSubIndex()+1)
	        			.append(": ");
    			break;

                // A source of an unlisted type still produces a line, with a generic prefix,
                // instead of failing.
                default:
                	buf.append("Unknown element: ");
                	break;
            }

            // NAME_COLLISION_IGNORE and OTHER_DONT_COPY both mean the item was left out, so both
            // read as Not applied. Any other resolution type throws a RuntimeException.
            switch (res.getType()) {
            case NAME_COLLISION_OVERWRITE:
				buf.append("Overwritten (");
				break;

            case NAME_COLLISION_IGNORE:
            case OTHER_DONT_COPY:
				buf.append("Not applied (");
				break;

            default:
            	throw new RuntimeException("unhandled conflict resolution type: " + res.getType());
            }

            // The cause message closes the line, inside the parentheses opened above.
            buf.append(res.getCauseMessage());
            buf.append(")\n");
        }

        return buf.toString();
    }
}

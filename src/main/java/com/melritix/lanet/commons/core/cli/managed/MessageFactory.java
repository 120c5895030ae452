/*
 * Builds CLI messages that pair a command string with an ordered list of context modes, the nested
 * path of modes from outermost to innermost that the command runs in. Every path starts with
 * GlobalMode, and all builders except the three global-only ones then add ConfigurationMode,
 * followed by one entry per nesting level below it. Some builders return a ContextMessage or a
 * CommandHelpContextMessage, and the rest return a ContextNoResponseMessage. Every method is
 * static and allocates a fresh list on each call, so no state is shared between messages. The two
 * show shortcuts delegate to the global request builder.
 */
package com.melritix.lanet.commons.core.cli.managed;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.cli.managed.context.ClassMapMode;
import com.melritix.lanet.commons.core.cli.managed.context.ClassMode;
import com.melritix.lanet.commons.core.cli.managed.context.ConfigurationMode;
import com.melritix.lanet.commons.core.cli.managed.context.ContextMode;
import com.melritix.lanet.commons.core.cli.managed.context.ExtendedNamedAclMode;
import com.melritix.lanet.commons.core.cli.managed.context.FlowExporterMode;
import com.melritix.lanet.commons.core.cli.managed.context.FlowMonitorMode;
import com.melritix.lanet.commons.core.cli.managed.context.FlowRecordConfigMode;
import com.melritix.lanet.commons.core.cli.managed.context.FlowTopTalkersMode;
import com.melritix.lanet.commons.core.cli.managed.context.GlobalMode;
import com.melritix.lanet.commons.core.cli.managed.context.InterfaceMode;
import com.melritix.lanet.commons.core.cli.managed.context.InterfaceVlanRangeMode;
import com.melritix.lanet.commons.core.cli.managed.context.IpSlaMode;
import com.melritix.lanet.commons.core.cli.managed.context.IpSlaProtocolMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainBorderRouterMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainMasterControllerHubClassMatchesMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainMasterControllerHubClassMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainMasterControllerMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainMode;
import com.melritix.lanet.commons.core.cli.managed.context.IwanDomainVrfMode;
import com.melritix.lanet.commons.core.cli.managed.context.MapClassMapMode;
import com.melritix.lanet.commons.core.cli.managed.context.PoliceMode;
import com.melritix.lanet.commons.core.cli.managed.context.PolicyMapMode;
import com.melritix.lanet.commons.core.cli.managed.context.RouteMapMode;
import com.melritix.lanet.commons.core.cli.managed.context.StandardNamedAclMode;
import com.melritix.lanet.commons.core.cli.managed.context.TimeRangeDefMode;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowRecordConfig;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubMatchDscpStatements;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.qos.classmap.ClassMapType;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;

import java.util.ArrayList;
import java.util.List;

public class MessageFactory {

  /**
   * Wraps any command in a one-entry path holding only GlobalMode; makeShowRunningConfigMessage
   * and makeShowAclMessage reuse it with fixed commands. A null command is rejected before the
   * list is built.
   */
  public static ContextMessage makeGenericGlobalRequestMessage(String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());

    return new ContextMessage(context, command);
  }

  /**
   * Uses the same one-entry global path as the request builder but returns a
   * CommandHelpContextMessage, typed as its ContextMessage parent, so callers receive the help
   * variant through the same return type.
   */
  public static ContextMessage makeGenericGlobalCommandHelpContextMessage(String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());

    return new CommandHelpContextMessage(context, command);
  }

  /**
   * Uses the global-only path, but returns a ContextNoResponseMessage instead of a ContextMessage.
   */
  public static ContextNoResponseMessage makeGenericGlobalNoResponseMessage(String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Builds the two-level prefix of GlobalMode then ConfigurationMode. Order matters because the
   * list runs from the outermost mode inward, and every deeper builder below starts with this same
   * prefix.
   */
  public static ContextNoResponseMessage makeGenericConfigurationMessage(String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    return new ContextNoResponseMessage(context, command);
  }


  /**
   * Only interfaceName is checked; the command is passed through as given. Example: "Gi0/1" gives
   * the path Global, Configuration, Interface Gi0/1.
   */
  public static ContextNoResponseMessage makeGenericInterfaceModeMessage(String interfaceName, String command) {
    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new InterfaceMode(interfaceName));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * The class-map name and type are read from the Class entity. The entity is therefore passed to
   * ValidationUtils.checkNull before its getters run, while the operator goes into ClassMapMode
   * unchecked.
   */
  public static ContextNoResponseMessage makeGenericClassMapModeMessage(com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz, String operator, String command) {
    ValidationUtils.checkNull(clazz);

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new ClassMapMode(clazz.getName(), operator, clazz.getType()));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Builds the same path as makeGenericClassMapModeMessage, but takes the name, operator and type
   * as separate arguments and passes each to ValidationUtils.checkNull first.
   */
  public static ContextNoResponseMessage makeGenericClassMapModeMessageV2(String classMapName, String operator, ClassMapType type, String command) {
    ValidationUtils.checkNull(classMapName);
    ValidationUtils.checkNull(operator);
    ValidationUtils.checkNull(type);

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new ClassMapMode(classMapName, operator, type));
    return new ContextNoResponseMessage(context, command);
  }


  /**
   * Builds a four-level path into one class of a policy-map: Global, Configuration,
   * PolicyMap(policyName), Class(className). PolicyMapMode is built without a type here; the
   * overload below supplies one.
   */
  public static ContextNoResponseMessage makeGenericClassModeMessage(String policyName, String className, String command) {
    if (policyName == null) {
      throw new IllegalArgumentException("policyName is null");
    }
    if (className == null) {
      throw new IllegalArgumentException("className is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new PolicyMapMode(policyName));
    context.add(new ClassMode(className));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * This overload takes a PolicyMapType, which must be non-null and goes to the two-argument
   * PolicyMapMode constructor. Otherwise the path matches the three-argument version.
   */
  public static ContextNoResponseMessage makeGenericClassModeMessage(String policyName, String className, String command, PolicyMapType policyMapType) {
    if (policyName == null) {
      throw new IllegalArgumentException("policyName is null");
    }
    if (className == null) {
      throw new IllegalArgumentException("className is null");
    }
    if (policyMapType == null) {
      throw new IllegalArgumentException("policyMapType is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new PolicyMapMode(policyName, policyMapType));
    context.add(new ClassMode(className));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Enters class-map mode through the two-argument ClassMapMode constructor, with no class-map
   * type, and returns a ContextMessage. Unlike the other class-map builders, it also rejects a
   * null command.
   */
  public static ContextMessage makeClassMapModeContextMessage(String classMapName, String operator, String command) {
    if (classMapName == null) {
      throw new IllegalArgumentException("classMapName is null");
    }
    if (operator == null) {
      throw new IllegalArgumentException("operator is null");
    }
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new ClassMapMode(classMapName, operator));

    return new ContextMessage(context, command);
  }


  /**
   * The police command is stored in a PoliceMode entry as a fifth level below the class, and the
   * message itself carries a null command. PoliceMessage handles a police command differently: it
   * sends it as the command of a four-level class path.
   */
  public static ContextNoResponseMessage makeGenericPoliceModeMessage(String policyName, String className, String policeCommand) {
    if (policyName == null) {
      throw new IllegalArgumentException("policyName is null");
    }
    if (className == null) {
      throw new IllegalArgumentException("className is null");
    }
    if (policeCommand == null) {
      throw new IllegalArgumentException("policeCommand is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new PolicyMapMode(policyName));
    context.add(new ClassMode(className));
    context.add(new PoliceMode(policeCommand));

    return new ContextNoResponseMessage(context, null);
  }

  /**
   * Reads the name and type from the Policy entity after passing it to ValidationUtils.checkNull.
   * The type is used as the entity holds it, without a separate check.
   */
  public static ContextNoResponseMessage makeGenericPolicyMapModeMessageV2(Policy policy, String command) {
    ValidationUtils.checkNull(policy);

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new PolicyMapMode(policy.getName(), policy.getType()));


    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Only policyName goes to the check; type is forwarded into PolicyMapMode unchecked.
   */
  public static ContextNoResponseMessage makeGenericPolicyMapModeMessage(String policyName, PolicyMapType type, String command) {
    ValidationUtils.checkNull(policyName);

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new PolicyMapMode(policyName, type));

    return new ContextNoResponseMessage(context, command);
  }


  /**
   * Builds the path Global, Configuration, MapClassMapMode(mapClassName); only the name is
   * checked.
   */
  public static ContextNoResponseMessage makeGenericMapClassMessage(String mapClassName, String command) {
    if (mapClassName == null) {
      throw new IllegalArgumentException("mapClassName is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new MapClassMapMode(mapClassName));
    return new ContextNoResponseMessage(context, command);
  }

  /**
   * FlowTopTalkersMode takes no argument, so the path is fixed and only the command varies.
   */
  public static ContextNoResponseMessage makeGenericFlowTopTalkersMessage(String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new FlowTopTalkersMode());

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Builds a five-level path: the domain, then the VRF inside it, then the border-router sub-mode.
   * Only the command is null-checked; domainName and vrf go straight into their modes.
   */
  public static ContextNoResponseMessage makeGenericIwanDomainBorderRouterMessage(String domainName, String vrf, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new IwanDomainMode(domainName));
    context.add(new IwanDomainVrfMode(vrf));
    context.add(new IwanDomainBorderRouterMode());

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Uses the same domain and VRF prefix as the border-router builder and ends in
   * IwanDomainMasterControllerMode(false).
   */
  public static ContextNoResponseMessage makeGenericIwanDomainMasterControllerBranchMessage(String domainName, String vrf, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new IwanDomainMode(domainName));
    context.add(new IwanDomainVrfMode(vrf));
    context.add(new IwanDomainMasterControllerMode(false));
    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Differs from the branch builder only by passing true to IwanDomainMasterControllerMode; the
   * class builders below reuse this hub path.
   */
  public static ContextNoResponseMessage makeGenericIwanDomainMasterControllerHubMessage(String domainName, String vrf, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new IwanDomainMode(domainName));
    context.add(new IwanDomainVrfMode(vrf));
    context.add(new IwanDomainMasterControllerMode(true));
    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Extends the hub path with one class level keyed by className and sequenceNumber, both
   * forwarded unchecked.
   */
  public static ContextNoResponseMessage makeGenericIwanDomainMasterControllerHubClassMessage(String domainName, String vrf, String className, Integer sequenceNumber, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new IwanDomainMode(domainName));
    context.add(new IwanDomainVrfMode(vrf));
    context.add(new IwanDomainMasterControllerMode(true));
    context.add(new IwanDomainMasterControllerHubClassMode(className, sequenceNumber));
    return new ContextNoResponseMessage(context, command);
  }


  /**
   * Builds the deepest path in the factory, seven levels: the hub class path plus a matches level
   * built from the DSCP value and the statement type. Example: domain "d1", VRF "default", class
   * "VOICE" with sequence 10 gives Global, Configuration, Domain d1, Vrf default,
   * MasterController(true), HubClass VOICE/10, Matches(dscp, type).
   */
  public static ContextNoResponseMessage makeGenericIwanDomainMasterControllerHubClassesCustomThresholdMessage(String domainName, String vrf, String className, Integer sequenceNumber, DSCPType dscpType, IwanDomainMCHubMatchDscpStatements.Type policyType, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new IwanDomainMode(domainName));
    context.add(new IwanDomainVrfMode(vrf));
    context.add(new IwanDomainMasterControllerMode(true));
    context.add(new IwanDomainMasterControllerHubClassMode(className, sequenceNumber));
    context.add(new IwanDomainMasterControllerHubClassMatchesMode(dscpType, policyType));
    return new ContextNoResponseMessage(context, command);
  }


  /**
   * Only the command is checked; the exporter name is handed to FlowExporterMode as given.
   */
  public static ContextNoResponseMessage makeGenericFlowExporterMessage(String flowExporterName, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new FlowExporterMode(flowExporterName));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * FlowRecordConfigMode receives the whole entity rather than a name; only the command is
   * checked.
   */
  public static ContextNoResponseMessage makeGenericFlowRecordConfigMessage(FlowRecordConfig flowRecordConfig, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new FlowRecordConfigMode(flowRecordConfig));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Like the flow record builder, this passes the whole FlowMonitor entity to its mode.
   */
  public static ContextNoResponseMessage makeGenericFlowMonitorMessage(FlowMonitor flowMonitor, String command) {
    if (command == null) {
      throw new IllegalArgumentException("command is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new FlowMonitorMode(flowMonitor));

    return new ContextNoResponseMessage(context, command);
  }


  /**
   * The sequence must be zero or more, so 0 and 10 pass while -1 throws. The operator is forwarded
   * unchecked into RouteMapMode together with the name and sequence.
   */
  public static ContextNoResponseMessage makeGenericRouteMapEntryMessage(String routeMapName, String operator, int sequence, String command) {
    if (routeMapName == null) {
      throw new IllegalArgumentException("routeMapName is null");
    }
    if (sequence < 0) {
      throw new IllegalArgumentException("sequence is less than 0");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new RouteMapMode(routeMapName, operator, sequence));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Hands the name and command together to ValidationUtils.checkAllNull as one array before
   * building the time-range path.
   */
  public static ContextNoResponseMessage makeTimeRangeDefinitionModeMessage(String timerangeName, String command) {
    ValidationUtils.checkAllNull(new Object[]{timerangeName, command});

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new TimeRangeDefMode(timerangeName));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Builds the standard named ACL path; only id is checked, and the command is passed through.
   */
  public static ContextNoResponseMessage makeGenericStandardNamedAclModeMessage(String id, String command) {
    if (id == null) {
      throw new IllegalArgumentException("id is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new StandardNamedAclMode(id));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Matches the standard ACL builder except that ExtendedNamedAclMode is the last level.
   */
  public static ContextNoResponseMessage makeGenericExtendedNamedAclModeMessage(String id, String command) {
    if (id == null) {
      throw new IllegalArgumentException("id is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new ExtendedNamedAclMode(id));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Sends this fixed command with only GlobalMode as context.
   */
  public static ContextMessage makeShowRunningConfigMessage() {
    return makeGenericGlobalRequestMessage("show running-config");
  }

  public static ContextMessage makeShowAclMessage() {
    return makeGenericGlobalRequestMessage("show access-list");
  }

  /**
   * Builds a four-level path in which IpSlaMode and IpSlaProtocolMode both receive hasMonitor. The
   * protocol level also gets the SLA type and the protocol command. id and command must be
   * non-null; protocolCommand is not checked.
   */
  public static ContextNoResponseMessage makeGenericIpSlaModeMessage(boolean hasMonitor, String id, IpSla.Type type, String protocolCommand, String command) {
    if (id == null) {
      throw new IllegalArgumentException("id is null");
    }
    if (command == null) {
      throw new IllegalArgumentException("command is null.");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new IpSlaMode(hasMonitor, id));
    context.add(new IpSlaProtocolMode(hasMonitor, type, protocolCommand));

    return new ContextNoResponseMessage(context, command);
  }

  /**
   * Rejects a null id or command before building the two-level path.
   */
  public static ContextNoResponseMessage makeGenericIpSlaScheduleMessage(boolean hasMonitor, String id, String command) {
    if (id == null) {
      throw new IllegalArgumentException("id is null");
    }
    if (command == null) {
      throw new IllegalArgumentException("command is null.");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    // The schedule command is sent from configuration mode
    return new ContextNoResponseMessage(context, command);
  }

  /**
   * The interface name is used twice: in InterfaceMode and again in InterfaceVlanRangeMode below
   * it, together with the VLAN range. vlanRange and command are not checked.
   */
  public static ContextNoResponseMessage makeGenericInterfaceVlanRangeModeMessage(String interfaceName, String vlanRange, String command) {
    if (interfaceName == null) {
      throw new IllegalArgumentException("interfaceName is null");
    }

    List<ContextMode> context = new ArrayList<>();
    context.add(new GlobalMode());
    context.add(new ConfigurationMode());
    context.add(new InterfaceMode(interfaceName));
    context.add(new InterfaceVlanRangeMode(interfaceName, vlanRange));

    return new ContextNoResponseMessage(context, command);
  }
}

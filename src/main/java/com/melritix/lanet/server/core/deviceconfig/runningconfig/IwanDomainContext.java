/*
 * Collects the settings of one IWAN domain while running-config lines are read, then turns them
 * into a single IwanDomainEntity change. A role call (setHubMCType, setBranchMCType or setBRType)
 * creates that role's container and makes it the current target. Each later setter writes only
 * into the current container, and setters for fields of another role do nothing. Hub class data
 * nests: a match statement goes to the latest class, and a custom threshold goes to that class's
 * latest match statement, so the calls must come in that order. finishConfigState reads every
 * container that was created, resolves DSCP and policy names, and submits one
 * AddEditIwanDomainEntityOp.
 */
package com.melritix.lanet.server.core.deviceconfig.runningconfig;

import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cbqosviewer.routerimage.enumtypes.DSCPType;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddEditIwanDomainEntityOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainBREntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCBranchEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubClassSequence;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubCustomPolicyThresholds;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubMatchDscpStatements;
import com.melritix.lanet.commons.core.deviceconfig.runningconfig.IRunningConfigContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receive events to be able to create Iwan Master Hub/Controller, Branch/Controller or BR from running-config info
 *
 */
public class IwanDomainContext implements IRunningConfigContext {

	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Set once by the constructor and passed unchanged to the domain entity.
	 */
	private String domainName;
	/**
	 * Stays "default" unless setVrf is called.
	 */
	private String vrf = "default";
	/**
	 * Target of the shared setters; it is null until the first role call, so setters called before
	 * then are ignored.
	 */
	private DomainContainer currentDomainContainer;
	/**
	 * Each role container stays null unless its role call happened; a second call for the same
	 * role replaces it with an empty container and drops the earlier values.
	 */
	private HubMCDomainContainer hubMCContainer;
	private BranchMCDomainContainer branchMCContainer;
	private BorderRouterDomainContainer brContainer;
	
	/**
	 * A role that was never started is passed to IwanDomainEntity as null. A started role passes
	 * whatever its fields hold, which is null for unset values and false for unset load balance.
	 * Any InvalidChangeException from performChange propagates to the caller.
	 */
	public void finishConfigState(ConfigChanger configChanger) throws InvalidChangeException {
		IwanDomainMCHubEntity masterControllerHub = null;
		IwanDomainMCBranchEntity masterControllerBranch = null;
		IwanDomainBREntity borderRouter = null;
		if(hubMCContainer!=null) {
			masterControllerHub = new IwanDomainMCHubEntity(hubMCContainer.sourceInterface, hubMCContainer.collectorIp, hubMCContainer.collectorPort, hubMCContainer.password, hubMCContainer.isLoadBalance, transformToClassEntities(hubMCContainer.getClassesList()));
		}
		if(branchMCContainer != null) {
			masterControllerBranch = new IwanDomainMCBranchEntity(branchMCContainer.sourceInterface, branchMCContainer.collectorIp, branchMCContainer.collectorPort, branchMCContainer.password, branchMCContainer.hubLocation);
		}
		if(brContainer != null) {
			// The border router's last constructor argument is always null here.
			borderRouter = new IwanDomainBREntity(brContainer.sourceInterface, brContainer.collectorIp, brContainer.collectorPort, brContainer.password, brContainer.masterLocation, null);
		}
		IwanDomainEntity domainEntity = new IwanDomainEntity(domainName, vrf, masterControllerHub, masterControllerBranch, borderRouter);
		configChanger.performChange(new AddEditIwanDomainEntityOp(domainEntity));
	}
	
	/**
	 * Classes go into a HashSet, so their input order is not kept, while each class's match
	 * statements keep their order through a LinkedHashSet. A match whose DSCP or policy can't be
	 * resolved is logged and dropped, but its class is still kept even if every one of its matches
	 * is dropped.
	 */
	private static Set<IwanDomainMCHubClassSequence> transformToClassEntities(List<HubMCClassObject> classesList) {
		Set<IwanDomainMCHubClassSequence> classEntities = new HashSet<>();
		for(HubMCClassObject clazz : classesList) {
			List<HubMCClassMatchDscpStatements> matchez = clazz.getMatchStatements();
			
			Set<IwanDomainMCHubMatchDscpStatements> matchEntities = new LinkedHashSet<>();
			
			for(HubMCClassMatchDscpStatements aMatch : matchez) {
				String dscpValue = aMatch.dscpValue;
				String policyName = aMatch.policyName;
				//Custom
				Set<IwanDomainMCHubCustomPolicyThresholds> customThresholds = null;

				// DSCP resolution tries the name lookup, then the value lookup, and then treats
				// "be" in any case as DEFAULT. For example, "BE" becomes DEFAULT only when both
				// lookups return null or the value lookup throws.
				DSCPType dscp = DSCPType.getTypeByName(dscpValue);
				if(dscp == null) {
					try {
						dscp = DSCPType.getTypeByValue(dscpValue);
					}catch(NumberFormatException e) {}
					if(dscp == null && "be".equals(dscpValue.toLowerCase())) {
						dscp = DSCPType.DEFAULT;
					}
				}
				if(dscp == null) {
					LOGGER.error("could not find appropriate DSCPType for "+dscpValue+". Skipping iwan match statement.");
					continue;
				}
				
				IwanDomainMCHubMatchDscpStatements.Type policyType = IwanDomainMCHubMatchDscpStatements.Type.getFromCli(policyName);
				
				// An unrecognised CLI policy name drops only this match statement.
				if(policyType == null) {
					LOGGER.error("could not find appropriate Policy Type for "+policyName+". Skipping iwan match statement.");
					continue;
				}
				
				// Thresholds are read only for CUSTOM. For any other policy type, customThresholds
				// stays null and any thresholds recorded for that match are ignored.
				if(IwanDomainMCHubMatchDscpStatements.Type.CUSTOM.equals(policyType)) {
					customThresholds = new LinkedHashSet<>();
					List<HubMcClassMatchDscpCustomPolicyThresholds> customThresholdsList = aMatch.getCustomThresholdsList();
					for(HubMcClassMatchDscpCustomPolicyThresholds aThreshold : customThresholdsList) {
						Integer priority = aThreshold.priorityNumber;
						String type = aThreshold.thresholdType;
						Integer value = aThreshold.thresholdValue;
						
						IwanDomainMCHubCustomPolicyThresholds.Type thresholdType = IwanDomainMCHubCustomPolicyThresholds.Type.getFromCli(type);
						// A threshold whose type is not recognised is skipped without a log entry,
						// unlike an unresolved match statement.
						if(thresholdType != null) {
							IwanDomainMCHubCustomPolicyThresholds c = new IwanDomainMCHubCustomPolicyThresholds(priority, thresholdType, value);
							customThresholds.add(c);
						}
					}
				}

				IwanDomainMCHubMatchDscpStatements match = new IwanDomainMCHubMatchDscpStatements(dscp, policyType, customThresholds);
				matchEntities.add(match);
			}
			
			IwanDomainMCHubClassSequence classSequence = new IwanDomainMCHubClassSequence(clazz.name, clazz.sequence,
					clazz.pathPreference, new ArrayList<String>(clazz.pathPreferenceFallback), matchEntities);
			classEntities.add(classSequence);
		}
		return classEntities;
	}

	@Override
	public ConfigState getConfigState() {
		return ConfigState.IWAN_DOMAIN;
	}

	public IwanDomainContext(String domainName) {
		this.domainName = domainName;
	}

	public void setVrf(String vrf) {
		this.vrf = vrf;
	}
	
	public void setHubMCType() {
		hubMCContainer = new HubMCDomainContainer();
		setCurrentType(hubMCContainer);
	}
	
	public void setBranchMCType() {
		branchMCContainer = new BranchMCDomainContainer();
		setCurrentType(branchMCContainer);
	}
	
	public void setBRType() {
		brContainer = new BorderRouterDomainContainer();
		setCurrentType(brContainer);		
	}

	private void setCurrentType(DomainContainer container) {
		this.currentDomainContainer = container;
	}
	
	/**
	 * Applies to whichever role is current, so the same setter fills hub, branch or border router
	 * data depending on the last role call.
	 */
	public void setSourceInterface(String sourceInterface) {
		if(currentDomainContainer!=null) {
			currentDomainContainer.setSourceInterface(sourceInterface);
		}
	}
	
	public void setCollector(Ipv4Address ipv4Address, Integer port) {
		if(currentDomainContainer!=null) {
			currentDomainContainer.setCollector(ipv4Address, port);
		}
	}
	
	/**
	 * Role-specific setters check the current container's type. For example, setLoadBalance after
	 * setBRType is silently ignored.
	 */
	public void setLoadBalance(boolean isLoadBalance) {
		if(currentDomainContainer!=null && currentDomainContainer instanceof HubMCDomainContainer) {
			((HubMCDomainContainer)currentDomainContainer).setLoadBalance(isLoadBalance);
		}
	}
	
	public void setMasterLocation(String masterLocation) {
		if(currentDomainContainer!=null && currentDomainContainer instanceof BorderRouterDomainContainer) {
			((BorderRouterDomainContainer)currentDomainContainer).setMasterLocation(masterLocation);
		}
	}
	
	public void setHubLocation(Ipv4Address hubLocation) {
		if(currentDomainContainer!=null && currentDomainContainer instanceof BranchMCDomainContainer) {
			((BranchMCDomainContainer)currentDomainContainer).setHubLocation(hubLocation);
		}
	}
	
	/**
	 * The cast holds because all three container types extend BaseDomainContainer.
	 */
	public void setPassword(String password) {
		if(currentDomainContainer!=null) {
			((BaseDomainContainer)currentDomainContainer).setPassword(password);
		}
	}
	
	/**
	 * The new class becomes current, so later match statements and path preferences attach to it.
	 */
	public void addClassMap(String className, Integer sequence) {
		if(currentDomainContainer!=null && currentDomainContainer instanceof HubMCDomainContainer) {
			HubMCDomainContainer hubMC = ((HubMCDomainContainer)currentDomainContainer);
			hubMC.addClassMap(className, sequence);
		}
	}
	
	/**
	 * Ignored when no hub class has been added yet.
	 */
	public void addMatchStatement(String dscpValue, String policyName) {
		if(currentDomainContainer!=null && currentDomainContainer instanceof HubMCDomainContainer) {
			HubMCDomainContainer hubMC = ((HubMCDomainContainer)currentDomainContainer);
			HubMCClassObject currentClass = hubMC.getCurrentClass();
			if(currentClass != null) {
				currentClass.addMatchStatement(dscpValue, policyName);
			}
		}
	}
	
	/**
	 * The threshold attaches to the latest match statement of the latest class, and it is dropped
	 * if either one is missing.
	 */
	public void addCustomThreshold(Integer priorityNumber, String thresholdType, Integer thresholdValue) {
		if(currentDomainContainer!=null && currentDomainContainer instanceof HubMCDomainContainer) {
			HubMCDomainContainer hubMC = ((HubMCDomainContainer)currentDomainContainer);
			HubMCClassObject currentClass = hubMC.getCurrentClass();
			if(currentClass != null) {
				if(currentClass.getCurrentMatchStatement() != null) {
					currentClass.getCurrentMatchStatement().addCustomThreshold(priorityNumber, thresholdType, thresholdValue);
				}
			}
		}
	}
	
	
	public void setPathPreference(String pathPreference,
			List<String> pathPreferenceFallback) {
		if(currentDomainContainer!=null && currentDomainContainer instanceof HubMCDomainContainer) {
			HubMCDomainContainer hubMC = ((HubMCDomainContainer)currentDomainContainer);
			HubMCClassObject currentClass = hubMC.getCurrentClass();
			if(currentClass != null) {
				currentClass.setPathPreference(pathPreference, pathPreferenceFallback);
			}
		}
	}

	
	/**
	 * Holds the two setters shared by every role, so the outer class can forward to the current
	 * container without knowing its type.
	 */
	private interface DomainContainer {
		void setSourceInterface(String sourceInterface);
		void setCollector(Ipv4Address ipv4Address, Integer port);
	}

	private static class HubMCDomainContainer extends BaseDomainContainer {
		private boolean isLoadBalance;
		private HubMCClassObject currentClass;
		private List<HubMCClassObject> classesList=new ArrayList<>();
		
		/**
		 * Classes are kept in the order they were added; two classes with the same name are not
		 * merged.
		 */
		public void addClassMap(String className, Integer sequence) {
			HubMCClassObject aClass = new HubMCClassObject(className, sequence);
			classesList.add(aClass);
			currentClass = aClass;
		}

		public List<HubMCClassObject> getClassesList() {
			return classesList;
		}

		public HubMCClassObject getCurrentClass() {
			return currentClass;
		}

		public void setLoadBalance(boolean isLoadBalance) {
			this.isLoadBalance = isLoadBalance;
		}
	}
	
	/**
	 * Holds one hub class as parsed, with raw DSCP, policy and threshold strings that are resolved
	 * only in transformToClassEntities.
	 */
	private static class HubMCClassObject {
		private String name;
		private Integer sequence;
		private String pathPreference;
		private List<String> pathPreferenceFallback = new ArrayList<>();
		private HubMCClassMatchDscpStatements currentMatchStatement;
		private List<HubMCClassMatchDscpStatements> matchesList = new ArrayList<>();
		
		public HubMCClassObject(String name, Integer sequence) {
			this.name = name;
			this.sequence = sequence;
		}

		public void addMatchStatement(String dscpValue, String policyName) {
			HubMCClassMatchDscpStatements matchStatement = new HubMCClassMatchDscpStatements(dscpValue, policyName);
			this.matchesList.add(matchStatement);
			currentMatchStatement = matchStatement;
		}

		public void setPathPreference(String pathPreference,
				List<String> pathPreferenceFallback) {
			this.pathPreference = pathPreference;
			// The fallbacks are appended, so repeated calls collect entries from every call, while
			// pathPreference keeps only the last value.
			this.pathPreferenceFallback.addAll(pathPreferenceFallback);
		}

		public HubMCClassMatchDscpStatements getCurrentMatchStatement() {
			return currentMatchStatement;
		}

		public List<HubMCClassMatchDscpStatements> getMatchStatements() {
			return matchesList;
		}
	}

	/**
	 * Holds the raw DSCP and policy text of one match line plus its custom thresholds in input
	 * order.
	 */
	private static class HubMCClassMatchDscpStatements {
		private String dscpValue;
		private String policyName;
		private List<HubMcClassMatchDscpCustomPolicyThresholds> customThresholdsList = new ArrayList<>();
		
		public HubMCClassMatchDscpStatements(String dscpValue, String policyName) {
			this.dscpValue = dscpValue;
			this.policyName = policyName;
		}

		public void addCustomThreshold(Integer priorityNumber, String thresholdType, Integer thresholdValue) {
			HubMcClassMatchDscpCustomPolicyThresholds customThreshold = new HubMcClassMatchDscpCustomPolicyThresholds(priorityNumber, thresholdType, thresholdValue);
			customThresholdsList.add(customThreshold);
		}

		public List<HubMcClassMatchDscpCustomPolicyThresholds> getCustomThresholdsList() {
			return customThresholdsList;
		}
		
	}
	
	private static class HubMcClassMatchDscpCustomPolicyThresholds {
		private Integer priorityNumber;
		private String thresholdType;
		private Integer thresholdValue;
		
		private HubMcClassMatchDscpCustomPolicyThresholds(Integer priorityNumber,
				String thresholdType, Integer thresholdValue) {
			super();
			this.priorityNumber = priorityNumber;
			this.thresholdType = thresholdType;
			this.thresholdValue = thresholdValue;
		}
	}
	
	private static class BranchMCDomainContainer extends BaseDomainContainer {
		private Ipv4Address hubLocation;
		public void setHubLocation(Ipv4Address hubLocation) {
			this.hubLocation = hubLocation;
		}
	}

	private static class BorderRouterDomainContainer extends BaseDomainContainer {
		private String masterLocation;
		public void setMasterLocation(String masterLocation) {
			this.masterLocation = masterLocation;
		}
	}

	/**
	 * Holds the fields common to all three roles, read directly by finishConfigState.
	 */
	private static class BaseDomainContainer implements DomainContainer {
		protected String sourceInterface;
		protected Ipv4Address collectorIp;
		protected Integer collectorPort;
		protected String  password;

		@Override
		public void setSourceInterface(String sourceInterface) {
			this.sourceInterface = sourceInterface;
		}

		@Override
		public void setCollector(Ipv4Address ipv4Address, Integer port) {
			this.collectorIp = ipv4Address;
			this.collectorPort = port;
		}
		
		public void setPassword(String password) {
			this.password = password;
		}
	}
}

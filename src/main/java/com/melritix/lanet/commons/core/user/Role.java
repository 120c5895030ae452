/*
 * Defines the fixed user roles, each with a display label and an unmodifiable set of Capability
 * values. Instance methods test one or more capabilities against that set. The static helpers scan
 * every role to find those that hold a capability, or that hold all capabilities of a base role.
 */
package com.melritix.lanet.commons.core.user;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.Labeled;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static com.melritix.lanet.commons.core.user.Capability.*;

public enum Role implements Labeled {

    /**
     * allOf gives ADMIN every Capability constant, so ADMIN passes any capability check and
     * appears in every getRolesEqualToOrGreater result.
     */
    ADMIN("Admin", EnumSet.allOf(Capability.class)),

    CLERK("Clerk", EnumSet.of(MANAGE_OTHER_USER_ACCOUNTS, CONFIGURE_LOGIN_SETTINGS,
            TOPOLOGY_LAYOUT_MANAGEMENT, MANAGE_CURRENT_USER_ACCOUNT, MANAGE_LDAP_POLLER,
            MANAGE_WMIC_POLLER, MANAGE_AAA_AUTHENTICATION)),

    FULL_CONFIG("Full Config", EnumSet.of(CONFIGURE_REMOTE_DEVICE_BASIC, CONFIGURE_REMOTE_DEVICE_ADVANCED, MANAGE_REPORTS, MANAGE_IP_MAPPING,
            MANAGE_FLOW_FILTERS, PORT_ASSIGNMENTS, CUSTOM_APPLICATIONS, MANAGE_TAGGING,
            MANAGE_PREFERENCES, TOPOLOGY_LAYOUT_MANAGEMENT, MANAGE_CURRENT_USER_ACCOUNT,
            MANAGE_MSI_ENDPOINTS, MANAGE_VSOM_SERVERS, MANAGE_APPLICATION_GROUPS)),

    PARTIAL_CONFIG("Partial Config", EnumSet.of(MANAGE_PREFERENCES,
            CONFIGURE_REMOTE_DEVICE_BASIC, TOPOLOGY_LAYOUT_MANAGEMENT, MANAGE_CURRENT_USER_ACCOUNT)),

    MONITOR_ONLY("Monitor Only", EnumSet.of(MANAGE_PREFERENCES, TOPOLOGY_LAYOUT_MANAGEMENT,
                                            MANAGE_CURRENT_USER_ACCOUNT)),

    DEMO_USER("Demo User", EnumSet.of(ADD_EDIT_REMOVE_DEVICE, CONFIGURE_REMOTE_DEVICE_BASIC, CONFIGURE_REMOTE_DEVICE_ADVANCED,
                                    MANAGE_ALERTS, CONFIGURE_EMAIL, MANAGE_PREFERENCES, MANAGE_DATABASE,
                                    CONFIGURE_LOGIN_SETTINGS));

    /**
     * Immutable list of the roles in declaration order.
     */
    public static final List<Role> VALUES = CollectionUtils.toImmutableList(values());

    private final String displayName;

    private Set<Capability> capabilities;


    private Role(String displayName, Set<Capability> capabilities) {

        this.displayName = displayName;

        // The given set is copied into a HashSet and wrapped, so callers of getCapabilities cannot
        // alter a role's capabilities.
        this.capabilities = Collections.unmodifiableSet(new HashSet<>(capabilities));

    }

    public Set<Capability> getCapabilities() {

        return capabilities;

    }

    public boolean hasCapability(Capability capability) {

      if (capability == null) {

         throw new IllegalArgumentException("capability is null");

      }

      return capabilities.contains(capability);

   }

    /**
     * An empty argument list gives true, since containsAll of nothing holds.
     */
    public boolean hasCapabilities(Capability... capabilities) {

      return hasCapabilities(Arrays.asList(capabilities));

   }

    public boolean hasCapabilities(List<Capability> capabilities) {

      return this.capabilities.containsAll(capabilities);

   }

    public boolean hasAnyCapabilities(Capability... capabilities) {

      return hasAnyCapabilities(Arrays.asList(capabilities));

   }

    /**
     * An empty argument list gives false; the loop returns on the first capability found.
     */
    public boolean hasAnyCapabilities(List<Capability> capabilities) {

      for (Capability capability: capabilities) {

         if (this.capabilities.contains(capability)) {

            return true;

         }

      }

      return false;

   }


    @Override
    public String getDisplayName() {

        return displayName;

    }

    /**
     * Returns a new mutable EnumSet. A null capability throws IllegalArgumentException from
     * hasCapability.
     */
    public static Set<Role> getRolesForCapability(Capability capability) {

      Set<Role> roles = EnumSet.noneOf(Role.class);

      for (Role role : values()) {

         if (role.hasCapability(capability)) {

            roles.add(role);

         }

      }

      return roles;

   }

    /**
     * Keeps each role whose capabilities include all of baseRole's, so baseRole itself is always
     * kept. Example for MONITOR_ONLY: ADMIN, FULL_CONFIG and PARTIAL_CONFIG are kept. CLERK is
     * dropped because it lacks MANAGE_PREFERENCES, and DEMO_USER because it lacks
     * TOPOLOGY_LAYOUT_MANAGEMENT. The result reads Admin, Full Config, Monitor Only, Partial
     * Config.
     */
    public static TreeSet<Role> getRolesEqualToOrGreater(Role baseRole){
	   
	   // Sorts by display name, ignoring case. TreeSet treats a compare result of 0 as a
	   // duplicate, so roles whose names differed only in case would collapse into one.
	   TreeSet<Role> roles = new TreeSet<>(new Comparator<Role>() {
		   public int compare(Role o1, Role o2) {
			   return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
		   }
	   });

	   for (Role role : values()) {

		   boolean roleMatches = true;

		   for (Capability capability : baseRole.getCapabilities()) {

			   // Stops at the first capability the role lacks.
			   if (!role.hasCapability(capability)){

				   roleMatches = false;
				   break;

			   }
		   }

		   if (roleMatches){
			   roles.add(role);
		   }
	   }

	   return roles;

   }

}

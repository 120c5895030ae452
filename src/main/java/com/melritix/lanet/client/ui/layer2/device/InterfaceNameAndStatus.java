/*
 * Pairs an interface name with its QoS status and gives interfaces a natural order. The
 * constructor splits the name with a regular expression into a letter type and up to three numbers
 * (module, port, sub-port), storing -1 for any number that is absent. compareTo orders by these
 * parsed parts. equals and hashCode use the name ignoring case, together with the status.
 */
package com.melritix.lanet.client.ui.layer2.device;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.domain.QosNodeStatus;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jcip.annotations.Immutable;

@Immutable
public class InterfaceNameAndStatus implements Comparable<InterfaceNameAndStatus> {

    /**
     * Letters, then a required number, then up to two more numbers each after an optional slash.
     * "Gi1/0/2" gives type "Gi", module 1, port 0, sub-port 2, and "Vlan10" gives type "Vlan",
     * module 10 and no port or sub-port.
     */
    private static final String INTERFACE_REGEX = "([a-zA-Z]+)(\\d+)(?:/)?(\\d+)*(?:/)?(\\d+)*";
    private static final Pattern INTERFACE_PATTERN = Pattern.compile(INTERFACE_REGEX);

    /**
     * Real numbers are non-negative, so -1 makes a shorter name sort before a longer one that
     * shares its prefix, as "Gi1" (port -1) sorts before "Gi1/0" (port 0).
     */
    private static final int INTERFACE_INVALID_FIELD = -1;

    /**
     * Capture group indexes in INTERFACE_REGEX, one per parsed field.
     */
    private static final int INTERFACE_TYPE_POS = 1;
    private static final int INTERFACE_MODULE_POS = 2;
    private static final int INTERFACE_PORT_POS = 3;
    private static final int INTERFACE_SUB_PORT_POS = 4;

    private final String interfaceName;
    private final String interfaceType;
    private final int interfaceModule;
    private final int interfacePort;
    private final int interfaceSubPort;
    private final QosNodeStatus interfaceStatus;

    public InterfaceNameAndStatus(String interfaceName, QosNodeStatus interfaceStatus) {
        // The name must be non-empty and the status non-null, and both checks run before any
        // parsing.
        ValidationUtils.checkEmptyString(interfaceName);
        ValidationUtils.checkNull(interfaceStatus);

        Matcher interfaceMatcher = INTERFACE_PATTERN.matcher(interfaceName);

        // matches() requires the whole name to fit the pattern, so a name with trailing text such
        // as a dotted suffix falls to the unparsed branch.
        if (interfaceMatcher.matches()) {
            this.interfaceName = interfaceName;
            this.interfaceType = interfaceMatcher.group(INTERFACE_TYPE_POS);

            if (interfaceMatcher.group(INTERFACE_MODULE_POS) != null) {
                // A digit run beyond the int range makes Integer.parseInt throw
                // NumberFormatException out of the constructor.
                this.interfaceModule = Integer.parseInt(interfaceMatcher.group(INTERFACE_MODULE_POS));
            } else {
                this.interfaceModule = INTERFACE_INVALID_FIELD;
            }

            if (interfaceMatcher.group(INTERFACE_PORT_POS) != null) {
                this.interfacePort = Integer.parseInt(interfaceMatcher.group(INTERFACE_PORT_POS));
            } else {
                this.interfacePort = INTERFACE_INVALID_FIELD;
            }

            if (interfaceMatcher.group(INTERFACE_SUB_PORT_POS) != null) {
                this.interfaceSubPort = Integer.parseInt(interfaceMatcher.group(INTERFACE_SUB_PORT_POS));
            } else {
                this.interfaceSubPort = INTERFACE_INVALID_FIELD;
            }
        } else {
            // A non-matching name keeps a null type. That null makes compareTo sort it after parsed
            // names, using plain name ordering among non-matching names.
            this.interfaceName = interfaceName;
            this.interfaceType = null;
            this.interfaceModule = INTERFACE_INVALID_FIELD;
            this.interfacePort = INTERFACE_INVALID_FIELD;
            this.interfaceSubPort = INTERFACE_INVALID_FIELD;
        }
        this.interfaceStatus = interfaceStatus;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public QosNodeStatus getInterfaceStatus() {
        return interfaceStatus;
    }

    @Override
    public int compareTo(InterfaceNameAndStatus o) {
        // When both names parsed, they are ordered by type (case-sensitive), then numerically by
        // module, port and sub-port. So "Gi1/0/2" sorts before "Gi1/0/10". Parsed names sort before
        // unparsed ones, and unparsed names are compared ignoring case. Status never affects ordering.
        if (interfaceType != null && o.interfaceType != null) {
            final int BEFORE = -1;
            final int EQUAL = 0;
            final int AFTER = 1;

            // this optimization will always return 0 if referring to the same object.
            if (this == o) {
                return EQUAL;
            }

            // Type is compared before any number, so every "Fa" interface precedes every "Gi"
            // interface whatever their module and port numbers.
            int comparison = interfaceType.compareTo(o.interfaceType);
            if (comparison != EQUAL) {
                return comparison;
            }

            if (this.interfaceModule < o.interfaceModule) {
                return BEFORE;
            } else if (this.interfaceModule > o.interfaceModule) {
                return AFTER;
            }

            if (this.interfacePort < o.interfacePort) {
                return BEFORE;
            } else if (this.interfacePort > o.interfacePort) {
                return AFTER;
            }

            if (this.interfaceSubPort < o.interfaceSubPort) {
                return BEFORE;
            } else if (this.interfaceSubPort > o.interfaceSubPort) {
                return AFTER;
            }
            return EQUAL;
        } else if (interfaceType != null || o.interfaceType != null) {
            return interfaceType != null ? -1 : 1;
        } else {
            return getInterfaceName().compareToIgnoreCase(o.getInterfaceName());
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final InterfaceNameAndStatus other = (InterfaceNameAndStatus) obj;
        // Status takes part in equality, so the same interface name with two different statuses
        // gives two unequal objects.
        return getInterfaceName().equalsIgnoreCase(other.getInterfaceName())
                && getInterfaceStatus() == other.getInterfaceStatus();
    }

    @Override
    public int hashCode() {
        int hash = 3;
        // names are compared ignoring case in equals, so hash them the same way
        hash = 53 * hash + Objects.hashCode(this.interfaceName != null ? this.interfaceName.toLowerCase(Locale.ROOT) : null);
        hash = 53 * hash + (this.interfaceStatus != null ? this.interfaceStatus.hashCode() : 0);
        return hash;
    }
}

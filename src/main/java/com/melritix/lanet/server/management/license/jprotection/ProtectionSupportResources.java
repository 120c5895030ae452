/*
 * Holds the fixed values the license protection code shares: a test-activation switch, a
 * maintenance warning period, file-watch delays in milliseconds, a registry node path, license
 * file names, license property names, activation prefixes, a temporary-file prefix and notice IDs.
 * Every member is a public static final constant, so the class keeps no state and needs no call
 * order.
 */
package com.melritix.lanet.server.management.license.jprotection;

public class ProtectionSupportResources
{
    /**
     * Private and empty so that this holder of constants is never instantiated.
     */
    private ProtectionSupportResources()
    {
    }

    /**
     * A constant boolean, so code that tests it sees false until this line changes and the classes
     * that read it are rebuilt.
     */
    public static final boolean TEST_ACTIVATION = false;

    public static final int MAINTENANCE_WARNING_PERIOD = 60;

	/* IO-related */

    public static final long SERVER_FILE_WATCH_DELAY_MILLIS = 3000;

    /**
     * Shorter than the server delay: 2000 ms against 3000 ms.
     */
    public static final long MC_FILE_WATCH_DELAY_MILLIS = 2000;

	/* Locations and Extensions */

    public static final String LICENSE_REGISTRY_NODE = "com/actionpacked/liveaction";

    public static final String LICENSE_FILE_SUFFIX = ".key";

    public static final String BUNDLED_LICENSE_DIR = "license";

    /**
     * Built from the suffix, so it reads license.key. Changing LICENSE_FILE_SUFFIX renames this
     * file and the cloud license file together.
     */
    public static final String INSTALLED_LEGACY_LICENSE_FILENAME = "license" + LICENSE_FILE_SUFFIX;

    public static final String INSTALLED_CLOUD_LICENSE_FILENAME = "cloud-license" + LICENSE_FILE_SUFFIX;

    /**
     * Unlike the two installed names, this one is not built with LICENSE_FILE_SUFFIX and so has no
     * extension.
     */
    public static final String DELETE_LICENSE_FILENAME = "delete";

	/* Device Support */

    public static final String DEVICE_SUPPORT_UNLIMITED_DESCRIPTION = "No restrictions on supported devices";

	/* Product License Properties */

    public static final String LICENSE_PROPERTY_LICENSE_VERSION = "License Version";

    public static final String LICENSE_PROPERTY_PRODUCT_NAME = "Product Name";

    public static final String LICENSE_PROPERTY_MAJOR_VERSION = "Major Version";

    public static final String LICENSE_PROPERTY_MINOR_VERSION = "Minor Version";

    public static final String LICENSE_PROPERTY_LICENSE_NUMBER = "License Number";

    public static final String LICENSE_PROPERTY_LICENSE_TYPE = "License Type";

    public static final String LICENSE_PROPERTY_MAX_DEVICES = "Number of Devices";

    public static final String LICENSE_PROPERTY_MULTIUSER = "Multiuser";

    public static final String LICENSE_PROPERTY_MAINTENANCE_DURATION = "Maintenance Duration";

    public static final String LICENSE_PROPERTY_ORIGINAL_ISSUE_DATE = "Original License Issue Date";

    public static final String LICENSE_PROPERTY_EDITION = "Edition";

    public static final String LICENSE_PROPERTY_USE_DEFAULTS = "Use Defaults";

    public static final String LICENSE_PROPERTY_QOS_MONITOR = "QoS Monitor";

    public static final String LICENSE_PROPERTY_QOS_CONFIGURE = "QoS Configure";

    /**
     * Marked deprecated. LICENSE_PROPERTY_FLOW, declared next, holds a separate name, Flow, not
     * NetFlow.
     */
    @Deprecated
    public static final String LICENSE_PROPERTY_NETFLOW = "NetFlow";

    public static final String LICENSE_PROPERTY_FLOW = "Flow";

    public static final String LICENSE_PROPERTY_REALTIME_FLOW = "Realtime Flow Only";

    public static final String LICENSE_PROPERTY_ROUTING = "Routing";

    public static final String LICENSE_PROPERTY_IPSLA = "IP SLA";

    public static final String LICENSE_PROPERTY_LAN = "LAN";

    public static final String LICENSE_PROPERTY_PORTAL = "Portal";

    public static final String LICENSE_PROPERTY_MAX_HISTORICAL_DAYS = "Maximum Historical Days";

    public static final String LICENSE_PROPERTY_CUSTOM_EULA = "Custom EULA";

    public static final String LICENSE_PROPERTY_HARD_EXPIRATION = "Hard Expiration";

    public static final String LICENSE_PROPERTY_INCLUDE_LIVEUX = "Include LiveUX";

    public static final String LICENSE_PROPERTY_IS_LIVEUX_TRIAL = "Is LiveUX Trial";

    public static final String LICENSE_PROPERTY_LIVEUX_START_DATE = "LiveUX Start Date";

    public static final String LICENSE_PROPERTY_LIVEUX_END_DATE = "LiveUX Expiration Date";

    public static final String LICENSE_PROPERTY_LIVEUX_EXPIRATION_WARNING_DAYS = "LiveUX Expiration Warning Days";

    public static final String LICENSE_PROPERTY_MAX_GLOBAL_AGENTS = "Max Global Agents";

    public static final String LICENSE_PROPERTY_MAX_PRIVATE_AGENTS = "Max Private Agents";

    public static final String LICENSE_PROPERTY_MAX_GLOBAL_AGENT_TESTS = "Max Tests Per Global Agent";

    public static final String LICENSE_PROPERTY_MAX_PRIVATE_AGENT_TESTS = "Max Tests Per Private Agent";

    public static final String LICENSE_PROPERTY_COPYRIGHT = "Copyright";

    /**
     * Ends in a space so that appended text stays separated: with 1234 appended it reads
     * "Activated License 1234". DEACTIVATE_PREFIX follows the same pattern.
     */
    public static final String ACTIVATE_PREFIX = "Activated License ";

    public static final String DEACTIVATE_PREFIX = "Deactivated License ";

    public static final String TMP_FILE_PREFIX = "LA_";

    /* Notice IDs */

    public static final String SLM_TRIAL_LICENSE_NOTICE_ID = "SLM Trial License Notification";

    public static final String USER_MAINTENANCE_EXPIRATION_NOTICE_ID = "Maintenance Expiration";

    public static final String SLM_LICENSE_EXPIRATION_NOTICE_ID = "SLM License Expiration";

    public static final String SLM_MAINTENANCE_EXPIRATION_NOTICE_ID = "SLM Maintenance Expiration";
}

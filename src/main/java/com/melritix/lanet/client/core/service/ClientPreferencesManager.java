/*
 * Reads and writes the client's user settings in the Java Preferences user tree, under a root
 * built from CLIENT_PACKAGE and a data directory name. Separate subtrees hold general, window,
 * confirm-dialog, directory, custom, per-device and per-interface values. Each setting lives in
 * its own child node named after its key, holding one entry stored under that same key. The
 * constructor first builds typed default tables from the default fields, then opens the general
 * node and loads every boolean default key into an in-memory cache. General boolean reads come
 * from that cache, while other getters read the store and fall back to the matching table; the
 * clear methods wipe entries at scopes from one key up to the whole client root.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.concurrent.SerialExecutorService;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.ui.ipsla.teststatus.IpslaStatType;
import com.melritix.lanet.client.ui.preferences.ClientPreferencesUtils;
import com.melritix.lanet.client.ui.preferences.NetFlowChartType;
import com.melritix.lanet.client.ui.preferences.SecurityLevel;
import com.melritix.lanet.client.ui.qos.interfce.QosChartGroup;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.preferences.DefaultDirectory;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.ui.preferences.UnitType;
import com.melritix.lanet.commons.ui.technology.TechnologyType;

import java.awt.Color;
import java.awt.Font;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.prefs.BackingStoreException;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Callers reach every setting through plain key strings, mostly those in the nested key classes,
 * and the storage node for each call is derived from that key.
 */
public class ClientPreferencesManager implements ClientPreferences {
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Per-user root of the Preferences tree; every node this class reads, writes, clears or
	 * listens to is a descendant of it.
	 */
	private static final Preferences USER_PREFERENCES = Preferences.userRoot();
	/**
	 * Fixed absolute root for the client; the constructor appends the data directory name to it so
	 * separate data directories keep separate stores.
	 */
	private static final String CLIENT_PACKAGE = "/com/lanvoto/liveaction/client";
	/**
	 * Static, yet assigned by each constructor call, for example CLIENT_PACKAGE + "/localhostTest"
	 * in main. The path methods read it at call time, so all instances resolve paths with
	 * whichever value was assigned last.
	 */
	private static String CLIENT_INSTANCE;
	/**
	 * Child node names below the client node. Changing any of them points reads at a different
	 * subtree, and values stored under the old name are no longer found.
	 */
	private static final String GENERAL = "general";
	private static final String DEVICE = "device";
	private static final String INTER = "inter";
	private static final String WINDOW = "window";
	private static final String CONFIRM_DIALOG = "confirmDialog";
	private static final String DIRECTORY = "directory";
	private static final String CUSTOM = "custom";

	/**
	 * Typed default tables, filled once by initializeDefaultPrefs. The default-backed getters
	 * unbox from them, so a key read through such a getter must appear in the table of the
	 * matching type.
	 */
	private ImmutableMap<String, String> defaultStringPrefs;
	private ImmutableMap<String, Integer> defaultIntPrefs;
	private ImmutableMap<String, Double> defaultDoublePrefs;
	private ImmutableMap<String, Long> defaultLongPrefs;
	private ImmutableMap<String, Float> defaultFloatPrefs;
	private ImmutableMap<String, Boolean> defaultBooleanPrefs;
	private ImmutableMap<String, Object> defaultObjectPrefs;
	private ImmutableMap<String, String> defaultDirectoryPrefs;

	// default prefs
	private int windowExtendedState = 0/* JFrame.NORMAL */;
	/**
	 * These run as field initializers before the constructor body, which is why
	 * initializeDefaultPrefs can copy them. They are read only while the default maps are built,
	 * so changing one after construction has no effect on lookups.
	 */
	private int appWidth = 1024;
	private int appHeight = 768;
	private int windowWidth = 800;
	private int windowHeight = 640;
	private int windowX = -1;
	private int windowY = -1;
	private String technologyTab = TechnologyType.QOS.getDisplayName();
	private boolean openDashboardAtStartup = false;
	private boolean dashboardExpanded = false;
	private boolean useDeviceName = false;
	private boolean showConfirmDialog = true;
	private boolean showAclBadge = true;
	private boolean showVlanAssociations = true;
	private boolean showTopLegend = true;
	private boolean showBw = true;
	private boolean qosShowBw = true;
	private boolean scaleNameSize = true;
	private boolean qosLegendExpanded = false;
	private boolean nfTableExpanded = true;
	private boolean nfLegendExpanded = false;
	private boolean routingTopExpanded = false;
	private boolean useDnsLookup = false;
	private boolean useIpMapping = true;
	private boolean useIpBlackList = true;
	private boolean useVsomMapping = false;
	private boolean useNameResolution = true;
	private boolean openDeviceManager = true;
	private boolean useFixedSizeCollapsedGroups = false;
	private boolean defaultCliConfigurationUseDefault = true;
	private String qosChartGroup = QosChartGroup.NBAR_CLASS.getDisplayName();
	private int qosChartDirection = 2;
	private String nfChartType = NetFlowChartType.Port.name();
	/**
	 * One value feeds three keys: the QoS, NetFlow and IP SLA legend proportions all default to
	 * 0.65.
	 */
	private double chartLegendProportion = 0.65d;
	private double nfTableProportion = 0.2d;
	private double deviceTopologyScale = 0.5d;
	private double routingTableProportion = 0.55d;
	private String ipslaStatType = IpslaStatType.Current.name();
	private String ipslaChartType = IpSla.Type.JITTER.name();
	private String securityLevel = SecurityLevel.None.name();
	private String routingTab = TechnologyType.NEXT_HOP_ROUTING.getDisplayName();
	private int routingTableSortColumn = 2;
	private boolean routingTableSortDirection = true;
	private String routingTableColumnWidths = "";
	private int routingMaxForwardingTableTabs = 10;
	private int routingMaxForwardingTableEntries = 200;
	private int routingMaxForwardingTopologyEntries = 200;
	private String refreshRoutePrefixAddress = "";
	private String refreshRoutePrefixMask = "";
	private boolean alertIsBringToFront = true;
	private boolean alertIsBeep = false;
	private boolean speedAsCapacity = false;
	private int qosTopN = 40;
	private int historicalSampleCount = 12 * 24; /* 1 day @ 5min poll time */
	private long pollingInterval = 30000;
	private long historicalPollingInterval = 300000;
	private String unit = UnitType.Rate.name();
	/**
	 * The object defaults below are single instances placed in defaultObjectPrefs. While nothing
	 * is stored for their key, getGeneralPreference hands the same instance to every caller.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");
	private Font fontSm = new Font("Dialog", Font.PLAIN, 9);
	private Font fontLg = new Font("Dialog", Font.PLAIN, 11);
	private Color gridColor = new Color(220, 220, 220);
	private Color restAreaColor = new Color(220, 220, 220, 120);

	/**
	 * Resolved once in the constructor, after CLIENT_INSTANCE is set. The general getters, putters
	 * and listener methods use it instead of rebuilding the path.
	 */
	private final Preferences GENERAL_NODE;
	/**
	 * Receives the backing-store writes queued by putGeneralBooleanPreference, so the calling
	 * thread only updates the cache.
	 */
	private final ExecutorService SET_PREFERENCES_EXECUTOR = new SerialExecutorService("Set Preferences Executor");

	/**
	 * Cache of general boolean values, used without any external lock. It starts with one entry
	 * per key in defaultBooleanPrefs and gains any other key passed to
	 * putGeneralBooleanPreference.
	 */
	private final Map<String, Boolean> generalBooleanPrefsMap = new ConcurrentHashMap<String, Boolean>();

	public ClientPreferencesManager(String dataDirName) {
		// This must come first, because GENERAL_NODE and every path method depend on
		// CLIENT_INSTANCE.
		CLIENT_INSTANCE = CLIENT_PACKAGE.concat("/" + dataDirName);

		// The default tables must exist before the loop below, which walks defaultBooleanPrefs.
		initializeDefaultPrefs();
		// node() creates missing nodes, so on a first run this builds the client and general
		// nodes.
		GENERAL_NODE = USER_PREFERENCES.node(CLIENT_INSTANCE).node(GENERAL);

		// Each boolean key is read from its own node, with the table default as fallback. On an
		// empty store this caches, for example, showConfirmDialog=true and useDeviceName=false.
		try {
			for (Map.Entry<String, Boolean> entry : defaultBooleanPrefs.entrySet()) {
				String key = entry.getKey();
				Preferences keyNode = GENERAL_NODE.node(key);
				Boolean def = entry.getValue();
				Boolean value = keyNode.getBoolean(key, def);
				generalBooleanPrefsMap.put(key, value);
			}
		} catch (Exception e) {
			LOGGER.warn("An exception occurred while accessing the general boolean preferences", e);
		}
	}

	/**
	 * Each call fills its own table from the fields, so their order among themselves does not
	 * matter. All of them must finish before the constructor walks defaultBooleanPrefs.
	 */
	private void initializeDefaultPrefs() {
		initializeDefaultStringPrefs();
		initializeDefaultIntPrefs();
		initializeDefaultLongPrefs();
		initializeDefaultDoublePrefs();
		initializeDefaultFloatPrefs();
		initializeDefaultBooleanPrefs();
		initializeDefaultObjectPrefs();
		initializeDefaultDirectories();
	}

	/**
	 * The string defaults are shared by the general, device and interface string getters. A key
	 * listed here therefore gets the same fallback at every scope.
	 */
	private void initializeDefaultStringPrefs() {
		Map<String, String> defaults = new HashMap<String, String>();
		defaults.put(GeneralPreferenceKeys.TECHNOLOGY_TAB, technologyTab);
		defaults.put(GeneralPreferenceKeys.QOS_CHART_TYPE, qosChartGroup);
		defaults.put(GeneralPreferenceKeys.LEGEND_UNIT_TYPE, unit);
		defaults.put(GeneralPreferenceKeys.NF_CHART_TYPE, nfChartType);
		defaults.put(GeneralPreferenceKeys.ROUTING_TAB, routingTab);
		defaults.put(GeneralPreferenceKeys.IPSLA_CHART_TYPE, ipslaChartType);
		defaults.put(GeneralPreferenceKeys.IPSLA_STAT_TYPE, ipslaStatType);
		defaults.put(GeneralPreferenceKeys.SECURITY_LEVEL, securityLevel);

		// These three defaults are fixed labels with no backing field; this map is the only place
		// they are set.
		defaults.put(GeneralPreferenceKeys.DEFAULT_DESCRIPTION_HOST_FILE, "Host File (.txt)");
		defaults.put(GeneralPreferenceKeys.DEFAULT_DESCRIPTION_BLACKLIST_FILE, "Blacklist File (.txt)");
		defaults.put(GeneralPreferenceKeys.DEFAULT_DESCRIPTION_APPLICATION_GROUP_FILE, "Application Group File (.txt)");

		defaults.put(GeneralPreferenceKeys.ROUTING_TABLE_COLUMN_WIDTHS, routingTableColumnWidths);
		defaults.put(GeneralPreferenceKeys.REFRESH_ROUTE_PREFIX_ADDRESS, refreshRoutePrefixAddress);
		defaults.put(GeneralPreferenceKeys.REFRESH_ROUTE_PREFIX_MASK, refreshRoutePrefixMask);

		// Enum-based defaults are stored as constant names, so until a user value replaces it this
		// key reads back the same text as CliConnectionType.TELNET.name().
		defaults.put(GeneralPreferenceKeys.DEFAULT_CLI_PROMPT_CONNECTION_TYPE, CliConnectionType.TELNET.name());
		defaultStringPrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * Holds both window keys and general keys. getWindowPreference(name, key) depends on the
	 * window keys being present here.
	 */
	private void initializeDefaultIntPrefs() {
		Map<String, Integer> defaults = new HashMap<String, Integer>();
		defaults.put(WindowPreferenceKeys.WINDOW_EXTENDED_STATE, windowExtendedState);
		defaults.put(WindowPreferenceKeys.APP_WIDTH, appWidth);
		defaults.put(WindowPreferenceKeys.APP_HEIGHT, appHeight);
		defaults.put(WindowPreferenceKeys.WINDOW_WIDTH, windowWidth);
		defaults.put(WindowPreferenceKeys.WINDOW_HEIGHT, windowHeight);
		defaults.put(WindowPreferenceKeys.WINDOW_X, windowX);
		defaults.put(WindowPreferenceKeys.WINDOW_Y, windowY);
		defaults.put(GeneralPreferenceKeys.HISTORICAL_SAMPLE_COUNT, historicalSampleCount);
		defaults.put(GeneralPreferenceKeys.QOS_TOPN, qosTopN);
		defaults.put(GeneralPreferenceKeys.QOS_CHART_DIRECTION, qosChartDirection);
		// IPSLA_TAB_INDEX, the CLI port and the concurrent copy limit are literals with no backing
		// field; this map is their only default.
		defaults.put(GeneralPreferenceKeys.IPSLA_TAB_INDEX, 0);

		defaults.put(GeneralPreferenceKeys.ROUTING_TABLE_SORT_COLUMN, routingTableSortColumn);
		defaults.put(GeneralPreferenceKeys.ROUTING_MAX_FORWARDING_TABLE_TABS, routingMaxForwardingTableTabs);
		defaults.put(GeneralPreferenceKeys.ROUTING_MAX_FORWARDING_TABLE_ENTRIES, routingMaxForwardingTableEntries);
		defaults.put(GeneralPreferenceKeys.ROUTING_MAX_FORWARDING_TOP_ENTRIES, routingMaxForwardingTopologyEntries);

		// 23 is the standard telnet port, which matches the TELNET default connection type in the
		// string table.
		defaults.put(GeneralPreferenceKeys.DEFAULT_CLI_PROMPT_PORT, 23);

		defaults.put(GeneralPreferenceKeys.MAX_CONCURRENT_COPY_QOS_POLICY_TO_DEVICES, 30);

		defaultIntPrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * Only these two keys work with the long getters. Each of those getters unboxes the default
	 * before it reads the store, so even a stored value cannot be read for a key missing here.
	 */
	private void initializeDefaultLongPrefs() {
		Map<String, Long> defaults = new HashMap<String, Long>();
		defaults.put(GeneralPreferenceKeys.POLLING_INTERVAL, pollingInterval);
		defaults.put(GeneralPreferenceKeys.HISTORICAL_POLLING_INTERVAL, historicalPollingInterval);
		defaultLongPrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * Besides the three legend proportions at 0.65, this table holds the NetFlow table split at
	 * 0.2, the routing table split at 0.55 and the device topology scale at 0.5.
	 */
	private void initializeDefaultDoublePrefs() {
		Map<String, Double> defaults = new HashMap<String, Double>();
		defaults.put(GeneralPreferenceKeys.QOS_LEGEND_PROPORTION, chartLegendProportion);
		defaults.put(GeneralPreferenceKeys.NF_LEGEND_PROPORTION, chartLegendProportion);
		defaults.put(GeneralPreferenceKeys.NF_TABLE_PROPORTION, nfTableProportion);
		defaults.put(GeneralPreferenceKeys.IPSLA_LEGEND_PROPORTION, chartLegendProportion);
		defaults.put(GeneralPreferenceKeys.ROUTING_TABLE_PROPORTION, routingTableProportion);
		defaults.put(GeneralPreferenceKeys.DEVICE_TOPOLOGY_SCALE, deviceTopologyScale);
		defaultDoublePrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * Built from an empty map, so no float key gets a default here. hasDefaultFloatPreference has
	 * nothing to find, and a key must be added here before the default-backed float getters can
	 * serve it. The custom float methods take an explicit default instead.
	 */
	private void initializeDefaultFloatPrefs() {
		Map<String, Float> defaults = new HashMap<String, Float>();
		defaultFloatPrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * Besides giving fallbacks, this table decides which keys the constructor preloads into
	 * generalBooleanPrefsMap. Its SHOW_CONFIRM_DIALOG entry is also the default for every
	 * confirm-dialog key.
	 */
	private void initializeDefaultBooleanPrefs() {
		Map<String, Boolean> defaults = new HashMap<String, Boolean>();
		defaults.put(GeneralPreferenceKeys.OPEN_DASHBOARD_AT_STARTUP, openDashboardAtStartup);
		defaults.put(GeneralPreferenceKeys.DASHBOARD_EXPANDED, dashboardExpanded);
		defaults.put(GeneralPreferenceKeys.USE_DEVICE_NAME, useDeviceName);
		defaults.put(GeneralPreferenceKeys.USE_SPEED_AS_CAPACITY, speedAsCapacity);
		defaults.put(GeneralPreferenceKeys.SHOW_CONFIRM_DIALOG, showConfirmDialog);
		defaults.put(GeneralPreferenceKeys.SHOW_TOP_LEGEND, showTopLegend);
		defaults.put(GeneralPreferenceKeys.SHOW_ACL_BADGE, showAclBadge);
		defaults.put(GeneralPreferenceKeys.SHOW_VLAN_ASSOCIATIONS, showVlanAssociations);
		defaults.put(GeneralPreferenceKeys.SHOW_BW, showBw);
		defaults.put(GeneralPreferenceKeys.SCALE_NAME_SIZE, scaleNameSize);
		defaults.put(GeneralPreferenceKeys.OPEN_DEVICE_MANAGER, openDeviceManager);

		defaults.put(GeneralPreferenceKeys.QOS_CHART_SHOW_BW, qosShowBw);
		defaults.put(GeneralPreferenceKeys.QOS_LEGEND_EXPANDED, qosLegendExpanded);
		defaults.put(GeneralPreferenceKeys.NF_TABLE_EXPANDED, nfTableExpanded);
		defaults.put(GeneralPreferenceKeys.NF_LEGEND_EXPANDED, nfLegendExpanded);
		defaults.put(GeneralPreferenceKeys.ROUTING_TOPOLOGY_EXPANDED, routingTopExpanded);
		defaults.put(GeneralPreferenceKeys.USE_DNS_LOOKUP, useDnsLookup);
		defaults.put(GeneralPreferenceKeys.USE_IP_MAPPING, useIpMapping);
		defaults.put(GeneralPreferenceKeys.USE_IP_BLACKLIST, useIpBlackList);
		defaults.put(GeneralPreferenceKeys.USE_VSOM_MAPPING, useVsomMapping);

		defaults.put(GeneralPreferenceKeys.ROUTING_TABLE_SORT_DIRECTION, routingTableSortDirection);

		defaults.put(GeneralPreferenceKeys.ALERT_INAPP_BRING_TO_FRONT, alertIsBringToFront);
		defaults.put(GeneralPreferenceKeys.ALERT_INAPP_BEEP, alertIsBeep);
		defaults.put(GeneralPreferenceKeys.USE_FIXED_SIZE_COLLAPSED_GROUPS, useFixedSizeCollapsedGroups);

		defaults.put(GeneralPreferenceKeys.DEFAULT_CLI_PROMPT_USE_DEFAULT, defaultCliConfigurationUseDefault);
		defaultBooleanPrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * Used only by getGeneralPreference when readPreference yields null. The device and interface
	 * object getters have no default and return null in that case.
	 */
	private void initializeDefaultObjectPrefs() {
		Map<String, Object> defaults = new HashMap<String, Object>();
		defaults.put(GeneralPreferenceKeys.DATE_FORMAT, dateFormat);
		defaults.put(GeneralPreferenceKeys.CHART_FONT_SM, fontSm);
		defaults.put(GeneralPreferenceKeys.CHART_FONT_LG, fontLg);
		defaults.put(GeneralPreferenceKeys.CHART_GRID_COLOR, gridColor);
		defaults.put(GeneralPreferenceKeys.CHART_REST_AREA_COLOR, restAreaColor);
		defaultObjectPrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * Maps a DefaultDirectory constant name to a folder name under the application data directory.
	 * Several constants share a folder: two entries use "archive", and the QoS audit exports reuse
	 * "report" and "export".
	 */
	private void initializeDefaultDirectories() {
		Map<String, String> defaults = new HashMap<String, String>();
		defaults.put(DefaultDirectory.DIR_NAME_STATUS.name(), "status");
		defaults.put(DefaultDirectory.DIR_NAME_SNAPSHOT.name(), "snapshot");
		defaults.put(DefaultDirectory.DIR_NAME_POL.name(), "policy");
		defaults.put(DefaultDirectory.DIR_NAME_EXPORT.name(), "export");
		defaults.put(DefaultDirectory.DIR_NAME_ACL.name(), "acl");
		defaults.put(DefaultDirectory.DIR_NAME_BACKUP.name(), "backup");
		defaults.put(DefaultDirectory.DIR_NAME_REPORT.name(), "report");
		defaults.put(DefaultDirectory.DIR_NAME_ALERTS.name(), "alerts");
		defaults.put(DefaultDirectory.DIR_LIVEACTION_CONFIG.name(), "archive");
		defaults.put(DefaultDirectory.DIR_LIVEACTION_EXPORT_CONFIG.name(), "archive");
		defaults.put(DefaultDirectory.DIR_QOS_AUDIT_HTML_EXPORT.name(), "report");
		defaults.put(DefaultDirectory.DIR_QOS_AUDIT_CSV_EXPORT.name(), "export");

		defaultDirectoryPrefs = CollectionUtils.toImmutableMap(defaults);
	}

	/**
	 * The hasDefault methods let a caller check for a default before calling a getter that unboxes
	 * one. For example, hasDefaultIntPreference(WindowPreferenceKeys.APP_WIDTH) is true, while
	 * SYSTEM_TOPOLOGY_MODE appears in no table and is false for every type.
	 */
	@Override
	public boolean hasDefaultStringPreference(String key) {
		return defaultStringPrefs.keySet().contains(key);
	}

	public boolean hasDefaultIntPreference(String key) {
		return defaultIntPrefs.keySet().contains(key);
	}

	public boolean hasDefaultDoublePreference(String key) {
		return defaultDoublePrefs.keySet().contains(key);
	}

	public boolean hasDefaultLongPreference(String key) {
		return defaultLongPrefs.keySet().contains(key);
	}

	public boolean hasDefaultFloatPreference(String key) {
		return defaultFloatPrefs.keySet().contains(key);
	}

	public boolean hasDefaultBooleanPreference(String key) {
		return defaultBooleanPrefs.keySet().contains(key);
	}

	public boolean hasDefaultObjectPreference(String key) {
		return defaultObjectPrefs.keySet().contains(key);
	}

	// WINDOW PREFS
	@Override
	public int getWindowPreference(String name, String key) {
		// The path is window/<name>/<key>, so one key is kept separately for each window name.
		// With nothing stored, appWidth returns 1024; a key missing from defaultIntPrefs fails
		// when its null default is unboxed.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(WINDOW).node(name).node(key);
		int def = defaultIntPrefs.get(key);
		return prefs.getInt(key, def);
	}

	@Override
	public int getWindowPreference(String name, String key, int def) {
		// Same path as the overload above, but the caller supplies the default, so any key works
		// here.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(WINDOW).node(name).node(key);
		return prefs.getInt(key, def);
	}

	@Override
	public void putWindowPreference(String name, String key, int pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(WINDOW).node(name).node(key);
		// Writes to the node both getWindowPreference overloads read. The Preferences
		// implementation may persist the change later unless the node is flushed.
		prefs.putInt(key, pref);
	}

	// CONFIRM DIALOG
	@Override
	public boolean getConfirmDlgPreference(String key) {
		// Each dialog has its own node under confirmDialog. The fallback is the table default for
		// SHOW_CONFIRM_DIALOG, not the user's general showConfirmDialog value, so an untouched key
		// such as DELETE_POLICY reads true.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CONFIRM_DIALOG).node(key);
		boolean def = defaultBooleanPrefs.get(GeneralPreferenceKeys.SHOW_CONFIRM_DIALOG);
		return prefs.getBoolean(key, def);
	}

	public void putConfirmDlgPreference(String key, boolean pref) {
		// Written straight to the store; confirm-dialog values have no cache, unlike general
		// booleans.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CONFIRM_DIALOG).node(key);
		prefs.putBoolean(key, pref);
	}

	@Override
	public boolean getUseDeviceNamePreference() {
		// Answered from generalBooleanPrefsMap through the cached general boolean path, not from
		// the store.
		return getGeneralBooleanPreference(GeneralPreferenceKeys.USE_DEVICE_NAME);
	}

	@Override
	public void putUseDeviceNamePreference(boolean pref) {
		putGeneralBooleanPreference(GeneralPreferenceKeys.USE_DEVICE_NAME, pref);
	}

	public boolean getUseSpeedAsCapacityPreference() {
		// Same cached path; the stored key name is useInterfaceSpeedAsCapacity.
		return getGeneralBooleanPreference(GeneralPreferenceKeys.USE_SPEED_AS_CAPACITY);
	}

	public void putUseSpeedAsCapacityPreference(boolean pref) {
		putGeneralBooleanPreference(GeneralPreferenceKeys.USE_SPEED_AS_CAPACITY, pref);
	}

	// DIRECTORY PREFS
	@Override
	public File getDirectoryPreference(String key) {
		// The path is directory/<key>. An unstored key reads the default folder name; a key with
		// neither a stored value nor a default yields a null name, and new File(dataDir, null)
		// then throws NullPointerException.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DIRECTORY).node(key);
		String def = defaultDirectoryPrefs.get(key);
		String name = prefs.get(key, def);
		// getDataDirectory runs on whichever name was read, so that folder is created under the
		// data directory if missing before the branches below choose a result.
		File defaultDir = getDataDirectory(name);

		// Return the defaultDir if the name is equal to the name of the default directory
		if (name.equals(def)) {
			return defaultDir;
		}

		// A stored value is the absolute path written by putDirectoryPreference. If that folder
		// still exists it is returned as is; otherwise the method returns the File that
		// getDataDirectory built from the same name.
		File dir = new File(name);
		// If the dir still exists, then return it
		if (!dir.exists()) {
			return defaultDir;
		}

		return dir;

	}

	@Override
	public void putDirectoryPreference(String key, File pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DIRECTORY).node(key);
		// Stores the absolute path so getDirectoryPreference can rebuild the File without
		// depending on the working directory. pref must be non-null.
		prefs.put(key, pref.getAbsolutePath());
	}

	private File getDataDirectory(String name) {
		// Resolves name under FileManagement.getAppDataDir and creates that folder if missing.
		// mkdir builds only the last path level and its result is ignored, so the returned File
		// may still name a folder that does not exist.
		File dataDir = FileManagement.getAppDataDir();
		File defaultDir = new File(dataDir, name);
		if (!defaultDir.exists()) {
			defaultDir.mkdir();
		}

		return defaultDir == null ? dataDir : defaultDir;
	}

	// GENERAL
	@Override
	public String getGeneralStringPreference(String key) {
		// Reads general/<key> with the default from defaultStringPrefs. An unknown key with
		// nothing stored yields null rather than an exception, because a String default needs no
		// unboxing.
		Preferences prefs = GENERAL_NODE.node(key);
		String def = defaultStringPrefs.get(key);
		String value = prefs.get(key, def);
		return value;
	}

	@Override
	public int getGeneralIntPreference(String key) {
		Preferences prefs = GENERAL_NODE.node(key);
		// The default is unboxed before the store is read, so even a key with a stored value fails
		// unless it also has an int default. Check with hasDefaultIntPreference when unsure.
		int def = defaultIntPrefs.get(key);
		int value = prefs.getInt(key, def);
		return value;
	}

	@Override
	public long getGeneralLongPreference(String key) {
		Preferences prefs = GENERAL_NODE.node(key);
		// Only POLLING_INTERVAL and HISTORICAL_POLLING_INTERVAL pass this unboxing; by default the
		// second is ten times the first.
		long def = defaultLongPrefs.get(key);
		long value = prefs.getLong(key, def);
		return value;
	}

	public double getGeneralDoublePreference(String key) {
		Preferences prefs = GENERAL_NODE.node(key);
		double def = defaultDoublePrefs.get(key);
		double value = prefs.getDouble(key, def);
		return value;
	}

	public float getGeneralFloatPreference(String key) {
		Preferences prefs = GENERAL_NODE.node(key);
		// The float table is empty, so a key must gain an entry there before this getter can serve
		// it.
		float def = defaultFloatPrefs.get(key);
		float value = prefs.getFloat(key, def);
		return value;
	}

	@Override
	public boolean getGeneralBooleanPreference(String key) {
		// def is unboxed first, so the key needs a boolean default even when the cache already
		// holds a value for it.
		boolean def = defaultBooleanPrefs.get(key);
		// The backing store is not read here; the cache filled in the constructor and by
		// putGeneralBooleanPreference is the only source.
		Boolean value = generalBooleanPrefsMap.get(key);
		if (value != null) {
			return value;
		} else {
			return def;
		}
	}

	@Override
	public Object getGeneralPreference(String key) {
		Preferences prefs = GENERAL_NODE.node(key);
		// readPreference returns null both when nothing is stored and when the read fails. In
		// either case the key's object default is returned, or null if it has none.
		Object pref = readPreference(prefs);
		if (pref != null) {
			return pref;
		} else {
			return defaultObjectPrefs.get(key);
		}
	}

	// CUSTOM
	@Override
	public String getCustomStringPreference(String key, String def) {
		// Custom values live under custom/<key>. Every custom getter takes its default from the
		// caller, so no default table is involved.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		return prefs.get(key, def);
	}

	public int getCustomIntPreference(String key, int def) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		return prefs.getInt(key, def);
	}

	public long getCustomLongPreference(String key, long def) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		return prefs.getLong(key, def);
	}

	public double getCustomDoublePreference(String key, double def) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		return prefs.getDouble(key, def);
	}

	public float getCustomFloatPreference(String key, float def) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		return prefs.getFloat(key, def);
	}

	@Override
	public boolean getCustomBooleanPreference(String key, boolean def) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		return prefs.getBoolean(key, def);
	}

	public Object getCustomPreference(String key) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		// No fallback here, unlike getGeneralPreference: null means nothing was stored or the read
		// failed.
		return readPreference(prefs);
	}

	// DEVICE
	public String getDeviceStringPreference(String key, DeviceSerial serial) {
		// Device values sit under device/<serial>/<key>, keyed by serial.getSerialString(). The
		// default comes from the general tables, so a device reads the table default, not the
		// user's general value, until a per-device value is stored.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		String def = defaultStringPrefs.get(key);
		String value = prefs.get(key, def);
		return value;
	}

	@Override
	public int getDeviceIntPreference(String key, DeviceSerial serial) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		// The same unboxing rule as the general int getter applies: the key must be in
		// defaultIntPrefs.
		int def = defaultIntPrefs.get(key);
		int value = prefs.getInt(key, def);
		return value;
	}

	public long getDeviceLongPreference(String key, DeviceSerial serial) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		long def = defaultLongPrefs.get(key);
		long value = prefs.getLong(key, def);
		return value;
	}

	public float getDeviceFloatPreference(String key, DeviceSerial serial) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		float def = defaultFloatPrefs.get(key);
		float value = prefs.getFloat(key, def);
		return value;
	}

	@Override
	public double getDeviceDoublePreference(String key, DeviceSerial serial) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		double def = defaultDoublePrefs.get(key);
		double value = prefs.getDouble(key, def);
		return value;
	}

	@Override
	public boolean getDeviceBooleanPreference(String key, DeviceSerial serial) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		// Device booleans are read from the store every time; only general booleans go through the
		// cache.
		boolean def = defaultBooleanPrefs.get(key);
		boolean value = prefs.getBoolean(key, def);
		return value;
	}

	public Object getDevicePreference(String key, DeviceSerial serial) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		// Device object values have no default, so null is returned when nothing is stored or the
		// read fails.
		return readPreference(prefs);
	}

	// INTER
	@Override
	public String getInterfaceStringPreference(String key, DeviceSerial serial, String interfaceName) {
		// Interface values nest one level deeper, at device/<serial>/inter/<interfaceName>/<key>.
		// node() reads '/' as a path separator, so an interface name such as Gi0/1 is stored as
		// two nested nodes; this is consistent between reads and writes.
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		String def = defaultStringPrefs.get(key);
		String value = prefs.get(key, def);
		return value;
	}

	@Override
	public int getInterfaceIntPreference(String key, DeviceSerial serial, String interfaceName) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		int def = defaultIntPrefs.get(key);
		int value = prefs.getInt(key, def);
		return value;
	}

	public long getInterfaceLongPreference(String key, DeviceSerial serial, String interfaceName) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		long def = defaultLongPrefs.get(key);
		long value = prefs.getLong(key, def);
		return value;
	}

	public float getInterfaceFloatPreference(String key, DeviceSerial serial, String interfaceName) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		float def = defaultFloatPrefs.get(key);
		float value = prefs.getFloat(key, def);
		return value;
	}

	@Override
	public double getInterfaceDoublePreference(String key, DeviceSerial serial, String interfaceName) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		double def = defaultDoublePrefs.get(key);
		double value = prefs.getDouble(key, def);
		return value;
	}

	@Override
	public boolean getInterfaceBooleanPreference(String key, DeviceSerial serial, String interfaceName) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		boolean def = defaultBooleanPrefs.get(key);
		boolean value = prefs.getBoolean(key, def);
		return value;
	}

	public Object getInterfacePreference(String key, DeviceSerial serial, String interfaceName) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		// Like getDevicePreference, there is no default here.
		return readPreference(prefs);
	}

	private Object readPreference(Preferences prefs) {
		Object pref = null;
		try {
			// Decoding of the stored object is delegated to ClientPreferencesUtils.getPreference.
			pref = ClientPreferencesUtils.getPreference(prefs);
		} catch (EOFException e) {
			return null;
		} catch (IOException e) {
			// Other failures are logged and pref stays null, so callers cannot tell a failed read
			// from an absent value.
			LOGGER.error("", e);
		} catch (BackingStoreException e) {
			LOGGER.error("", e);
		} catch (ClassNotFoundException e) {
			LOGGER.error("", e);
		}
		return pref;
	}

	// ///////////////////// putPreference
	// GENERAL
	@Override
	public void putGeneralStringPreference(String key, String pref) {
		Preferences prefs = GENERAL_NODE.node(key);
		// Preferences.put throws on a null value or on a key longer than
		// Preferences.MAX_KEY_LENGTH. Nothing here catches that, so the exception reaches the
		// caller.
		prefs.put(key, pref);
	}

	@Override
	public void putGeneralIntPreference(String key, int pref) {
		Preferences prefs = GENERAL_NODE.node(key);
		prefs.putInt(key, pref);
	}

	public void putGeneralLongPreference(String key, long pref) {
		Preferences prefs = GENERAL_NODE.node(key);
		prefs.putLong(key, pref);
	}

	public void putGeneralDoublePreference(String key, double pref) {
		Preferences prefs = GENERAL_NODE.node(key);
		prefs.putDouble(key, pref);
	}

	public void putGeneralFloatPreference(String key, float pref) {
		Preferences prefs = GENERAL_NODE.node(key);
		prefs.putFloat(key, pref);
	}

	@Override
	public void putGeneralBooleanPreference(String key, boolean pref) {
		// The cache is updated first, so a getGeneralBooleanPreference right after this call
		// already sees pref before the store write runs.
		generalBooleanPrefsMap.put(key, pref);
		// The anonymous Runnable captures key and pref, which are effectively final parameters.
		// Listeners added with addGeneralPreferencesListener are notified only once this submitted
		// write reaches the store.
		Runnable setGeneralBooleanTask = new Runnable() {
			@Override
			public void run() {
				Preferences prefs = GENERAL_NODE.node(key);
				prefs.putBoolean(key, pref);
			}
		};
		SET_PREFERENCES_EXECUTOR.execute(setGeneralBooleanTask);
	}

	public void putGeneralPreference(String key, Object pref) {
		Preferences prefs = GENERAL_NODE.node(key);
		// Object values go through storePreference, which logs failures and does not rethrow them.
		storePreference(prefs, pref);
	}

	// CUSTOM
	@Override
	public void putCustomStringPreference(String key, String pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		// main relies on this method letting the IllegalArgumentException from an over-long value
		// reach the caller.
		prefs.put(key, pref);
	}

	public void putCustomIntPreference(String key, int pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		prefs.putInt(key, pref);
	}

	public void putCustomLongPreference(String key, long pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		prefs.putLong(key, pref);
	}

	public void putCustomDoublePreference(String key, double pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		prefs.putDouble(key, pref);
	}

	public void putCustomFloatPreference(String key, float pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		prefs.putFloat(key, pref);
	}

	@Override
	public void putCustomBooleanPreference(String key, boolean pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		prefs.putBoolean(key, pref);
	}

	public void putCustomPreference(String key, Object pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(key);
		storePreference(prefs, pref);
	}

	// DEVICE
	public void putDeviceStringPreference(String key, DeviceSerial serial, String pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		// Writes to the node the device getters read, with no cache in between.
		prefs.put(key, pref);
	}

	@Override
	public void putDeviceIntPreference(String key, DeviceSerial serial, int pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		prefs.putInt(key, pref);
	}

	public void putDeviceFloatPreference(String key, DeviceSerial serial, float pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		prefs.putFloat(key, pref);
	}

	public void putDeviceLongPreference(String key, DeviceSerial serial, long pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		prefs.putLong(key, pref);
	}

	@Override
	public void putDeviceDoublePreference(String key, DeviceSerial serial, double pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		prefs.putDouble(key, pref);
	}

	@Override
	public void putDeviceBooleanPreference(String key, DeviceSerial serial, boolean pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		prefs.putBoolean(key, pref);
	}

	public void putDevicePreference(String key, DeviceSerial serial, Object pref) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		storePreference(prefs, pref);
	}

	// INTER
	@Override
	public void putInterfaceStringPreference(String key, DeviceSerial serial, String interfaceName, String pref) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		// Writes to the same nested node the interface getters resolve, so '/' in interfaceName
		// nests here exactly as it does on read.
		prefs.put(key, pref);
	}

	@Override
	public void putInterfaceIntPreference(String key, DeviceSerial serial, String interfaceName, int pref) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		prefs.putInt(key, pref);
	}

	public void putInterfaceFloatPreference(String key, DeviceSerial serial, String interfaceName, float pref) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		prefs.putFloat(key, pref);
	}

	public void putInterfaceLongPreference(String key, DeviceSerial serial, String interfaceName, long pref) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		prefs.putLong(key, pref);
	}

	@Override
	public void putInterfaceDoublePreference(String key, DeviceSerial serial, String interfaceName, double pref) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		prefs.putDouble(key, pref);
	}

	@Override
	public void putInterfaceBooleanPreference(String key, DeviceSerial serial, String interfaceName, boolean pref) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		prefs.putBoolean(key, pref);
	}

	public void putInterfacePreference(String key, DeviceSerial serial, String interfaceName, Object pref) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		storePreference(prefs, pref);
	}

	private void storePreference(Preferences prefs, Object pref) {
		try {
			// Encoding is delegated to ClientPreferencesUtils. Failures are logged at warn and not
			// rethrown, so a caller of any object put cannot tell the value was not saved.
			ClientPreferencesUtils.storePreference(prefs, pref);
		} catch (IOException e) {
			LOGGER.warn("", e);
		} catch (BackingStoreException e) {
			LOGGER.warn("", e);
		} catch (ClassNotFoundException e) {
			LOGGER.warn("", e);
		}
	}

	private void clearPreferencesRecursively(Preferences node) {
		try {
			// Removes every entry of node and of its descendants, but leaves the nodes themselves
			// in place. For example, clearing one serial's device node also empties all of its
			// inter/<interface> nodes.
			node.clear();
			for (String childName : node.childrenNames()) {
				clearPreferencesRecursively(node.node(childName));
			}
		} catch (BackingStoreException e) {
			LOGGER.warn("", e);
		}
	}

	public void clearClientPreferences() {
		// The broadest reset: entries in every subtree under the client node, including window,
		// directory and device values.
		clearPreferencesRecursively(USER_PREFERENCES.node(CLIENT_INSTANCE));
	}

	public void clearGeneralPreferences() {
		// Empties every general key node. generalBooleanPrefsMap is a separate in-memory map that
		// this call does not modify.
		clearPreferencesRecursively(GENERAL_NODE);
	}

	public void clearGeneralPreferences(String key) {
		// The one-key overload also removes the key's per-device and per-interface copies.
		clearGeneralPreferences(key, true);
	}

	public void clearGeneralPreferences(String key, boolean alsoClearDeviceAndInterface) {
		try {
			Preferences clientPrefs = USER_PREFERENCES.node(CLIENT_INSTANCE);
			// Clears all entries in general/<key>.
			clientPrefs.node(GENERAL).node(key).clear();

			if (alsoClearDeviceAndInterface) {
				// Trace: for key showBw and devices A and B, this removes device/A/showBw,
				// device/B/showBw and the same entry under each interface node of A and B.
				// devicePrefs.node(key) creates that node when missing, so the sweep can leave
				// empty nodes behind.
				for (String deviceSerial : clientPrefs.node(DEVICE).childrenNames()) {
					Preferences devicePrefs = clientPrefs.node(DEVICE).node(deviceSerial);
					devicePrefs.node(key).remove(key);
					for (String interfaceName : devicePrefs.node(INTER).childrenNames()) {
						Preferences interPrefs = devicePrefs.node(INTER).node(interfaceName);
						interPrefs.node(key).remove(key);
					}
				}
			}
		} catch (BackingStoreException e) {
			LOGGER.warn("", e);
		}
	}

	@Override
	public void clearLayoutPreferences() {
		// Each call goes through the one-key overload, so layout keys are reset at device and
		// interface scope as well. General keys not listed here, such as polling intervals, stay
		// as stored.
		clearGeneralPreferences(GeneralPreferenceKeys.TECHNOLOGY_TAB);
		clearGeneralPreferences(GeneralPreferenceKeys.OPEN_DASHBOARD_AT_STARTUP);
		clearGeneralPreferences(GeneralPreferenceKeys.DASHBOARD_EXPANDED);
		clearGeneralPreferences(GeneralPreferenceKeys.USE_DEVICE_NAME);
		clearGeneralPreferences(GeneralPreferenceKeys.SHOW_ACL_BADGE);
		clearGeneralPreferences(GeneralPreferenceKeys.SHOW_BW);
		clearGeneralPreferences(GeneralPreferenceKeys.SHOW_TOP_LEGEND);

		clearGeneralPreferences(GeneralPreferenceKeys.QOS_CHART_TYPE);
		clearGeneralPreferences(GeneralPreferenceKeys.QOS_CHART_DIRECTION);
		clearGeneralPreferences(GeneralPreferenceKeys.QOS_CHART_SHOW_BW);
		clearGeneralPreferences(GeneralPreferenceKeys.QOS_LEGEND_EXPANDED);
		clearGeneralPreferences(GeneralPreferenceKeys.QOS_LEGEND_PROPORTION);
		clearGeneralPreferences(GeneralPreferenceKeys.LEGEND_UNIT_TYPE);

		clearGeneralPreferences(GeneralPreferenceKeys.NF_CHART_TYPE);
		clearGeneralPreferences(GeneralPreferenceKeys.NF_LEGEND_EXPANDED);
		clearGeneralPreferences(GeneralPreferenceKeys.NF_LEGEND_PROPORTION);
		clearGeneralPreferences(GeneralPreferenceKeys.NF_TABLE_EXPANDED);
		clearGeneralPreferences(GeneralPreferenceKeys.NF_TABLE_PROPORTION);

		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_TABLE_PROPORTION);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_TOPOLOGY_EXPANDED);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_TAB);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_TABLE_SORT_COLUMN);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_TABLE_SORT_DIRECTION);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_TABLE_COLUMN_WIDTHS);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_MAX_FORWARDING_TABLE_TABS);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_MAX_FORWARDING_TABLE_ENTRIES);
		clearGeneralPreferences(GeneralPreferenceKeys.ROUTING_MAX_FORWARDING_TOP_ENTRIES);

		clearGeneralPreferences(GeneralPreferenceKeys.IPSLA_CHART_TYPE);
		clearGeneralPreferences(GeneralPreferenceKeys.IPSLA_TAB_INDEX);
		clearGeneralPreferences(GeneralPreferenceKeys.IPSLA_STAT_TYPE);
		clearGeneralPreferences(GeneralPreferenceKeys.IPSLA_LEGEND_PROPORTION);
	}

	@Override
	public void clearDirectoryPreferences(String key) {
		try {
			// Clears only the entries of directory/<key>, so the next getDirectoryPreference for
			// that key reads its default folder name.
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DIRECTORY).node(key).clear();
		} catch (BackingStoreException e) {
			LOGGER.warn("", e);
		}
	}

	@Override
	public void clearWindowPreferences() {
		// Empties window/<name>/<key> for every window, so both getWindowPreference overloads fall
		// back to their defaults.
		clearPreferencesRecursively(USER_PREFERENCES.node(CLIENT_INSTANCE).node(WINDOW));
	}

	@Override
	public void clearConfirmDialogPreferences() {
		// After this, every dialog key reads the shared true default again.
		clearPreferencesRecursively(USER_PREFERENCES.node(CLIENT_INSTANCE).node(CONFIRM_DIALOG));

	}

	@Override
	public void clearCustomPreferences(String customName) {
		try {
			// clear keeps the node itself; deleteCustomPreference below removes the node instead.
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(customName).clear();
		} catch (BackingStoreException e) {
			LOGGER.warn("", e);
		}
	}

	public void deleteCustomPreference(String customPreferenceKey) {
		try {
			// removeNode deletes the node and its subtree. A later node() call on the same path
			// recreates it empty.
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(CUSTOM).node(customPreferenceKey).removeNode();
		} catch (BackingStoreException e) {
			LOGGER.warn("", e);
		}
	}

	public void clearDevicePreferences(DeviceSerial serial) {
		// The recursive walk also reaches the inter children, so interface values for this serial
		// are emptied as well.
		clearPreferencesRecursively(USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()));
	}

	public void clearInterfacePreferences(DeviceSerial serial, String interfaceName) {
		// Empties one interface node and its children, leaving the device's other values
		// untouched.
		clearPreferencesRecursively(USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER)
			.node(interfaceName));
	}

	public void clearDeviceAndInterfacePreferences(DeviceSerial serial) {
		// Clears the same device subtree as clearDevicePreferences, interface children included.
		clearPreferencesRecursively(USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()));
	}

	@Override
	public void addGeneralPreferencesListener(PreferenceChangeListener listener, String key) {
		// The listener is attached to the key's own node, so it hears changes to that key only.
		// Preferences delivers these events asynchronously, on its own dispatch thread.
		Preferences prefs = GENERAL_NODE.node(key);
		prefs.addPreferenceChangeListener(listener);
	}

	@Override
	public void removeGeneralPreferencesListener(PreferenceChangeListener listener, String key) {
		Preferences prefs = GENERAL_NODE.node(key);
		prefs.removePreferenceChangeListener(listener);
	}

	public void addCustomPreferencesListener(PreferenceChangeListener listener, String nodeName, String key) {
		// nodeName can be any child of the client node, so this can listen under custom or under
		// another subtree such as general.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(nodeName).node(key);
		prefs.addPreferenceChangeListener(listener);
	}

	public void removeCustomPreferencesListener(PreferenceChangeListener listener, String nodeName, String key) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(nodeName).node(key);
		prefs.removePreferenceChangeListener(listener);
	}

	public void addDevicePreferenceListener(PreferenceChangeListener listener, DeviceSerial serial, String key) {
		// The device node path matches getDevice*Preference, so only writes to that serial's key
		// are reported.
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		prefs.addPreferenceChangeListener(listener);
	}

	public void removeDevicePreferenceListener(PreferenceChangeListener listener, DeviceSerial serial, String key) {
		Preferences prefs = USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(key);
		prefs.removePreferenceChangeListener(listener);
	}

	public void addInterfacePreferenceListener(PreferenceChangeListener listener, DeviceSerial serial, String interfaceName,
			String key) {
		// The path matches the interface getters and putters, including the nesting '/' causes in
		// interfaceName.
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		prefs.addPreferenceChangeListener(listener);
	}

	public void removeInterfacePreferenceListener(PreferenceChangeListener listener, DeviceSerial serial,
			String interfaceName, String key) {
		Preferences prefs =
			USER_PREFERENCES.node(CLIENT_INSTANCE).node(DEVICE).node(serial.getSerialString()).node(INTER).node(interfaceName)
				.node(key);
		prefs.removePreferenceChangeListener(listener);
	}

	/*************** General Preference Key Constants **********************/
	public static class GeneralPreferenceKeys {
		/**
		 * These strings are the node and entry names in the store, so changing one makes values
		 * stored under the old name unreachable. Keys with no default in any table, such as
		 * SYSTEM_TOPOLOGY_MODE and the ADJACENCY keys, can be used only with getters that do not
		 * unbox a default.
		 */
		public static final String TECHNOLOGY_TAB = "technologyTab";
		public static final String OPEN_DASHBOARD_AT_STARTUP = "openDashboardAtStartup";
		public static final String DASHBOARD_EXPANDED = "dashboardExpanded";
		public static final String SHOW_CONFIRM_DIALOG = "showConfirmDialog";
		public static final String USE_DEVICE_NAME = "useDeviceName";
		public static final String MAX_CONCURRENT_COPY_QOS_POLICY_TO_DEVICES = "maxConcurrentCopyQosPolicyToDevices";
		public static final String USE_FIXED_SIZE_COLLAPSED_GROUPS = "useFixedSizeCollapsedGroups";
		public static final String SHOW_ACL_BADGE = "showAclBadge";
		public static final String SHOW_BW = "showBw";
		public static final String SHOW_TOP_LEGEND = "showTopLegend";
		public static final String SHOW_VLAN_ASSOCIATIONS = "showVlanAssociations";
		public static final String SCALE_NAME_SIZE = "scaleNameSize";
		public static final String OPEN_DEVICE_MANAGER = "openDeviceManager";
		public static final String SYSTEM_TOPOLOGY_MODE = "systemTopologyMode";
		public static final String USE_DNS_LOOKUP = "useDnsLookup";
		public static final String USE_IP_MAPPING = "useIpMapping";
		public static final String USE_IP_BLACKLIST = "useIpBlacklist";
		public static final String USE_VSOM_MAPPING = "useVsomMapping";

		public static final String QOS_CHART_TYPE = "qosChartType";
		public static final String QOS_CHART_DIRECTION = "qosChartDirection";
		public static final String QOS_CHART_SHOW_BW = "qosChartShowBw";
		public static final String QOS_LEGEND_EXPANDED = "qosLegendExpanded";
		public static final String QOS_LEGEND_PROPORTION = "qosLegendProportion";

		public static final String NF_TABLE_PROPORTION = "nfTableProportion";
		public static final String NF_TABLE_EXPANDED = "nfTableExpanded";
		public static final String NF_CHART_TYPE = "nfChartType";
		public static final String NF_LEGEND_PROPORTION = "nfLegendProportion";
		public static final String NF_LEGEND_EXPANDED = "nfLegendExpanded";

		public static final String ROUTING_TABLE_PROPORTION = "routingTableProportion";
		public static final String ROUTING_TOPOLOGY_EXPANDED = "routingTopologyExpanded";
		public static final String ROUTING_TAB = "routingTab";
		public static final String ROUTING_TABLE_SORT_COLUMN = "routingTableSortColumn";
		public static final String ROUTING_TABLE_SORT_DIRECTION = "routingTableSortDirection";
		public static final String ROUTING_TABLE_COLUMN_WIDTHS = "routingTableColumnWidths";
		public static final String ROUTING_MAX_FORWARDING_TABLE_TABS = "routingMaxForwardingTableTabs";
		public static final String ROUTING_MAX_FORWARDING_TABLE_ENTRIES = "routingMaxForwardingTableEntries";
		public static final String ROUTING_MAX_FORWARDING_TOP_ENTRIES = "routingMaxForwardingTopologyEntries";
		public static final String DEVICE_TOPOLOGY_SCALE = "deviceTopologyScale";

		public static final String ADJACENCY_TAB_INDEX = "adjacencyTabIndex";
		public static final String ADJACENCY_PROTOCOL = "adjacencyProtocol";
		public static final String REFRESH_ROUTE_PREFIX_ADDRESS = "refreshRoutePreficAddress";
		public static final String REFRESH_ROUTE_PREFIX_MASK = "refreshRoutePrefixMask";

		public static final String IPSLA_CHART_TYPE = "ipslaChartType";
		public static final String IPSLA_TAB_INDEX = "ipslaTabIndex";
		public static final String IPSLA_STAT_TYPE = "ipslaStatType";
		public static final String IPSLA_LEGEND_PROPORTION = "ipslaLegendProportion";

		public static final String HISTORICAL_SAMPLE_COUNT = "historicalSampleCount";
		public static final String QOS_TOPN = "qosTopN";
		public static final String LEGEND_UNIT_TYPE = "legendUnitType";
		public static final String POLLING_INTERVAL = "pollingInterval";
		public static final String HISTORICAL_POLLING_INTERVAL = "historicalPollingInterval";
		public static final String SECURITY_LEVEL = "secirutyLevel";

		public static final String DATE_FORMAT = "dateFormat";

		public static final String CHART_FONT_SM = "chartFontSm";
		public static final String CHART_FONT_LG = "chartFontLg";
		public static final String CHART_GRID_COLOR = "chartGridColor";
		public static final String CHART_REST_AREA_COLOR = "chartRestAreaColor";

		public static final String DEFAULT_DESCRIPTION_APPLICATION_GROUP_FILE = "applicationGroupDescription";
		public static final String DEFAULT_DESCRIPTION_HOST_FILE = "hostFileDescription";
		public static final String DEFAULT_DESCRIPTION_BLACKLIST_FILE = "blacklistFileDescription";

		public static final String ALERT_INAPP_BRING_TO_FRONT = "alertInAppBringToFront";
		public static final String ALERT_INAPP_BEEP = "alertInAppBeep";
		public static final String USE_SPEED_AS_CAPACITY = "useInterfaceSpeedAsCapacity";

		public static final String DEFAULT_CLI_PROMPT_CONNECTION_TYPE = "defaultCliPromptConnectionType";
		public static final String DEFAULT_CLI_PROMPT_PORT = "defaultCliPromptPort";
		public static final String DEFAULT_CLI_PROMPT_USE_DEFAULT = "defaultCliPromptUseDefault";

	}

	/*************** Window Preference Key Constants **********************/
	public static class WindowPreferenceKeys {
		/**
		 * Each window key is both a node name under window/<name> and a key in defaultIntPrefs, so
		 * getWindowPreference(name, key) works for all seven without a caller default.
		 */
		public static final String WINDOW_EXTENDED_STATE = "windowExtendedState";
		public static final String APP_WIDTH = "appWidth";
		public static final String APP_HEIGHT = "appHeight";
		public static final String WINDOW_WIDTH = "windowWidth";
		public static final String WINDOW_HEIGHT = "windowHeight";
		public static final String WINDOW_X = "windowX";
		public static final String WINDOW_Y = "windowY";
	}

	/*************** Confirm Dialog Preference Key Constants **********************/
	public static class ConfirmDialogKeys {
		/**
		 * Each value names a node under confirmDialog read by getConfirmDlgPreference, and all of
		 * them share the same true default.
		 */
		public static final String DELETE_POLICY = "deletePolicy";
		public static final String APPLY_POLICY = "applyPolicy";
		public static final String UNAPPLY_POLICY = "unapplyPolicy";
		public static final String DROP_ALL = "dropAll";
		public static final String SAVE_PARTIAL_POLICY = "savePartialPolicy";
		public static final String SAVE_PARTIAL_SNAPSHOT = "savePartialSnapshot";
		public static final String LOAD_POLICY = "loadPolicy";
		public static final String REVERT_QOS_CONFIG = "revertQosConfig";
		public static final String SHOW_COMMAND_NOT_EXIST = "showCommandNotExist";
		public static final String MINIMIZE_MANAGE_PORTS = "minimizeManagePort";
		public static final String CLOSE_MANAGE_PORTS = "clsoeManagePorts";
		public static final String CREATE_CUSTOM_PROTOCOL = "createCustomProtocol";
		public static final String AGENT_ADDRESS = "agentAddress";
		public static final String EXIT_WARNING = "exitWarning";
		public static final String NETFLOW_CONFIG_PROMPT = "netflowConfigPrompt";
		public static final String SAVE_TO_STARTUP = "saveToStartup";
		public static final String SAVE_TO_STARTUP_OUTPUT = "saveToStartupOutput";
		public static final String OVERWRITE_FILE = "overwriteFile";
		public static final String TIME_DISCREPANCY = "timeDiscrepancy";
		public static final String USER_MANAGEMENT_LDAP_FALLBACK = "userManagementLdapFallback";
		public static final String EXPORT_CSV_TREE_WILL_EXPAND = "exportCsvTreeWillExpand";
		public static final String IMPORT_DEVICES_WARNING = "importDevicesWarning";
	}

	public static void main(String... args) {
		// A standalone probe of storage limits. For key lengths 1 to 20 it grows a value of '1'
		// characters until putCustomStringPreference throws, then logs the longest length that was
		// accepted.
		Log4jUtils.configureConsoleAppender();
		// Construction assigns the static CLIENT_INSTANCE, so the probe writes under the
		// localhostTest data directory path.
		ClientPreferencesManager clientPreferencesManager = new ClientPreferencesManager("localhostTest");
		StringBuilder keyBuilder = new StringBuilder();
		for (int i = 1; i <= 20; i++) {
			keyBuilder.append("1");
			String key = keyBuilder.toString();
			StringBuilder value = new StringBuilder();
			int j = 1;
			// j only grows, so the loop ends through the break in the catch. Preferences.put
			// throws IllegalArgumentException once the value exceeds Preferences.MAX_VALUE_LENGTH.
			while (j >= 1) {
				value.append("1");
				try {
					// Each successful put overwrites the same single entry in custom/<key>, so
					// only the latest value is kept.
					clientPreferencesManager.putCustomStringPreference(key, value.toString());
					j++;
				} catch (Exception e) {
					// j still holds the failing length, so j - 1 is the longest value stored. With
					// MAX_VALUE_LENGTH at 8192, the put at j = 8193 fails and 8192 is logged.
					LOGGER.info(((j - 1) + " maximum character value succeeded with key of " + i + " characters"));
					break;
				}
			}
			// Removing the test node means each longer key starts from an empty node, and no probe
			// data is left in the user store.
			clientPreferencesManager.deleteCustomPreference(key);
		}
	}
}

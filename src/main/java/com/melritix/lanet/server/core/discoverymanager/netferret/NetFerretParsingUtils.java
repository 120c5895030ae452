/*
 * Static helpers that move data between the discovery framework's entity orders and this server's
 * types. They read string, int, long and IPv4 values with fallbacks, map OIDs to vendors and walk
 * a host's vendor profile chain. They also encode SNMP v2c/v3 settings as tab-separated strings
 * and parse protocol tokens back to enums. The extract helpers all build on extractStringOrNull,
 * and the private constructor stops instances being made.
 */
package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.Snmp2ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.Snmp3ConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpAuthProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpEncProtocol;
import com.melritix.lanet.commons.core.snmp.SnmpVersion;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.logikos.discovery.core.AtiIPDHost;
import com.logikos.discovery.factory.AtiEntityOrder;
import com.logikos.discovery.factory.AtiRelationshipOrder;
import com.logikos.discovery.vendorcore.AtiVendorSpecification;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetFerretParsingUtils {
  private static final Logger LOGGER = LogManager.getLogger();

  private NetFerretParsingUtils() {
  }

  /**
   * Prefixes the value with the fixed "1.3.6.1.4.1." arc without adding or removing dots, so
   * "9.1.1" becomes "1.3.6.1.4.1.9.1.1", and an input with a leading dot gives a double dot.
   */
  public static String getOID(String sysObjIDValue) {
    ValidationUtils.checkNull(sysObjIDValue);

    return "1.3.6.1.4.1.".concat(sysObjIDValue);
  }

  public static Vendor getVendorFromShipment(String oidShipmentValue) {
    ValidationUtils.checkNull(oidShipmentValue);

    Vendor retVal;

    try {
      String discoveredOidString = "." + oidShipmentValue;
      Oid discoveredDeviceOid = new Oid(discoveredOidString);
      retVal = DynamicVendorMap.getVendor(discoveredDeviceOid);
    } catch (IllegalArgumentException e) {
      LOGGER.warn("Value for shipment oid was invalid. Setting Vendor to Unknown.");
      retVal = Vendor.UNKNOWN;
    }

    return retVal;
  }

  public static String getFallbackSerialNumber(String ipValue) {
    ValidationUtils.checkNull(ipValue);

    return ipValue.concat(":").concat(String.valueOf(System.currentTimeMillis()));
  }

  /**
   * Returns whatever entityOrder.get yields for the key; extractIntOrDefault, extractLongOrZero
   * and extractIpv4AddressOrNull all read through here.
   */
  public static String extractStringOrNull(AtiEntityOrder entityOrder, String key) {
    ValidationUtils.checkNull(entityOrder);
    ValidationUtils.checkNull(key);

    return entityOrder.get(key);
  }

  public static String extractStringOrDefault(AtiEntityOrder entityOrder, String key, String defaultValue) {
    ValidationUtils.checkNull(entityOrder);
    ValidationUtils.checkNull(key);
    ValidationUtils.checkNull(defaultValue);

    return entityOrder.get(key, defaultValue);
  }

  /**
   * Returns the parent order only when it is not marked missing; otherwise logs a warning and
   * returns null, which callers must handle.
   */
  public static AtiEntityOrder extractParentRelationShipOrNull(AtiRelationshipOrder relationshipOrder) {
    ValidationUtils.checkNull(relationshipOrder);

    if (!relationshipOrder.parent().isMissing()) {
      return relationshipOrder.parent();
    } else {
      LOGGER.warn("No parent relationship found in the IPStack entity order.Returning null.");
    }
    return null;
  }

  public static int extractIntOrZero(AtiEntityOrder entityOrder, String key) {
    ValidationUtils.checkNull(entityOrder);
    ValidationUtils.checkNull(key);

    return extractIntOrDefault(entityOrder, key, 0);
  }

  /**
   * Falls back to defaultValue in two ways: a null lookup logs a warning, while present but
   * unparsable text such as "abc" or "1.5" goes through NumberUtils.toInt and returns the default
   * with no log.
   */
  public static int extractIntOrDefault(AtiEntityOrder entityOrder, String key, int defaultValue) {
    ValidationUtils.checkNull(entityOrder);
    ValidationUtils.checkNull(key);

    int retVal;

    String extractedString = extractStringOrNull(entityOrder, key);

    if (extractedString == null) {
      LOGGER.warn("No value found for " + key + " in " + entityOrder.name() + ", defaulting to " + defaultValue);

      retVal = defaultValue;
    } else {
      retVal = NumberUtils.toInt(extractedString, defaultValue);
    }

    return retVal;
  }

  /**
   * NumberUtils.toLong also returns 0 for unparsable text, so "0", "x" and a missing key all give
   * 0L, and only the missing key is logged.
   */
  public static long extractLongOrZero(AtiEntityOrder entityOrder, String key) {
    ValidationUtils.checkNull (entityOrder);
    ValidationUtils.checkNull(key);

    long retVal;

    String extractedString = extractStringOrNull(entityOrder, key);
    if (extractedString == null) {
      LOGGER.warn("No value found for " + key + " in " + entityOrder.name() + ", defaulting to 0L");
      retVal = 0L;
    } else {
      retVal = NumberUtils.toLong(extractedString);
    }

    return retVal;
  }

  /**
   * An IllegalArgumentException from the Ipv4Address constructor is logged and gives null; other
   * exceptions are not caught.
   */
  public static Ipv4Address extractIpv4AddressOrNull(AtiEntityOrder entity, String key) {
    ValidationUtils.checkNull(entity);
    ValidationUtils.checkNull(key);

    Ipv4Address interfaceIp = null;
    try {
      interfaceIp = new Ipv4Address(extractStringOrNull(entity, key));
    } catch (IllegalArgumentException ex) {
      LOGGER.warn("IP address could not be extracted from '" + entity.name() + "' using key '" + key + "'");
    }

    return interfaceIp;
  }

  /**
   * Compares vendor case-insensitively with the class name of the host's profile, then with each
   * superclass until superclass returns null, so "cisco" matches when the profile or any ancestor
   * is named "Cisco".
   */
  public static boolean isVendor(AtiIPDHost host, String vendor) {

    AtiVendorSpecification profile = host.profile();

    do {
      if (vendor.toLowerCase().equals(profile.className().toLowerCase())) {
        return true;
      }
      profile = profile.superclass();
    } while (profile != null);

    return false;
  }

  /**
   * Writes tab-separated fields "3", port, security name and a one-space context name. With
   * neither auth nor privacy only "NOAUTH" follows. With auth only, the combined token (e.g.
   * "MD5_NOPRIV") and the auth password follow. Every other case, including privacy without auth,
   * adds both passwords: SHA with AES on port 161 gives "3", "161", user, " ", "SHA1_AES", authPw
   * and privPw. Null passwords become empty strings.
   */
  public static String snmp3SettingsToNetferretString( Snmp3ConnectionSettings snmp3ConnectionSettings ) {
    ValidationUtils.checkNull(snmp3ConnectionSettings);

    String retVal;

    String userName = snmp3ConnectionSettings.getSecurityName();
    String snmpPort = Integer.toString(snmp3ConnectionSettings.getPort());
    String contextName = " ";
    String authProtocol = getNetferretAuthProtocolString(snmp3ConnectionSettings.getAuthProtocol());
    String privProtocol = getNetferretPrivProtocolString(snmp3ConnectionSettings.getEncProtocol());

    String authPassword = snmp3ConnectionSettings.getAuthPassword() == null ? "" : snmp3ConnectionSettings.getAuthPassword();
    String privPassword = snmp3ConnectionSettings.getEncPassword() == null ? "" : snmp3ConnectionSettings.getEncPassword();

    if( (snmp3ConnectionSettings.getAuthProtocol() == SnmpAuthProtocol.NONE) &&
        (snmp3ConnectionSettings.getEncProtocol() == SnmpEncProtocol.NONE) ) {
      retVal = String.join("\t", "3", snmpPort, userName, contextName, authProtocol);
    } else if((snmp3ConnectionSettings.getAuthProtocol() != SnmpAuthProtocol.NONE) &&
              (snmp3ConnectionSettings.getEncProtocol() == SnmpEncProtocol.NONE)) {

      String combinedAuthPrivProtocolString = authProtocol + "_" + privProtocol;

      retVal = String.join("\t", "3", snmpPort, userName, contextName, combinedAuthPrivProtocolString, authPassword);
    } else {
      String combinedAuthPrivProtocolString = authProtocol + "_" + privProtocol;

      retVal = String.join("\t", "3", snmpPort, userName, contextName, combinedAuthPrivProtocolString, authPassword, privPassword);
    }

    return retVal;

  }

  /**
   * Three tab-separated fields: "2", the port and the community string, e.g. "2", "161" and
   * "public".
   */
  public static String snmp2SettingsToNetferretString( Snmp2ConnectionSettings snmp2ConnectionSettings ) {
    ValidationUtils.checkNull(snmp2ConnectionSettings);

    return String.join("\t", "2", Integer.toString(snmp2ConnectionSettings.getPort()), snmp2ConnectionSettings.getCommunityString());
  }

  /**
   * V2C gives 2 and V3 gives 3; any other version is logged as an error and treated as 2.
   */
  public static int getNumericSnmpVersion(SnmpVersion snmpVersion) {
    ValidationUtils.checkNull(snmpVersion);

    int retVal;

    switch( snmpVersion ) {
      case V2C:
        retVal = 2;
        break;
      case V3:
        retVal = 3;
        break;
      default:
        LOGGER.error(String.format("getNumericSNMPVersion called with unknown snmpVersion %s", snmpVersion.getDisplayName()));
        retVal = 2;
        LOGGER.error("Defaulting to V2C");
    }

    return retVal;
  }

  /**
   * NONE gives "NOAUTH", MD5 gives "MD5" and SHA gives "SHA1"; any other value logs an error and
   * keeps the initial "NOAUTH".
   */
  private static String getNetferretAuthProtocolString( SnmpAuthProtocol authProtocol ) {
    ValidationUtils.checkNull(authProtocol);

    String authProtocolString ="NOAUTH";

    switch( authProtocol ) {
      case NONE:
        authProtocolString = "NOAUTH";
        break;
      case MD5:
        authProtocolString = "MD5";
        break;
      case SHA:
        authProtocolString = "SHA1";
        break;
      default:
        LOGGER.error(String.format("getNetferretAuthProtocolString called with unknown SnmpAuthProtocol %s", authProtocol.getDisplayName()));
        LOGGER.error("Defaulting to '" + authProtocolString + "'");
    }

    return authProtocolString;
  }

  /**
   * Standard and non-standard AES-192 and AES-256 share the tokens "AES192" and "AES256"; unlisted
   * values give "NOPRIV" with an error log.
   */
  private static String getNetferretPrivProtocolString( SnmpEncProtocol encProtocol ) {
    ValidationUtils.checkNull(encProtocol);

    String privProtocol = "NOPRIV";

    switch( encProtocol ) {
      case NONE:
        privProtocol = "NOPRIV";
        break;
      case CBC_DES:
        privProtocol = "DES";
        break;
      case TRIPLE_DES:
        privProtocol = "3DES";
        break;
      case AES:
        privProtocol = "AES";
        break;
      case AES_192:
      case AES_192_NON_STD:
        privProtocol = "AES192";
        break;
      case AES_256:
      case AES_256_NON_STD:
        privProtocol = "AES256";
        break;
      default:
        privProtocol = "NOPRIV";
        LOGGER.error(String.format("getNetferretPrivProtocolString called with unknown SnmpEncProtocol %s", encProtocol.getDisplayName()));
        LOGGER.error("Defaulting to '" + privProtocol + "'");
    }

    return privProtocol;
  }

  /**
   * Matches tokens case-insensitively, so "sha1" gives SHA; null returns null, and an unknown
   * token such as "SHA256" returns NONE with a warning.
   */
  public static SnmpAuthProtocol getSnmpAuthProtocolFromString(String authProtocol){
    SnmpAuthProtocol retVal;
    if(authProtocol == null){
      LOGGER.warn("Auth Protocol is null.");
      retVal = null;
    } else{
      switch (authProtocol.toUpperCase()) {
        case "MD5":
          retVal = SnmpAuthProtocol.MD5;
          break;

        case "SHA1":
          retVal = SnmpAuthProtocol.SHA;
          break;
        case "NOAUTH":
          retVal = SnmpAuthProtocol.NONE;
          break;
        default:
          retVal = SnmpAuthProtocol.NONE;
          LOGGER.warn("Unrecognized auth protocol :" + authProtocol + ". Using noAuth protocol.");
          break;
      }
    }

    return retVal;
  }

  /**
   * "AES192" and "AES256", and their "NS" forms, map to the non-standard enums, so encoding
   * AES_192 and parsing the result gives AES_192_NON_STD. Null returns null, and unknown tokens
   * return NONE.
   */
  public static SnmpEncProtocol getSnmpPrivProtocolFromString(String privProtocol){
    SnmpEncProtocol retVal;
    if(privProtocol == null){
      LOGGER.warn("Priv Protocol is null.");
      retVal = null;
    } else {
      switch (privProtocol.toUpperCase()) {
        case "DES":

          retVal = SnmpEncProtocol.CBC_DES;
          break;
        case "3DES":

          retVal = SnmpEncProtocol.TRIPLE_DES;
          break;
        case "AES":

          retVal = SnmpEncProtocol.AES;
          break;
        case "AES192":
        case "AES192NS":
          retVal = SnmpEncProtocol.AES_192_NON_STD;
          break;

        case "AES256":
        case "AES256NS":

          retVal = SnmpEncProtocol.AES_256_NON_STD;
          break;


        case "NOPRIV":
          retVal = SnmpEncProtocol.NONE;
          break;
        default:
          retVal = SnmpEncProtocol.NONE;
          LOGGER.warn("Unrecognized priv protocol :" + privProtocol + ". Using noPriv protocol.");
          break;
      }
    }

    return retVal;
  }
}

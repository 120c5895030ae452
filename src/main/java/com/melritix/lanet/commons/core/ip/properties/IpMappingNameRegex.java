package com.melritix.lanet.commons.core.ip.properties;

/**
 * Defines the accepted format of an IP mapping name.
 */
public class IpMappingNameRegex {
  /**
   * The accepted format of an IP mapping name.
   */
  public static String IP_MAPPING_NAME_REGEX = "[\\pL\\pN\\pM\\pP\\pS]+";
}

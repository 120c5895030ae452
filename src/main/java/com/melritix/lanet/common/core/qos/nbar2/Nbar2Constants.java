/*
 * Holds, in a class that cannot be instantiated, the fixed resource file names for NBAR2 data:
 * attribute and application-group command lists, the protocol list, protocol descriptions and the
 * protocol taxonomy XML.
 */
package com.melritix.lanet.common.core.qos.nbar2;

public final class Nbar2Constants {

  public static final String SHOW_IP_NBAR_ATTRIBUTE_COMMANDS_FILENAME = "show-ip-nbar-attribute-commands.lst";
  public static final String APPLICATION_GROUPS_COMMANDS_FILENAME = "application-groups-commands.lst";
  public static final String NBAR2_PROTOCOLS_FILE = "nbar2.lst";
  public static final String NBAR2_PROTOCOL_DESCRIPTIONS_FILE = "nbar2descriptions.lst";
  public static final String NBAR2_PROTOCOL_TAXONOMY_FILE = "nbar_taxonomy.xml";

  private Nbar2Constants() {
    // Not to be instantiated
  }

}

/*
 * Shortens an interface name by taking the text before its first digit, lowercasing it, and
 * looking it up in a fixed table of type names. A match is replaced with its short form, and a
 * name whose prefix is not in the table comes back unchanged. The table is built once when the
 * class loads and is only read afterwards.
 */
package com.melritix.lanet.commons.domain.device;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.tuple.ImmutablePair;

import net.jcip.annotations.Immutable;

/**
 * Abbreviates interface names using naming conventions like those of Cisco IOS configurations.
 */
@Immutable
public final class InterfaceAbbreviation {

  private static final ImmutableMap<String, String> ABBREVIATION_MAP = makeAbbreviationMap();

  private InterfaceAbbreviation() {
  }

  private static ImmutableMap<String, String> makeAbbreviationMap() {
    @SuppressWarnings("unchecked")
    ImmutablePair<String, String>[] pairs = new ImmutablePair[]{
      ImmutablePair.<String, String>makePair("fastethernet", "Fa"),
      ImmutablePair.<String, String>makePair("vlan", "Vl"),
      ImmutablePair.<String, String>makePair("gigabitethernet", "Gi"),
      ImmutablePair.<String, String>makePair("tengigabitethernet", "Te"),
      ImmutablePair.<String, String>makePair("serial", "Se"),
      ImmutablePair.<String, String>makePair("tunnel", "Tu"),
      ImmutablePair.<String, String>makePair("multilink", "Mu"),
      ImmutablePair.<String, String>makePair("loopback", "Lo"),
      ImmutablePair.<String, String>makePair("ethernet", "Eth"),
      ImmutablePair.<String, String>makePair("virtual-template", "Vt"),
      ImmutablePair.<String, String>makePair("virtual-access", "Vi"),
      ImmutablePair.<String, String>makePair("virtual", "V"),
      ImmutablePair.<String, String>makePair("port-channel", "Po"),
      ImmutablePair.<String, String>makePair("integrated-service-engine", "In"),
      ImmutablePair.<String, String>makePair("embedded-service-engine", "Em"),
      ImmutablePair.<String, String>makePair("ge-wan", "GE"),
      ImmutablePair.<String, String>makePair("async", "As"),
      ImmutablePair.<String, String>makePair("null", "Nu")
    };

    return CollectionUtils.toImmutableMap(pairs);
  }

  /**
   * Converts an interface name to an abbreviated name, used for displaying interfaces in brief
   * situations. Ex: "GigabitEthernet1/0/1" becomes "Gi1/0/1".
   *
   * @param ifName The interface name.
   * @return The abbreviated interface name.
   */
  public static String abbreviate(String ifName) {
    if (ifName == null || "".equals(ifName)) {
      return "";
    }

    // Splitting on each digit leaves the type name as the first piece: "Vlan10" gives "Vlan", and
    // "Port-channel1" gives "Port-channel".
    String[] nameSplit = ifName.split("\\d");
    // An all-digit name such as "12" splits into only empty strings. split drops trailing empty
    // strings, so the array is empty and the name is returned as is.
    if (nameSplit == null || nameSplit.length == 0) {
      return ifName;
    }

    String interfaceTypeName = nameSplit[0];
    // The key is lowercased, so "GIGABITETHERNET1" and "GigabitEthernet1" both find "Gi". A name
    // with a space before its digits keeps that space in the key and finds nothing.
    String abbreviation = ABBREVIATION_MAP.get(interfaceTypeName.toLowerCase());

    if (abbreviation != null) {
      // replace swaps every occurrence of the prefix text, so "Serial0/0" becomes "Se0/0".
      return ifName.replace(interfaceTypeName, abbreviation);
    }

    return ifName;
  }

}

package com.melritix.lanet.commons.topology.colormapping;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.commons.core.ip.port.IpAddress;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains IP address color mappings, and a color for all remaining items -- that is, entries that do not match any of the
 * color mappings.
 */
public class IpAddressColorMappings extends
   AbstractColorMappings<ImmutablePair<IpAddress, IpAddress>, IpAddressColorMapping> implements Serializable {

   /**
    * Constructor.
    *
    * @param ipAddressColorMappingsList
    * @param remainingColor
    */
   public IpAddressColorMappings(List<IpAddressColorMapping> ipAddressColorMappingsList, Color remainingColor) {
      // The key is a (source, destination) address pair; the list and the remaining color go to
      // the base class unchanged.
      super(ipAddressColorMappingsList, remainingColor);
   }

   /**
    * Returns a list of default colors.
    *
    * @return
    */
   public static List<Color> getDefaultColors() {
      // Builds a new list on every call, so a caller may change it without affecting later calls.
      List<Color> defaultColors = new ArrayList<Color>();

      Color lightGreen = new Color(0x66, 0xff, 0x99);
      Color darkGreen = new Color(0x00, 0x99, 0x33);
      Color lightPurple = new Color(0x66, 0x66, 0xff);
      Color darkPurple = new Color(0x66, 0x00, 0xff);
      Color maroon = new Color(0xcc, 0x00, 0xcc);
      Color darkMaroon = new Color(0x84, 0x04, 0x84);
      Color orange = new Color(0xff, 0x66, 0x66);
      Color darkOrange = new Color(0xcc, 0x33, 0x00);
      Color lightBlue = new Color(72, 239, 226);
      Color darkBlue = new Color(87, 171, 206);

      // The add order fixes the list order, and it matches PortColorMappings.getDefaultColors
      // exactly; editing one list does not change the other.
      defaultColors.add(lightGreen);
      defaultColors.add(darkGreen);
      defaultColors.add(lightPurple);
      defaultColors.add(darkPurple);
      defaultColors.add(maroon);
      defaultColors.add(darkMaroon);
      defaultColors.add(orange);
      defaultColors.add(darkOrange);
      defaultColors.add(lightBlue);
      defaultColors.add(darkBlue);

      return defaultColors;
   }

}

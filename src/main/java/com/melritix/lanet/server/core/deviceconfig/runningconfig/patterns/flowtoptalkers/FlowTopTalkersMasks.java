package com.melritix.lanet.server.core.deviceconfig.runningconfig.patterns.flowtoptalkers;

/**
 * Converts the prefix length form of an address mask ("/24") to the dotted form ("255.255.255.0").
 */
final class FlowTopTalkersMasks
{
  private FlowTopTalkersMasks()
  {
  }

  static String prefixToDottedMask(int prefixLength)
  {
    if (prefixLength < 0 || prefixLength > 32)
    {
      throw new IllegalArgumentException("invalid prefix length: " + prefixLength);
    }
    long mask = prefixLength == 0 ? 0L : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
    return ((mask >> 24) & 0xFF) + "." + ((mask >> 16) & 0xFF) + "." + ((mask >> 8) & 0xFF) + "." + (mask & 0xFF);
  }
}

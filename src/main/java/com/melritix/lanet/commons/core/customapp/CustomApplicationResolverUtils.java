package com.melritix.lanet.commons.core.customapp;

import com.google.common.collect.RangeMap;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.util.List;
import java.util.Map;

/**
 * Static helpers that fold each lookup into a running best match, where a lower getPriority()
 * value wins. Whenever an input the lookup needs is null or finds nothing, the method returns
 * bestMatch unchanged, so callers can chain several of them and pass each result into the next.
 */
public class CustomApplicationResolverUtils {

	// --------------------------------------------------------------------
	// matching methods
	// --------------------------------------------------------------------

	/**
	 * Attempts to use the given port number (and optional protocol) to look up a match in
	 * <code>protocolPortRangeMap</code>. If a match is found, it is compared with
	 * <code>bestMatch</code> as via <code>getBestMatch()</code>.
	 *
	 * @param portNumber       a port number to use in the lookup
	 * @param protocol         a protocol to use in the lookup; may be null
	 * @param protocolPortRangeMap a map of port range data to use to find the match
	 * @param bestMatch        an existing "best match" application to compare with
	 * @return the application successfully matched, "best match", or null if there is no port match and no previous best match
	 */
	public static PrioritizedCustomApplication matchPortRange(Integer portNumber,
	                                                          Integer protocol,
	                                                          Map<StandardIpProtocol, RangeMap<Integer, PrioritizedCustomApplication>> protocolPortRangeMap,
	                                                          PrioritizedCustomApplication bestMatch) {
		if ((portNumber == null) || (protocolPortRangeMap == null)) {
			return bestMatch;
		}
		// A null protocol, or a number with no StandardIpProtocol constant, skips the port lookup
		// entirely rather than matching any protocol.
		StandardIpProtocol ipProtocol = protocol == null ? null : StandardIpProtocol.getEnumOrNullForValue(protocol);
		if (ipProtocol == null) {
			return bestMatch;
		}

		final RangeMap<Integer, PrioritizedCustomApplication> portRangeMap = protocolPortRangeMap.get(ipProtocol);
		if (portRangeMap == null) {
			return bestMatch;
		}

		// RangeMap.get yields null when no range contains the port; getBestMatch then hands back
		// bestMatch.
		PrioritizedCustomApplication match = portRangeMap.get(portNumber);
		return getBestMatch(match, bestMatch);
	}

	/**
	 * Attempts to use the given address numbers to look up a match in
	 * <code>addressRangeMap</code>. For each match found, it is compared with
	 * <code>bestMatch</code> as via <code>getBestMatch()</code>.
	 *
	 * @param address1        an address number to use in the lookup
	 * @param address2        another address number to use in the lookup; may be null
	 * @param addressRangeMap an address range map to use to find the match
	 * @param bestMatch       an existing "best match" application to compare with
	 * @return the application successfully matched, "best match", or null if there is no address match and no previous best match
	 */
	public static PrioritizedCustomApplication matchAddressRange(Ipv4Address address1,
	                                                             Ipv4Address address2,
	                                                             RangeMap<Ipv4Address, PrioritizedCustomApplication> addressRangeMap,
	                                                             PrioritizedCustomApplication bestMatch) {

		if (((address1 == null) && (address2 == null))
				|| addressRangeMap == null) {
			return bestMatch;
		}

		// Only the addresses that are present are looked up; one null address simply contributes
		// no match.
		PrioritizedCustomApplication match1 = (address1 == null) ? null : addressRangeMap.get(address1);
		PrioritizedCustomApplication match2 = (address2 == null) ? null : addressRangeMap.get(address2);

		// The two address hits are combined first and the winner is then compared with bestMatch.
		// On equal priorities, getBestMatch returns its second argument, so match2 beats match1
		// and bestMatch beats both.
		return getBestMatch(getBestMatch(match1, match2), bestMatch);
	}

	/**
	 * Attempts to use the given port and address numbers (and optional protocol) to
	 * look up a match in <code>protocolPortRangeAddressRangeMap</code>. For each match
	 * found, it is compared with <code>bestMatch</code> as via <code>getBestMatch()</code>.
	 *
	 * @param portNumber                   a port number to use in the lookup
	 * @param protocol                     a protocol to use in the lookup; may be null
	 * @param address1                     an address number to use in the lookup; may be null, but either address1 or address2 must be non-null
	 * @param address2                     another address number to use in the lookup; may be null, but either address1 or address2 must be non-null
	 * @param protocolPortRangeAddressRangeMap  a map of protocol/port/address data to use to find the match
	 * @param bestMatch                    an existing "best match" application to compare with
	 * @return the application successfully matched, "best match", or null if there is no port + address match and no previous best match
	 */
	public static PrioritizedCustomApplication matchPortRangeAndAddressRange(Integer portNumber,
	                                                                         Integer protocol,
	                                                                         Ipv4Address address1,
	                                                                         Ipv4Address address2,
	                                                                         Map<StandardIpProtocol, RangeMap<Integer, RangeMap<Ipv4Address, PrioritizedCustomApplication>>> protocolPortRangeAddressRangeMap,
	                                                                         PrioritizedCustomApplication bestMatch) {
		if ((portNumber == null) || ((address1 == null) && (address2 == null)) || (protocolPortRangeAddressRangeMap == null)) {
			return bestMatch;
		}

		StandardIpProtocol ipProtocol = (protocol == null) ? null : StandardIpProtocol.getEnumOrNullForValue(protocol);
		if (ipProtocol == null) {
			return bestMatch;
		}

		RangeMap<Integer, RangeMap<Ipv4Address, PrioritizedCustomApplication>> portRangeAddressRangeMap = protocolPortRangeAddressRangeMap.get(ipProtocol);
		if (portRangeAddressRangeMap == null) {
			return bestMatch;
		}

		// The port picks the inner address map, so addresses are only consulted under a port range
		// that matched.
		RangeMap<Ipv4Address, PrioritizedCustomApplication> addressRangeMap = portRangeAddressRangeMap.get(portNumber);
		if (addressRangeMap == null) {
			return bestMatch;
		}

		return matchAddressRange(address1, address2, addressRangeMap, bestMatch);
	}

	/**
	 * Attempts to use the given address numbers to look up a match in the given
	 * list of address/port data. For each match found, it is compared with
	 * <code>bestMatch</code> as via <code>getBestMatch()</code>.
	 *
	 * @param address1       an address number to use in the lookup
	 * @param address2       another address number to use in the lookup; may be null
	 * @param addressAppsList a list of address/app data to search
	 * @param bestMatch      an existing "best match" application to compare with
	 * @return the application successfully matched, "best match", or null if there is no address match and no previous best match
	 */
	public static PrioritizedCustomApplication matchAddress(Ipv4Address address1,
	                                                        Ipv4Address address2,
	                                                        List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>> addressAppsList,
	                                                        PrioritizedCustomApplication bestMatch) {

		if ((address1 == null) && (address2 == null)) {
			return bestMatch;
		}

		// because it is possible for the address list to contain an item with lower priority than <bestMatch>, set an upper bound for priority based on <bestMatch>
		int bestPriority = (bestMatch != null) ? bestMatch.getPriority() : Integer.MAX_VALUE;

		// iterate through address/app data
		for (ImmutablePair<IpAddressRange, PrioritizedCustomApplication> entry : addressAppsList) {
			PrioritizedCustomApplication nextApp = entry.getSecond();

			// use previous best-match priority to short circuit this loop (assumes address ranges are maintained in the list sorted by priority)
			if (nextApp.getPriority() >= bestPriority) {
				// Equal priority also stops the scan, so a tie keeps the existing bestMatch.
				return bestMatch;
			}

			IpAddressRange addressRange = entry.getFirst();
			// The first containing entry is returned without getBestMatch, which relies on the
			// list order. Within one entry, address1 is tested before address2.
			if ((address1 != null) && addressRange.contains(address1)) {
				return entry.getSecond();
			}
			if ((address2 != null) && addressRange.contains(address2)) {
				return entry.getSecond();
			}
		}

		return bestMatch;
	}

	/**
	 * Attempts to use the given port and address numbers (and optional protocol) to lookup a
	 * match in <code>protocolPortRangeAddressMap</code>. For each match found, it is compared
	 * with <code>bestMatch</code> as via <code>getBestMatch()</code>.
	 *
	 * @param portNumber              a port number to use in the lookup
	 * @param protocol                a protocol to use in the lookup; may be null
	 * @param address1                an address number to use in the lookup; may be null, but either address1 or address2 must be non-null
	 * @param address2                another address number to use in the lookup; may be null, but either address1 or address2 must be non-null
	 * @param protocolPortRangeAddressMap  a map of protocol/port/address/application data to search
	 * @param bestMatch               an existing "best match" application to compare with
	 * @return the application successfully matched, "best match", or null if there is no port + address match and no previous best match
	 */
	public static PrioritizedCustomApplication matchPortRangeAndAddress(Integer portNumber,
	                                                                    Integer protocol,
	                                                                    Ipv4Address address1,
	                                                                    Ipv4Address address2,
	                                                                    Map<StandardIpProtocol, RangeMap<Integer, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>>> protocolPortRangeAddressMap,
	                                                                    PrioritizedCustomApplication bestMatch) {
		if ((portNumber == null) || ((address1 == null) && (address2 == null)) || (protocolPortRangeAddressMap == null)) {
			return bestMatch;
		}

		StandardIpProtocol ipProtocol = (protocol == null) ? null : StandardIpProtocol.getEnumOrNullForValue(protocol);
		if (ipProtocol == null) {
			return bestMatch;
		}

		RangeMap<Integer, List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>>> portRangeAddressMap = protocolPortRangeAddressMap.get(ipProtocol);
		if (portRangeAddressMap == null) {
			return bestMatch;
		}

		List<ImmutablePair<IpAddressRange, PrioritizedCustomApplication>> addressAppsList = portRangeAddressMap.get(portNumber);
		if (addressAppsList == null) {
			return bestMatch;
		}
		// Unlike the range-map variant, the addresses for a port are searched as an ordered list
		// with early exit.
		return matchAddress(address1, address2, addressAppsList, bestMatch);
	}

	/**
	 * Return the <code>PrioritizedCustomApplication</code> with the highest priority
	 */
	public static PrioritizedCustomApplication getBestMatch(PrioritizedCustomApplication match1,
	                                                        PrioritizedCustomApplication match2) {
		if (match1 == null) {
			return match2;
		}
		if (match2 == null) {
			return match1;
		}
		// The lower number wins; for example, priorities 3 and 5 return the application with 3. A
		// tie returns match2.
		return (match1.getPriority() < match2.getPriority()) ? match1 : match2;
	}

}

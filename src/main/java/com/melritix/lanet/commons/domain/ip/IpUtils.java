/*
 * Static helpers for IP address work: parsing IPv4 and IPv6 address, range and subnet strings into
 * IpAddressRange values, choosing a display name for an address, iterating an IPv4 span, and
 * merging a range into a set of ranges. A shared IpAddressSet of the three RFC 1918 private IPv4
 * blocks is built once at class load. The methods share no mutable state, and the parse methods
 * report text they cannot read with ParseException.
 */
package com.melritix.lanet.commons.domain.ip;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.LongStream;

public class IpUtils
{
    private static final IpAddressSet privateIpAddressSet;
    
    static
    {
    	// create the address set
        List<IpAddressRange> ranges = new ArrayList<>();
        
        // add the standard ranges (as per RFC1918)
        ranges.add(IpAddressRange.newIpRangeInstance(new Ipv4Address("10.0.0.0"), new Ipv4Address("10.255.255.255")));
        ranges.add(IpAddressRange.newIpRangeInstance(new Ipv4Address("172.16.0.0"), new Ipv4Address("172.31.255.255")));
        ranges.add(IpAddressRange.newIpRangeInstance(new Ipv4Address("192.168.0.0"), new Ipv4Address("192.168.255.255")));
        
        privateIpAddressSet = new IpAddressSet(ranges);
    }
    
    public static IpAddressSet getPrivateIpAddressSet()
    {
    	return privateIpAddressSet;
    }

    private IpUtils()
	{
		// non-instantiable utility class
	}

	public static IpAddressRange parseIpv6AddressRangeStringToValue(String valueString) throws ParseException
	{
		ValidationUtils.checkEmptyString(valueString);
        
        IpAddressRange result = null;
		
		// Exactly one hyphen selects the start-end form; text with two or more hyphens falls
		// through to the slash and single-address branches instead.
		int charPos = valueString.indexOf("-");
        if (charPos > -1 && valueString.indexOf("-", charPos + 1) == -1)
        {
        	String[] rangeParts = valueString.split("-");
        	// A trailing hyphen, as in "::1-", leaves one part because split drops trailing empty
        	// strings, so result stays null and the final check throws.
        	if (rangeParts.length == 2)
        	{
        		Ipv6Address[] rangePartsValues = new Ipv6Address[rangeParts.length];
        		rangePartsValues[0] = Ipv6Address.parse(rangeParts[0]);
        		rangePartsValues[1] = Ipv6Address.parse(rangeParts[1]);
        		// An end below the start, such as ::9-::1, also leaves result null and ends in the
        		// ParseException below.
        		if (rangePartsValues[1].compareTo(rangePartsValues[0]) >= 0)
        		{
        			result = IpAddressRange.newIpRangeInstance(rangePartsValues[0], rangePartsValues[1]);
	            }
        	}
        }
        else if (valueString.indexOf("/") > -1)
        {
        	String[] rangeParts = valueString.split("/");
        	if (rangeParts.length == 2)
        	{
        		try
        		{	        			
        			IpAddress ipAddress = Ipv6Address.parse(rangeParts[0]);
	        		int maskBits = Integer.parseInt(rangeParts[1]);
	        		// Accepts prefix lengths from 0 up to the address's getMaxBits; the
	        		// ParseException thrown otherwise is not a NumberFormatException, so it leaves
	        		// the try block unchanged.
	        		if (maskBits >= 0 && maskBits <= ipAddress.getMaxBits())
	        		{
	        			result = IpAddressRange.newIpSubnetInstance(ipAddress, (short)maskBits);
	        		}
	        		else
	        		{
	        			throw new ParseException("Subnet mask value is out of range: " + maskBits);        		
	        		}
        		}
        		catch (NumberFormatException nfe)
	        	{
        			throw new ParseException("Subnet mask could not be parsed: " + rangeParts[1]);
	        	}
                    }
        }
        else
        {
        	// Any failure parsing a bare address is rewrapped as a ParseException carrying the
        	// input text.
        	try
        	{
        		IpAddress ipAddress = Ipv6Address.parse(valueString);
            		result = IpAddressRange.newIpAddressInstance(ipAddress);           		
        	}
		    	catch (Exception e)
            {
		    		throw new ParseException("Could not parse single value ipv6 address from " + valueString);
            }
        }

        if (result == null)
        {
            throw new ParseException("String could not be parsed: " + valueString);
	    }           
        
        return result;
	}

	/**
	 * Group 1 is the start address; at most one optional group matches: 2 a full end address after
	 * '-', 3 a last octet after '-', 4 a one- or two-digit prefix length after '/', 5 a dotted
	 * mask after '/'.
	 */
	public static final Pattern IPV4_RANGE_PATTERN = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})(?:(?:\\-(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}))|(?:\\-(\\d{1,3}))|(?:\\/(\\d{1,2}))|(?:\\/(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})))?");
	
    public static IpAddressRange parseIpv4AddressRangeStringToValue(String valueString) throws ParseException
    {
    	ValidationUtils.checkEmptyString(valueString);
    	
   		Matcher patternMatcher = IPV4_RANGE_PATTERN.matcher(valueString);
   		// matches requires the whole string to fit, so a three-digit prefix such as "/128" fails
   		// here rather than in the mask range check.
   		if (!patternMatcher.matches())
        {
   			throw new ParseException("Cannot parse valueString");        	
        }
   		
   		IpAddress start = Ipv4Address.parse(patternMatcher.group(1));
   		IpAddress end = null;
   		Short maskBits = null;
   		if (patternMatcher.group(2) != null)
   		{
   			end = Ipv4Address.parse(patternMatcher.group(2));
   		}
   		else if (patternMatcher.group(3) != null)
   		{
   			// init end with start, change only the last item
   			String s = start.getIpv4Address().getDisplayName().substring(0, start.getDisplayName().lastIndexOf(".")) + "." + patternMatcher.group(3);
   			end = Ipv4Address.parse(s);
   		}
   		else if (patternMatcher.group(4) != null)
   		{
   			maskBits = Short.valueOf(patternMatcher.group(4));
   		}
        else if (patternMatcher.group(5) != null)
   		{
            IpAddress wildcardAddress = Ipv4Address.parse(patternMatcher.group(5));
            // Returns at once, so the start-before-end check below does not apply to the
            // dotted-mask form.
            return IpAddressRange.newIpWildcardInstance(start, wildcardAddress);
   		}
   		
   		// Only the hyphen forms set end; with no suffix both end and maskBits stay null and
   		// newIpRangeInstance receives a null end.
   		if (end != null && start.compareTo(end) > 0)
   		{
   			throw new ParseException("not a valid ip range");
   		}
   		else if (maskBits == null)
   		{
   			return IpAddressRange.newIpRangeInstance(start, end);
   		}
   		else
   		{
   			int maxMaskBits = start.getMaxBits();
   			// Group 4 allows up to 99, so values such as /40 reach this check and are rejected
   			// when above start.getMaxBits().
   			if (maskBits.shortValue() >= 0 && maskBits.shortValue() <= maxMaskBits)
   			{
   				return IpAddressRange.newIpRangeWithMaskInstance(start, end, maskBits);
   			}
   			else
   			{
   				throw new ParseException("maskBits is not a valid value: " + maskBits + " <= " + start.getMaxBits());
   			}
   		}
    }
    
    public static List<IpAddressRange> parseAddressOrRangeStringList(List<String> addressOrRangeStringList) throws ParseException
    {
    	List<IpAddressRange> rangeList = new ArrayList<>();   
    	
    	// Stops at the first string that fails to parse, letting its exception propagate with no
    	// partial list; results keep the input order.
    	for (String addressOrRange : addressOrRangeStringList)
    	{
    		IpAddressRange range = IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, addressOrRange);
    		rangeList.add(range);
    	}
    	
    	return rangeList;
    }
    
    public static String getIpNameIgnoreClientPreferences(IpAddress ipAddress, String dnsName, boolean useNullForNoMatch, IpAddressProperties ipAddressProperties)
    {
        if (ipAddress == null)
        {
            throw new IllegalArgumentException("ipAddress is null");
        }
        
        // The name configured for the address wins and the DNS name is only a fallback; empty or
        // "?" from either source counts as no name, so with no common name, dnsName "?" and
        // useNullForNoMatch false the result is the formatted address.
        String result = ipAddressProperties.getCommonName( new MappingAddress(ipAddress));
        if (result == null)
        {
            result = dnsName;
        }
        
        if (result == null || result.equals("") || result.equals("?"))
        {
            if (useNullForNoMatch)
            {
                result = null;
            }
            else
            {
                result = ipAddress.format();
            }
        }
        
        return result;
    }
    
    /**
     * Returns an iterator over the range defined by the provided ip address. The range is inclusive, i.e. first is returned
     * first and last is returned last.
     * 
     * @param from the first address to be returned in the range
     * @param to the last address to be returned in the range
     * @return an iterator over all ip addresses in the specified range
     */
    public static Iterator<Ipv4Address> ipv4AddressIterator(Ipv4Address from, Ipv4Address to)
    {    
        ValidationUtils.checkNull(from);
        ValidationUtils.checkNull(to);

        long fromValue = from.getValue() & 0xFFFFFFFFL;
        long toValue = to.getValue() & 0xFFFFFFFFL;

        Iterator<Long> valueIterator =
            LongStream.rangeClosed(fromValue, toValue).iterator();

        return CollectionUtils.convert(valueIterator, value -> new Ipv4Address(value.intValue()));
    }
    
    public static void addNewRangeToRangeSet(Set<IpAddressRange> rangeSet, IpAddressRange toAdd)
    {
        ValidationUtils.checkNull(rangeSet);
        
        if (toAdd == null) return;
        
        if (rangeSet.isEmpty())
        {
            rangeSet.add(toAdd);
        }
        else
        {
            // Iterating a copy lets the second loop remove from rangeSet without disturbing the
            // iteration.
            Set<IpAddressRange> tempSet = new HashSet<>();
            tempSet.addAll(rangeSet);
            
            // nothing to add if an existing range already covers the new one
            for (IpAddressRange range : tempSet)
            {
                if (range.contains(toAdd))
                {
                    return;
                }
            }
            
            // Drops every existing range that toAdd covers; ranges that only partly overlap toAdd
            // are kept alongside it.
            for (IpAddressRange range : tempSet)
            {
                if (toAdd.contains(range))
                {
                    rangeSet.remove(range);
                }
            }
            rangeSet.add(toAdd);
        }
    }
}

package com.melritix.lanet.server.core.discoverymanager.netferret;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.logikos.discovery.factory.AtiEntityOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OsVersionParser
{
	private static final Logger LOGGER = LogManager.getLogger();

	public OsVersionParser() {
	}

	/**
	 * Parsing OS version from the shipment object
	 *
	 * @param osEntity The OS entity order from where the OS version string is obtained
	 * @param vendor The Vendor object
	 * @param sysDesc The system description, used as a fallback source of the version string
	 * @return OS The OS object which was successfully parsed from the version string
	 */
	public static OS parse(AtiEntityOrder osEntity, Vendor vendor, String sysDesc)
	{

		ValidationUtils.checkNull(osEntity);
		ValidationUtils.checkNull(vendor);

		// A missing version becomes "Unknown OS". The ExtremeNetworks branch tests for this exact
		// text.
		String osVersionString = NetFerretParsingUtils.extractStringOrDefault(osEntity, "version", "Unknown OS");
		// checking if the OS version string contains extra information and parsing it
        OS os = null;
		try 
		{
	        if ("Cisco".equalsIgnoreCase(vendor.getVendorName())) 
	        {
	        	// Cisco strings are cut at the first comma. For example, "15.2(4)E, RELEASE"
	        	// becomes "15.2(4)E".
	        	int endIndex = osVersionString.indexOf(",");
	        	String ciscoOsVersionString = (endIndex != -1) ? osVersionString.substring(0, endIndex) : osVersionString;
	            os = CiscoOS.parse(ciscoOsVersionString);
	        } else if ("ExtremeNetworks".equalsIgnoreCase(vendor.getVendorName()) && (osVersionString.equals("Unknown OS")) && (sysDesc != null)) {
	        	String[] arrayWithVersionString = sysDesc.split ("(?i)version");
	        	if (arrayWithVersionString.length == 2) {
	        		String versionString = arrayWithVersionString[1].trim().split(" ")[0];
	        		String [] versionStringParts = versionString.split("\\."); 
	        		if (versionStringParts.length == 4) { // 4 parts in the version number
	        			osVersionString = versionString;
	        		}
	        	}
	        }
		} catch (ParseException e) {
			LOGGER.warn("Unable to properly parse cisco os string: " + osVersionString);
		}

        // A ParseException, or any vendor other than Cisco, leaves os null, so BaseOS parses the
        // string, which may have been replaced by the fallback above.
        if (os == null) {
        	os = BaseOS.parse(vendor, osVersionString);
        }
		return os;
	}
}

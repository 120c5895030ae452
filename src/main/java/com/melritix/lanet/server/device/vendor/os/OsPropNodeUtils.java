/*
 * Converts an operating-system version between an OS object and a PropNode. setOS writes each
 * version field and also the full versionString. getOS prefers re-parsing versionString through
 * BaseOS.parse when a vendor is given; otherwise it reads the separate fields and hands them to
 * restoreLegacyVendorOS, which picks an OS subclass by a case-insensitive match on the vendor
 * name. A node written by setOS is therefore normally read back through the versionString path.
 */
package com.melritix.lanet.server.device.vendor.os;

import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.os.BaseOS;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.device.vendor.os.JuniperOS;
import com.melritix.lanet.commons.device.vendor.os.MerakiOS;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.os.PanOS;
import com.melritix.lanet.commons.device.vendor.os.SilverPeakOS;
import com.melritix.lanet.commons.device.vendor.os.ViptelaOS;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OsPropNodeUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    public static OS getOS(PropNode osNode, Vendor vendor) {

        // Defaults for absent keys: major and minor fall back to 0, the other parts to null.
        int majorNumber = 0;
        int minorNumber = 0;
        String indivNumber = null;
        Integer newFeatureVersion = null;
        String newFeatureIdentifier = null;
        String indivNumberSuffix = null;

        OS os = null;

        // Both conditions are needed for the parse path: with a null vendor, a stored
        // versionString is ignored and the field path builds a plain BaseOS.
        if (osNode.hasString("versionString") && vendor != null) {
            String versionString = osNode.getString("versionString");
            os = BaseOS.parse(vendor, versionString);
        } else {

            if (osNode.hasInt("majorNumber")) {
                majorNumber = osNode.getInt("majorNumber");
            }
            if (osNode.hasInt("minorNumber")) {
                minorNumber = osNode.getInt("minorNumber");
            }
            // indivNumber may be stored as an int or as a string; an int such as 3 becomes "3".
            // The string check runs second, so a string value wins if both checks report true.
            if (osNode.hasInt("indivNumber")) {
                indivNumber = "" + osNode.getInt("indivNumber");
            }
            if (osNode.hasString("indivNumber")) {
                indivNumber = osNode.getString("indivNumber");
            }
            if (osNode.hasInt("newFeatureVersion")) {
                newFeatureVersion = osNode.getInt("newFeatureVersion");
            }
            if (osNode.hasString("indivNumberSuffix")) {
                indivNumberSuffix = osNode.getString("indivNumberSuffix");
            }
            if (osNode.hasString("newFeatureIdentifier")) {
                newFeatureIdentifier = osNode.getString("newFeatureIdentifier");
            }

            // vendor may still be null here; restoreLegacyVendorOS handles that case first.
            os = restoreLegacyVendorOS(vendor, majorNumber, minorNumber, indivNumber, newFeatureVersion, newFeatureIdentifier, indivNumberSuffix);
        }

        return os;
    }

    /**
     * os must be non-null. Every field is written, so getOS can use either path on the result.
     */
    public static void setOS(OS os, PropNode osNode) {

        osNode.putInt("majorNumber", os.getMajorNumber());
        osNode.putInt("minorNumber", os.getMinorNumber());
        osNode.putString("indivNumber", os.getIndivNumber());
        osNode.putString("indivNumberSuffix", os.getIndivNumberSuffix());
        osNode.putString("newFeatureIdentifier", os.getNewFeatureIdentifier());
        // Skipped when null, so the key stays absent and getOS leaves newFeatureVersion null
        // instead of reading a number.
        if (os.getNewFeatureVersion() != null) {
            osNode.putInt("newFeatureVersion", os.getNewFeatureVersion());
        }
        // getOS checks this key before any individual field, so when a vendor is supplied it takes
        // precedence over the values written above.
        osNode.putString("versionString", os.getVersionString());
    }

    private static OS restoreLegacyVendorOS(Vendor vendor, int majorNumber, int minorNumber, String indivNumber, Integer newFeatureVersion, String newFeatureIdentifier, String indivNumberSuffix) {
        // A null vendor is handled before the name checks, because those checks call getVendorName
        // on the vendor.
        if (vendor == null) {
            return new BaseOS(majorNumber, minorNumber, indivNumber, indivNumberSuffix, newFeatureIdentifier, newFeatureVersion, null);
        } else if (vendor.getVendorName().equalsIgnoreCase("Cisco")) {
            return new CiscoOS(majorNumber, minorNumber, indivNumber, indivNumberSuffix, newFeatureIdentifier, newFeatureVersion, null);
        } else if (vendor.getVendorName().equalsIgnoreCase("Juniper")) {
            return new JuniperOS(majorNumber, minorNumber, indivNumber, indivNumberSuffix, newFeatureIdentifier, newFeatureVersion, null);
        } else if (vendor.getVendorName().equalsIgnoreCase("Viptela")) {
            // The Viptela, PaloAlto, SilverPeak and Meraki constructors take only major, minor and
            // indivNumber, so indivNumberSuffix, newFeatureIdentifier and newFeatureVersion are
            // dropped for these vendors.
            return new ViptelaOS(majorNumber, minorNumber, indivNumber, null);
        } else if (vendor.getVendorName().equalsIgnoreCase("PaloAlto")) {
            return new PanOS(majorNumber, minorNumber, indivNumber, null);
        } else if (vendor.getVendorName().equalsIgnoreCase("SilverPeak")) {
            return new SilverPeakOS(majorNumber, minorNumber, indivNumber, null);
        } else if (vendor.getVendorName().equalsIgnoreCase("Meraki")) {
            return new MerakiOS(majorNumber, minorNumber, indivNumber, null);
        }
        // Any vendor name not matched above falls back to a BaseOS that keeps all the fields.
        return  new BaseOS(majorNumber, minorNumber, indivNumber, indivNumberSuffix, newFeatureIdentifier, newFeatureVersion, null);
    }
}

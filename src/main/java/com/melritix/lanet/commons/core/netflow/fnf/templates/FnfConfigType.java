/*
 * Classifies a device into a flow configuration type. parse first checks the product's object OID
 * against a fixed Catalyst 9000 set, then applies regular expressions to the lower-cased model
 * name, and otherwise defaults to STANDARD. The lookups by ordinal and by display name also fall
 * back to STANDARD instead of failing. main reads a products MIB file line by line, builds a Cisco
 * VendorProduct for each OBJECT IDENTIFIER definition and logs the type that parse assigns to it.
 */
package com.melritix.lanet.commons.core.netflow.fnf.templates;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.FileManagement;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.dynamic.DynamicVendorMap;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.commons.domain.device.DeviceType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Flow configuration types for individual device types.
 * By default, this is <code>STANDARD</code>.
 */
public enum FnfConfigType implements Labeled, Serializable {

    /**
     * typeFromOrdinal resolves by declaration order, so these constants have ordinals 0 to 4 with
     * CAT9000 last; inserting or reordering constants changes which type a stored ordinal maps to.
     */
    CAT3850("Catalyst 3850", "Catalyst 3850 Series Switches"),
    CAT4500("Catalyst 4500", "Catalyst 4500 Series Switches"),
    CAT6500("Catalyst 6500", "Catalyst 6500 Series Switches"),
    STANDARD("Standard", "The Standard Flow Configuration Type"),
    CAT9000("Catalyst 9000", "Catalyst 9000 Series Switches");

    private final static Logger LOGGER = LogManager.getLogger();

    // Object OIDs treated as the Catalyst 9000 series
    private static final Set<Oid> CAT_9K_OBJECT_OID_SET = CollectionUtils.toImmutableSet(
            SnmpValues.ciscoProductsMib.getOid().append(197),
            SnmpValues.ciscoProductsMib.getOid().append(198),
            SnmpValues.ciscoProductsMib.getOid().append(2494));

    /**
     * Display name, such as "Catalyst 3850". typeFromName compares against this field, not against
     * the constant name, so "CAT3850" resolves to STANDARD.
     */
    private final String name;
    private final String description;

    private FnfConfigType(String name)
    {
        this(name, "");
    }

    private FnfConfigType(String name, String description)
    {
        this.name = name;
        this.description = description;
    }

    /**
     * @return <code>STANDARD</code> as the default value
     */
    public static FnfConfigType defaultType() {
        return STANDARD;
    }


    /**
     *
     * @param ordinal of type
     * @return type matching ordinal, or default type if the ordinal is somehow wrong.
     */
    public static FnfConfigType typeFromOrdinal(int ordinal)
    {
        // Out-of-range input such as -1 or 5 finds no match and returns STANDARD.
        for (FnfConfigType type : values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }

        return defaultType();
    }

    /**
     *
     * @param name of type
     * @return type matching name, or default type if the name is null or not found
     */
    public static FnfConfigType typeFromName(String name)
    {
        if(name == null) return defaultType();

        for (FnfConfigType type : values())
        {
            // The argument is trimmed but matched case-sensitively: " Catalyst 6500 " gives
            // CAT6500, while "catalyst 6500" falls through to STANDARD.
            if (type.name.equals(name.trim())) {
                return type;
            }
        }

        return defaultType();
    }

    /**
     * @return the names of individual types
     */
    public static String[] names()
    {
        String [] names = new String[values().length];

        // Entries follow declaration order, so names()[i] is the display name of the type with
        // ordinal i.
        for (int i = 0; i < FnfConfigType.values().length; i++) {
            names[i] = FnfConfigType.values()[i].getDisplayName();
        }

        return names;
    }

    /**
     * @return the description of the type
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the name of the type
     */
    @Override
    public String getDisplayName() {
        return name;
    }

    /**
     * Parse the vendor product to match device type
     * @param vendorProduct from device discovery
     * @return the {@link FnfConfigType} based on model number
     */
    public static FnfConfigType parse(VendorProduct vendorProduct)
    {
        return parseInternal(vendorProduct);
    }

    private static FnfConfigType parseInternal(VendorProduct vendorProduct) {

        // The OID test runs first, so a product in this set is CAT9000 whatever its model text
        // says.
        if (CAT_9K_OBJECT_OID_SET.contains(vendorProduct.getObjectOID())) {
            return CAT9000;
        }

        FnfConfigType configType = defaultType();

        String lowercaseModel = vendorProduct.getModel().toLowerCase();
        // The leading .* is greedy, so the last "cat" in the model is used. The alternation tries
        // "cat" first, \D* then skips the rest of the word and any separators, and group 2 starts
        // at the first digit. Example: "Catalyst 4500-X" becomes "catalyst 4500-x", group 2 is
        // "4500-x", and the result is CAT4500. With no digit after "cat", group 2 is empty and
        // none of the patterns below matches.
        String catRegEx = "^.*(cat|catalyst)\\D*(.*)$"; // models containing 'cat' or 'catalyst'
        Pattern p = Pattern.compile(catRegEx);
        Matcher m = p.matcher(lowercaseModel);
        if (m.matches()) {
            // The three checks are not chained with else, but each needs a different first
            // character (3, 4 or 6), so at most one can match.
            String modelNumber = m.group(2).trim();
            String cat3850 = "^385(.*)$";
            String cat4500 = "^45(.*)$";
            // Matches numbers starting with "6k" or "65", e.g. "6509-e" or "6k-sup720".
            String cat6500 = "^6(k|5)(.*)$";

            p = Pattern.compile(cat3850);
            m = p.matcher(modelNumber);
            if (m.matches()) {
                configType = CAT3850;
            }

            p = Pattern.compile(cat4500);
            m = p.matcher(modelNumber);
            if (m.matches()) {
                configType = CAT4500;
            }

            p = Pattern.compile(cat6500);
            m = p.matcher(modelNumber);
            if (m.matches()) {
                configType = CAT6500;
            }

        } else { // check for model names of the form ciscowsc65xx
            // Needs exactly two digits after "ciscowsc65": "ciscowsc6509" gives CAT6500, while
            // "ciscowsc65" on its own stays STANDARD.
            String cat6500Regex2 = "^.*(ciscowsc65)\\d\\d(.*)$";
            p = Pattern.compile(cat6500Regex2);
            m = p.matcher(lowercaseModel);
            if (m.matches()) {
                configType = CAT6500;
            }
        }

        return configType;
    }


    /**
     * Utility main that reads the products of a Cisco products MIB file and logs their configuration types.
     */
    public static void main(String... args) {


        Log4jUtils.configureConsoleAppender();

        File productsMib = new File("C:\\dev\\sdf\\modules\\SDFClient\\device-discovery-config\\vendor\\CISCO-PRODUCTS-MIB.my");

        // Marker that identifies product definition lines in the MIB text.
        String productLineId = "OBJECT IDENTIFIER ::=";

        BufferedReader br;
        try {
            br = new BufferedReader(new FileReader(productsMib));

            String line;
            while ((line = br.readLine()) != null) {

                if (line.contains(productLineId)) {
                    // Splits on single whitespace characters and takes the first token as the
                    // product name; a line that starts with whitespace yields an empty first
                    // token.
                    String [] productLine = line.split("\\s");
                    if (productLine.length > 0) {
                        String product = productLine[0];
                        String displayName= "";
                        String description = "test description";
                        DeviceType type = DeviceType.ROUTER;
                        Oid objectOID = null;

                        File parentVendorDirectory = new File(FileManagement.getAppResourceDir() + "/lanet", "device-discovery-config");
                        File allVspFilesDirectory = new File(parentVendorDirectory, "vendor");
                        DynamicVendorMap vendorMap = new DynamicVendorMap();
                        // initVendorMap has to run before the static getVendor lookup so that
                        // "Cisco" can be found; here the map is rebuilt from the vendor directory
                        // for each product line.
                        vendorMap.initVendorMap(allVspFilesDirectory);
                        Vendor cisco = DynamicVendorMap.getVendor("Cisco");
                        VendorProduct vendorProduct = new VendorProduct(cisco, product, displayName, description, type, objectOID);

                        // get the configuration type
                        FnfConfigType newType = FnfConfigType.parseInternal(vendorProduct);
                        // Logs lines of the form "CAT6500 --> productName", using the constant's
                        // name rather than its display name, because toString is not overridden.
                        LOGGER.info(newType + " --> " + product);
                    }
                }
            }

            br.close();

        } catch (FileNotFoundException e) {
            LOGGER.error("", e);
        } catch (IOException e) {
            LOGGER.error("", e);
        }
    }
}

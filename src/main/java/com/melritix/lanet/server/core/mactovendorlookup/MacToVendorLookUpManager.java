/*
 * Loads a vendor table from the oui.txt resource next to this class and answers which vendor owns
 * the first three bytes of a MAC address. The constructor reads the whole file once into an
 * immutable map keyed by the 24-bit OUI, so lookups only read shared state. A shutdown
 * synchronizer guards each lookup: close stops new lookups and waits only when its own shutdown
 * call reports true, and later lookups throw IllegalStateException.
 */
package com.melritix.lanet.server.core.mactovendorlookup;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.concurrent.ShutdownSynchronizer;
import com.melritix.lanet.commons.domain.lan.MacAddress;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class loads Mac OUI address file and thread safely provides lookup mechanism to convert
 * MacAddress (first three bytes OUI) to Company Name. 
 *
 */
@Immutable
@ThreadSafe
public class MacToVendorLookUpManager {

    public final static String VENDOR_APPLE = "Apple, Inc.";
        
    private static final Logger LOGGER = LogManager.getLogger();
    private static final String MANAGER_CLOSED = "Mac Address To Vendor Lookup Manager is closed";
    
    private static final String OUI_FILE = "oui.txt";
    
    private final ShutdownSynchronizer shutdownSynchronizer = new ShutdownSynchronizer();    

    /**
     * Keys are OUIs as ints in the range 0 to 0xFFFFFF, matching what getOui returns.
     */
    private final ImmutableMap<Integer, String> ouiToCompanyNameMap;
    
    public MacToVendorLookUpManager() throws Exception{
        ouiToCompanyNameMap = loadOuiFile();
    }
    
    private ImmutableMap<Integer, String> loadOuiFile() throws Exception {
        ImmutableMapBuilder<Integer, String> mapBuilder = new ImmutableMapBuilder<>();
        try {            
            // A relative resource name, so it is resolved inside this class's package on the
            // classpath.
            InputStream inputStream = MacToVendorLookUpManager.class.getResourceAsStream(OUI_FILE);
            if (inputStream == null) {
                throw new FileNotFoundException("Resouce file not found: " + OUI_FILE);
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            while ((line = br.readLine()) != null) {                                
                // Only lines with the "(base 16)" marker carry a hex OUI; all other lines are
                // skipped.
                if (line.contains("(base 16)"))
                    parseAndUpdateMap(line, mapBuilder);
            }
            inputStream.close();
        }catch(Exception e){
            LOGGER.error("Failed to load oui file: " + OUI_FILE, e);
            throw e;
        }
        return mapBuilder.freeze();
    }
    
    /**
     * A line such as "9C8E99   (base 16)   VendorName" is split on the marker, giving key 0x9C8E99
     * and value "VendorName". If the hex part does not parse, or nothing follows the marker so the
     * split returns one element, the exception is logged and rethrown, which aborts the whole load
     * and the constructor.
     */
    private static void parseAndUpdateMap(String line, ImmutableMapBuilder<Integer, String> mapBuilder) 
            throws Exception {
        try{
            String[] subStrings = line.split("\\(base 16\\)");
            Integer oui = Integer.parseInt(subStrings[0].trim(), 16);            
            // Vendor names repeat across many OUIs, so interning keeps one string per name.
            mapBuilder.put(oui, subStrings[1].trim().intern());
            return;
        }catch(Exception e){
            LOGGER.error("Error parsing file.", e);
            throw e;
        }
    }

    public String lookup(MacAddress macAddress){
        if (macAddress == null) {
            return null;
        }

        // Once closed, acquire fails and lookups throw instead of returning null, which is
        // reserved for a null address.
        if (!shutdownSynchronizer.acquire()) {
            throw new IllegalStateException(MANAGER_CLOSED);
        }
        try{
            int oui = getOui(macAddress);
            return ouiToCompanyNameMap.get(oui);                  
        }
        finally{
            shutdownSynchronizer.release();
        }        
    }
    
    public void close() {
        if (shutdownSynchronizer.shutdown()) {
            shutdownSynchronizer.waitForShutdown();
        }
    }
        
    /**
     * Example: for 9C:8E:99:00:00:00, shifting right by 24 leaves 0x9C8E99, which is 10260121.
     */
    private static int getOui(MacAddress macAddress){
        long value = macAddress.getValue();
        // The OUI is the upper three bytes of the 48-bit address
        return (int)(value >> 24); 
    }
    
    /**
     * Prints the OUI parsed from the hex string next to the one getOui extracts, so the two
     * numbers can be compared, then looks up one address and prints its vendor.
     */
    public static void main(String[] args) throws Exception {
        MacAddress mac1 = new MacAddress("9C:8E:99:00:00:00");
        String oui = "9C8E99";
        Integer ouiValue = Integer.parseInt(oui, 16);
        int ouiValue1 = getOui(mac1);
              
        System.out.println(ouiValue +":"+ouiValue1);
    
        MacToVendorLookUpManager manager = new MacToVendorLookUpManager();
        MacAddress macAddress = new MacAddress("b8:f6:b1:10:27:c1");
        String company = manager.lookup(macAddress);
        System.out.println(company);    
        
        Thread.sleep(1000000);
    }

}

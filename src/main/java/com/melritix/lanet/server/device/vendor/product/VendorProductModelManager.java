/*
 * Compiles every MIB file in a vendor directory into an in-memory SMI repository when constructed.
 * It records which module names each file produced, so that deletions reported through
 * settingsChanged can unload exactly those modules, while updates trigger a recompile of the whole
 * directory. The SmiManager is also installed as SNMP4J's global OID and variable text format, and
 * getVendorProduct depends on this: it formats an object OID through that format and treats a
 * dot-free result as the model name. The concurrent file-to-modules map is shared by loading,
 * deletion and close.
 */
package com.melritix.lanet.server.device.vendor.product;

import com.melritix.commons.io.FileUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.device.vendor.Vendor;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.device.DeviceType;
import com.melritix.lanet.node.settings.NodeDeviceDiscoverySettingsServiceImpl;
import com.melritix.lanet.server.core.settings.DeviceDiscoverySettingsChangeListener;
import com.snmp4j.smi.CompilationResult;
import com.snmp4j.smi.NamedInputStream;
import com.snmp4j.smi.SmiManager;
import com.snmp4j.smi.util.MemRepositoryDriver;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.smi.OID;

public class VendorProductModelManager implements ProductModelManager, DeviceDiscoverySettingsChangeListener {
    private static final Logger LOGGER = LogManager.getLogger();

    private final FileLocations fileLocations;
    private final SmiManager smiManager;
    /**
     * Key is the file name reported by a compilation result; value is the module names compiled
     * from it. Refreshed on each load, trimmed by deletions, emptied by close.
     */
    private final Map<String, List<String>> mibFileToModuleNamesMap = new ConcurrentHashMap<>();

    public VendorProductModelManager(FileLocations fileLocations) {
        ValidationUtils.checkNull(fileLocations);
        this.fileLocations = fileLocations;
        // license key of the SMI compiler
        this.smiManager = new SmiManager("YOUR_SMI_LICENSE_KEY", new MemRepositoryDriver());
        // These are process-wide static settings, so after construction every SNMP4J OID and
        // Variable formatted anywhere uses this manager's loaded modules.
        SNMP4JSettings.setOIDTextFormat(smiManager);
        SNMP4JSettings.setVariableTextFormat(smiManager);

        LOGGER.debug("starting to load product mibs");
        // Load failures are caught and logged inside loadProductMibs, so construction still
        // completes even if no MIB compiles.
        loadProductMibs(fileLocations);
        LOGGER.debug("finished loading product mibs");
    }

    /**
     * Prefers the app-data copy of the vendor directory. Falls back to the installed resource copy
     * when the data directory is missing or holds no files at any depth; for example, an existing
     * but empty data directory returns the resource path. The fallback path is not checked for
     * existence here.
     */
    public static File getVendorDir(FileLocations fileLocations) {
        File netFerretRootDataDir = new File(fileLocations.getAppDataDir(), "device-discovery-config");
        File vendorResDataDir = new File(netFerretRootDataDir, "vendor");

        if (!vendorResDataDir.exists() || FileUtils.getFileCountRecursively(vendorResDataDir) <= 0) {
            File resourceDir = fileLocations.getAppResourceDir();
            File netFerretRootInstDir = new File(resourceDir, "device-discovery-config");
            return new File(netFerretRootInstDir, "vendor");
        }

        return vendorResDataDir;
    }

    private void loadProductMibs(FileLocations fileLocations) {
        try {
            File vendorDir = getVendorDir(fileLocations);

            List<CompilationResult> compilationResults = null;

            // If the chosen directory does not exist, nothing is compiled, compilationResults
            // stays null and only the already loaded module names are logged.
            if (vendorDir.exists() && vendorDir.isDirectory()) {
                // Only regular files directly in the directory are compiled; subdirectories are
                // skipped, although getVendorDir counts files recursively.
                File[] mibFiles = vendorDir.listFiles(pathname -> pathname.isFile());
                NamedInputStream[] files = new NamedInputStream[mibFiles.length];

                // If opening a file throws, the slots after it stay null, and the finally block
                // skips them.
                int i = 0;
                try {
                    for (File mibFile : mibFiles) {
                        files[i++] = new NamedInputStream(mibFile);
                    }

                    compilationResults = smiManager.compile(files, null, true, true, true);
                } finally {
                    // Streams are closed after compile has read them, or when opening or compiling
                    // fails. A close failure is logged and the rest are still closed.
                    for (NamedInputStream nis : files) {
                        if (nis == null) {
                            continue;
                        }
                        try {
                            nis.getInputStream().close();
                        } catch (Exception e) {
                            LOGGER.error("Unable to close file " + nis.getName(), e);
                        }
                    }
                }
            }

            if (compilationResults != null) {
                for (CompilationResult compilationResult : compilationResults) {
                    if (compilationResult.getFileName() != null && compilationResult.getModuleNames() != null) {
                        // A file compiled before keeps its entry; a changed module list is logged
                        // and then replaces the old one. Files gone from the directory keep their
                        // entries until a deletion is reported.
                        if (mibFileToModuleNamesMap.containsKey(compilationResult.getFileName()) &&
                                !mibFileToModuleNamesMap.get(compilationResult.getFileName()).equals(compilationResult.getModuleNames())) {
                            LOGGER.info("Module name has changed for file " + compilationResult.getFileName() + " from " + mibFileToModuleNamesMap.get(compilationResult.getFileName()) + " to " + compilationResult.getModuleNames());
                        }
                        mibFileToModuleNamesMap.put(compilationResult.getFileName(), compilationResult.getModuleNames());
                    }
                }
            }

            // Logs every module currently loaded in the repository, including ones from earlier
            // loads.
            for (String s : smiManager.getLoadedModuleNames()) {
                LOGGER.info(s);
            }
        } catch (Exception e) {
            LOGGER.error("unable to load product mibs", e);
        }
    }

    @Override
    public VendorProduct getVendorProduct(Oid objectOid, Vendor vendor) {
        ValidationUtils.checkNull(objectOid);
        ValidationUtils.checkNull(vendor);
        LOGGER.debug("getting vendor product for {}, {}", vendor, objectOid);
        // format goes through the global text format set in the constructor, so an OID covered by
        // a loaded MIB may come back as a name instead of numbers.
        OID translatedOid = new OID(objectOid.toIntegers());
        String modelNumber = translatedOid.format();
        VendorProduct vendorProduct;
        if (modelNumber.split("\\.").length > 1) {
            // can't identify model
            LOGGER.debug("vendor product is unknown, {}, {}", vendor, objectOid);
            vendorProduct = new VendorProduct(
                vendor, "Unknown",
                "Unknown Model",
                "Cannot identify this model",
                DeviceType.UNKNOWN,
                objectOid
            );
        } else {
            vendorProduct = new VendorProduct(vendor, modelNumber, modelNumber, modelNumber, DeviceType.ROUTER, objectOid);
        }
        return vendorProduct;
    }

    /**
     * For each deleted file, unloads every module recorded for it and drops its entry; names never
     * recorded are ignored. fileNames must be non-null.
     */
    private void deleteMibModules(List<String> fileNames) {
        for (String fileName : fileNames) {
            if (mibFileToModuleNamesMap.containsKey(fileName)) {
                for (String moduleName  : mibFileToModuleNamesMap.get(fileName)) {
                    smiManager.unloadModule(moduleName);
                }
                mibFileToModuleNamesMap.remove(fileName);
            }
        }
    }

    /**
     * Every argument except objectOID is null-checked, so callers may pass a null OID, as
     * VendorProductPropNodeUtils does when none is stored.
     */
    public static VendorProduct createVendorProduct(Vendor vendor, String model, String displayName, String description,
                                                    DeviceType type, Oid objectOID) {
        ValidationUtils.checkNull(vendor);
        ValidationUtils.checkNull(model);
        ValidationUtils.checkNull(displayName);
        ValidationUtils.checkNull(description);
        ValidationUtils.checkNull(type);
        return new VendorProduct(vendor, model, displayName, description, type, objectOID);
    }

    @Override
    public void close() {
        // Only clears the file-to-module mapping; modules stay loaded in the SmiManager, and later
        // deletions can no longer find them to unload.
        mibFileToModuleNamesMap.clear();
    }

    @Override
    public void settingsChanged(final Map<NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType, List<String>> changedSettings) {
        if (changedSettings.containsKey(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.VENDOR_FILES_DELETED)) {
            List<String> fileNames = changedSettings.get(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.VENDOR_FILES_DELETED);
            deleteMibModules(fileNames);
        }

        if (changedSettings.containsKey(NodeDeviceDiscoverySettingsServiceImpl.DiscoverySettingsType.VENDOR_FILES_UPDATED)) {
            loadProductMibs(fileLocations);
        }
    }
}

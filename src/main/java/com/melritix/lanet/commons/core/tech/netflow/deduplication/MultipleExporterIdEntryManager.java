package com.melritix.lanet.commons.core.tech.netflow.deduplication;

import com.melritix.commons.encoding.EncodingException;
import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class manages a single info element that should contain a list of exporter IDs.
 *
 * The data record is looked up for an existing exporter IDs info element, and if present, tries to combine the
 * single exporter ID with the current exporter IDs.
 *
 * If there is not an existing exporter IDs info element, one is added (and it should contain a list with one exporter ID).
 *
 * The default info element used for the "exporter IDs list" is the LiveAction device serial.
 */
public class MultipleExporterIdEntryManager {

    /**
     * Gives Log4j the logger named after this class, because getLogger() with no arguments uses
     * the calling class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private final InfoElement<String> storageInfoElement;

    public MultipleExporterIdEntryManager() {
        this(SnmpInfoElements.LIVEACTION_DEVICE_SERIAL_STRING);
    }

    /**
     * Every read and write of the encoded exporter ID list goes through this element, so it must
     * not be null.
     */
    public MultipleExporterIdEntryManager(final InfoElement<String> storageInfoElement) {
        ValidationUtils.checkNull(storageInfoElement);
        this.storageInfoElement = storageInfoElement;
    }

    public void addExporterId(final FlexDataRecord flexDataRecord, final ExporterId exporterId) {
        ValidationUtils.checkNull(flexDataRecord);
        ValidationUtils.checkNull(exporterId);

        // The stored list is read before the new ID is merged, so the write below keeps the
        // earlier IDs instead of replacing them.
        final String existingExporterIds = readExistingExporterIds(flexDataRecord);
        String exporterIdString = "";
        try {
            exporterIdString = exporterId.toDeviceSerial().getSerialString();
        } catch (InvalidDataException ide) {
            // Not a device serial: an empty string is stored instead
        }

        // Duplicates collapse, so adding an ID that is already stored leaves the content
        // unchanged. For example, stored {A, B} plus A stays {A, B}.
        Set<String> uniqueExporters = new HashSet<>(); // For de-duplication
        uniqueExporters.add(exporterIdString);
        // With no stored list, the record ends up holding only the new ID.
        if (existingExporterIds != null) {
            uniqueExporters.addAll(parseExistingExporterIds(existingExporterIds));
        }

        // Combine the existing exporter IDs with the new one and add to the data record
        flexDataRecord.setGhostValue(storageInfoElement, combineExistingExporterIds(uniqueExporters));
    }

    /**
     * Each stored ID is converted with ExporterId.fromString. An unparseable stored string gives
     * an empty set, and the error is logged.
     */
    public Set<ExporterId> readExporterIds(final FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);

        Set<ExporterId> exporterIds = new HashSet<>();
        String readExistingExporterIds = readExistingExporterIds(flexDataRecord);
        if (readExistingExporterIds == null) {
            return exporterIds;
        }
        Set<String> existingExporterIds = parseExistingExporterIds(readExistingExporterIds);
        for (String exporterId : existingExporterIds) {
            exporterIds.add(ExporterId.fromString(exporterId));
        }

        return exporterIds;
    }

    /**
     * Returns null both when the element is absent and when reading it raises
     * InvalidDataException.
     */
    private String readExistingExporterIds(final FlexDataRecord flexDataRecord) {
        ValidationUtils.checkNull(flexDataRecord);
        String existingExporterIds = null;
        try {
            existingExporterIds = flexDataRecord.readFieldValueOrNull(this.storageInfoElement);
        } catch (InvalidDataException e) {
            // The info element may not be present - in which case, return null anyway
        }
        return existingExporterIds;
    }

    /**
     * A corrupt encoded string is logged and yields an empty set instead of an exception. In
     * addExporterId this means the new ID alone gets stored.
     */
    private Set<String> parseExistingExporterIds(final String encodedExporterIds) {
        ValidationUtils.checkNull(encodedExporterIds);
        Set<String> exporterIds = new HashSet<>(); // For de-duplication
        try {
            List<String> decodedExporterIds = StringUtils.decodeList(encodedExporterIds);
            exporterIds.addAll(decodedExporterIds);
        } catch (EncodingException e) {
            // Not a fatal error - but the encoded string was unparseable
            LOGGER.error("Unable to parse existing exporter ids: " + encodedExporterIds, e);
        }
        return exporterIds;
    }

    /**
     * The list is encoded in the set's iteration order, not in the order the IDs were added.
     */
    private String combineExistingExporterIds(final Set<String> exporterIds) {
        ValidationUtils.checkNull(exporterIds);
        return StringUtils.encodeList(new ArrayList<>(exporterIds));
    }
}

/*
 * Holds DeviceInterfaceEntry objects in the shared name/alternate-id repository, with the
 * interface index as the alternate id. The factories build either an empty repository or one
 * filled from a list; entries whose name or index is already present are skipped with a debug log.
 * getSortedInterfaceNameList turns the stored entries into collator-sorted display names and marks
 * current interfaces with a leading '*'.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.netflow.filters.display.NameObjectMappingObjectRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeviceInterfaceRepository
        extends NameObjectMappingObjectRepository<Integer, DeviceInterfaceEntry> {

    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();

    private static final Logger LOGGER = LogManager.getLogger();

    private DeviceInterfaceRepository() {
    }

    /**
     * List order matters here: the first entry with a given name or index is kept, and later
     * duplicates are dropped with only a debug log. The caller is therefore not told about lost
     * entries.
     */
    private DeviceInterfaceRepository(List<DeviceInterfaceEntry> interfaceEntries) {
        if(interfaceEntries == null) {
            throw new IllegalArgumentException("interfaceEntries is null");
        } else {
            for(DeviceInterfaceEntry entry : interfaceEntries) {
                try {
                    this.addEntry(entry);
                } catch (DuplicateNameException dne) {
                    LOGGER.debug("A duplicate interface name ({}) was encountered when attempting to map the interface indexes", () -> dne.getDuplicateName());
                } catch (DuplicateAlternateIdException daie) {
                    LOGGER.debug("An error occured while populating a device interface repository");
                }
            }
        }
    }

    public static DeviceInterfaceRepository newInstance() {
        return new DeviceInterfaceRepository();
    }

    /**
     * A null list yields an empty repository instead of reaching the private constructor, which
     * would throw.
     */
    public static DeviceInterfaceRepository newInstance(List<DeviceInterfaceEntry> interfaceEntries) {
        if(interfaceEntries == null) {
            return new DeviceInterfaceRepository();
        } else {
            return new DeviceInterfaceRepository(interfaceEntries);
        }
    }

    /**
     * Builds a fresh entry from the same four fields, passing the same IpAddressRange reference to
     * the new entry.
     */
    @Override
    public DeviceInterfaceEntry getEntryCopy(DeviceInterfaceEntry entry) {
        return DeviceInterfaceEntry.newInstance(entry.getName(), entry.getAlternateId(), entry.getInterfaceIp(), entry.isCurrent());
    }

    /**
     * Deleting an interface entry needs no extra cleanup.
     */
    @Override
    protected void onDeleteEntry(Integer alternateId) {
    }

    public List<String> getSortedInterfaceNameList() {
        List<String> result = new ArrayList<>();
        for(DeviceInterfaceEntry entry : entriesMap.values()) {
            result.add(entry.getName());
        }

        // Null names sort before all others; two non-null names are ordered by the shared primary
        // collator.
        Collections.sort(result, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if(o1 != null && o2 != null) {
                    return PRIMARY_COLLATOR.compare(o1, o2);
                } else if(o1 == null && o2 != null) {
                    return -1;
                } else if(o1 != null && o2 == null) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        // Current interfaces are marked with a leading '*'
        for(int i = 0; i < result.size(); i++) {
            String entry = result.get(i);

            try {
                if(getEntry(entry).isCurrent()) {
                    result.set(i, "*" + entry);
                }
            } catch (EntryDoesNotExistException ednee) {
                LOGGER.warn("The device " + entry + " does not exist.");
            }
        }

        return result;
    }
}

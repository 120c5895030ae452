/*
 * Holds the sysDescr, sysObjectID, sysName and sysLocation values of an SNMP agent, fetched
 * together in one non-repeater bulk request. getSystemObjects polls SYSTEM_OBJECTS_BULK_OIDS,
 * reads the replies by position, replaces a missing name with the target's address through
 * getAdjustedSystemName, and requires a usable sysObjectID before it builds the holder. The fields
 * are final and set only by the constructor.
 */
package com.melritix.lanet.server.core.vendorfactory;

import com.google.common.base.Strings;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.domain.SnmpValues;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.poller.poller.Snmp4jPollerUtils;

import java.util.List;

public class SnmpSystemObjects {

    /**
     * Order matters: getSystemObjects reads result index 0 as sysDescr, 1 as sysObjectID, 2 as
     * sysName and 3 as sysLocation.
     */
    public static final ImmutableList<Oid> SYSTEM_OBJECTS_BULK_OIDS = CollectionUtils.toImmutableList(new Oid[]{
            SnmpValues.sysDescr.getOid(), SnmpValues.sysObjectID.getOid(), SnmpValues.sysName.getOid(),
            SnmpValues.sysLocation.getOid()
    });

    /**
     * sysDesc and sysLocation may be null; the constructor checks only sysObjectId for null and
     * sysName for emptiness.
     */
    private final String sysDesc;
    private final Oid sysObjectId;
    private final String sysName;
    private final String sysLocation;

    public SnmpSystemObjects(String sysDesc, Oid sysObjectId, String sysName, String sysLocation) {
        ValidationUtils.checkNull(sysObjectId);
        ValidationUtils.checkEmptyString(sysName);
        this.sysDesc = sysDesc;
        this.sysObjectId = sysObjectId;
        this.sysName = sysName;
        this.sysLocation = sysLocation;
    }

    public String getSysDesc() {
        return sysDesc;
    }

    public Oid getSysObjectId() {
        return sysObjectId;
    }

    public String getSysName() {
        return sysName;
    }

    public String getSysLocation() {
        return sysLocation;
    }

    public static SnmpSystemObjects getSystemObjects(SnmpTarget target) throws SnmpException, IllegalArgumentException {
        // The target is checked before any polling happens.
        ValidationUtils.checkNull(target);
        List<String> systemObjectsStrings =
                Snmp4jPollerUtils.pollNonRepeaterBulkOidsStringValues(target, SYSTEM_OBJECTS_BULK_OIDS);
        try {
            String systemDescription = systemObjectsStrings.get(0);
            // A null reply becomes a null Oid and is rejected below; a non-null string that the
            // Oid constructor refuses with IllegalArgumentException goes straight to the catch.
            Oid systemObjectOid = systemObjectsStrings.get(1) != null ? new Oid(systemObjectsStrings.get(1)) : null;
            // Passing the name through getAdjustedSystemName lets a blank sysName get past the
            // constructor's empty-string check.
            String systemName = getAdjustedSystemName(systemObjectsStrings.get(2), target);
            String systemLocation = systemObjectsStrings.get(3);
            if (systemObjectOid == null) {
                throw new IllegalArgumentException("The sysObjectID value could not be obtained.");
            }
            return new SnmpSystemObjects(systemDescription, systemObjectOid, systemName, systemLocation);
        } catch (IllegalArgumentException e) {
            // Any IllegalArgumentException raised in the try block, including the missing-ID one
            // above, is rethrown with this message and the raw second value, which prints as null
            // when none came back.
            throw new IllegalArgumentException("The sysObjectID value is invalid and could not be parsed: " + systemObjectsStrings.get(1));
        }
    }

    /**
     * Returns the name unchanged unless it is null or empty, in which case the target's formatted
     * destination address is used instead, so an agent with a blank sysName is named by its
     * address.
     */
    public static String getAdjustedSystemName(String systemName, SnmpTarget target) {
        ValidationUtils.checkNull(target);
        if (Strings.isNullOrEmpty(systemName)) {
            return target.getDestinationAddress().format();
        } else {
            return systemName;
        }
    }

}

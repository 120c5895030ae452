/*
 * Derives an application label for a flow from its protocol and its source and destination ports.
 * It needs a PortAssignmentsManager from setPortAssignmentsManager and a NetFlowEntry from
 * setFlexDataEntry. getPortApplication looks up a name for each port through
 * NFResources.getPortApplicationString and joins them with NFResources.getApplicationString.
 * getObjectValue then adds a trailing asterisk to any non-empty result. Without a manager the
 * value is an empty string. Ordering compares the final labels, with a null label placed after any
 * string.
 */
package com.melritix.lanet.commons.core.nfstore.flex.entry.field;

import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

public class FFPortApplication extends AbstractFlexFlowFieldValue<String, Long> implements
        FlexFlowFieldDerivedValue<String, Long>, Comparable<FFPortApplication> {

    public FFPortApplication(byte[] value) {
        super(value);
    }

    @Override
    public FFPortApplication newInstance(byte[] value) {
        return new FFPortApplication(value);
    }

    /**
     * No lookup happens until this is set; while it is null, getObjectValue returns an empty
     * string.
     */
    private PortAssignmentsManager portAssignmentsManager;
    /**
     * Only a NetFlowEntry is kept here. getObjectValue reads it whenever a manager is set, so the
     * entry must be attached before the value is asked for.
     */
    private NetFlowEntry entry;

    public void setPortAssignmentsManager(PortAssignmentsManager portAssignmentsManager) {
        this.portAssignmentsManager = portAssignmentsManager;
    }

    @Override
    public String getObjectValue() {
        if (portAssignmentsManager != null) {
            String portApplication = getPortApplication(portAssignmentsManager);
            // Null or empty labels pass through without the asterisk, so a flow with only a source
            // port gives null rather than "*".
            if (portApplication == null || portApplication.length() == 0) {
                return portApplication;
            }

            // A non-empty label gets the marker appended, for example "web" becomes "web*".
            return portApplication + "*";
        }

        return "";
    }

    private String getSourceApplication(PortAssignmentsManager portAssignmentsManager) {
        // If the protocol or this side's port is missing, no lookup is tried and this side's name
        // is empty.
        if (entry.getProtocol() == null || entry.getSrcPort() == null) {
            return "";
        }

        return NFResources.getPortApplicationString(entry.getProtocol().getRawValue(), entry.getSrcPort().getRawValue(),
                portAssignmentsManager);
    }

    private String getDestinationApplication(PortAssignmentsManager portAssignmentsManager) {
        if (entry.getProtocol() == null || entry.getDstPort() == null) {
            return "";
        }

        return NFResources.getPortApplicationString(entry.getProtocol().getRawValue(), entry.getDstPort().getRawValue(),
                portAssignmentsManager);
    }

    private String getPortApplication(PortAssignmentsManager portAssignmentsManager) {
        if (entry.getSrcPort() == null && entry.getDstPort() == null) {
            return null;
        }
        if (entry.getSrcPort() != null && entry.getDstPort() == null) {
            // We don't want this entry, there is no destination port
            return null;
        }
        if (entry.getSrcPort() == null && entry.getDstPort() != null) {
            // When only a destination port exists, -1 stands in for the source port. The source
            // name is empty because getSourceApplication finds no source port.
            String appString = NFResources.getApplicationString(
                    -1,
                    getSourceApplication(portAssignmentsManager),
                    entry.getDstPort().getRawValue(),
                    getDestinationApplication(portAssignmentsManager)
            );
            // An empty combined string becomes null, so getObjectValue returns null rather than an
            // empty label.
            if ("".equals(appString)) {
                return null;
            }

            return appString;
        }

        // When both ports are present, the combined string is returned as it is, even if empty;
        // getObjectValue then returns that empty string without the asterisk.
        return NFResources.getApplicationString(
                entry.getSrcPort().getRawValue(),
                getSourceApplication(portAssignmentsManager),
                entry.getDstPort().getRawValue(),
                getDestinationApplication(portAssignmentsManager)
        );
    }

    @Override
    public Long getRawValue() {
        return null;
    }

    @Override
    public void setFlexDataEntry(FlexDataEntry entry) {
        // Any other FlexDataEntry type is ignored, and whatever entry was set before stays in
        // place.
        if (entry instanceof NetFlowEntry) {
            this.entry = (NetFlowEntry) entry;
        }
    }

    @Override
    public void setInfoElementId(InfoElementId infoElementId) {
        // There is no InfoElementId for derived values to support
    }

    @Override
    public int compareTo(FFPortApplication o) {
        String thisApp = getObjectValue();
        String otherApp = o.getObjectValue();

        // Identical references, or both null, count as equal. Otherwise a null label sorts after
        // any string, and two strings use String.compareTo order.
        if (thisApp == otherApp) {
            return 0;
        }
        if (thisApp == null && otherApp != null) {
            return 1;
        }
        if (thisApp != null && otherApp == null) {
            return -1;
        }

        return thisApp.compareTo(otherApp);
    }
}

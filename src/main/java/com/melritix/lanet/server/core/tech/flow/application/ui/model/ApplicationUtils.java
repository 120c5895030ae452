/*
 * Gathers every application name from the custom applications, the IANA port assignments and the
 * NBAR2 protocol map into one set. The TreeSet drops duplicates across sources and returns the
 * names in natural String order. That order is case-sensitive, so "Beta" sorts before "alpha".
 * Unlike ApplicationDefinitionTableModel, it does not record which source a name came from.
 */
package com.melritix.lanet.server.core.tech.flow.application.ui.model;

import com.melritix.lanet.common.core.qos.nbar2.Nbar2Utils;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationsManager;
import com.melritix.lanet.commons.core.ip.port.Application;
import com.melritix.lanet.commons.core.ip.port.Port;
import com.melritix.lanet.commons.core.ip.port.PortAssignment;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ApplicationUtils {

    public static Set<String> getUniqueApplicationNames(CustomApplicationsManager customAppManager
            , PortAssignmentsManager ianaAppManager) {
        TreeSet<String> appNames = new TreeSet<>();

        for (CustomApplication customApp : customAppManager.getCustomApplications()) {
            appNames.add(customApp.getName());
        }

        Map<Port, PortAssignment> portAssignmentMap = ianaAppManager.getPortAssignmentMap();
        for (Map.Entry<Port, PortAssignment> entry : portAssignmentMap.entrySet()) {
            // Every port's applications are visited, and a name listed under many ports is kept
            // once.
            for (Application application : entry.getValue().getApplications()) {
                appNames.add(application.getName());
            }
        }

        // As in the table model, only the values of the protocol map are used; its keys are
        // skipped.
        Map<String, Set<String>> nbar2Protocols = Nbar2Utils.retrieveNbar2Protocols();
        for (Map.Entry<String, Set<String>> entry : nbar2Protocols.entrySet()) {
            for (String value : entry.getValue()) {
                appNames.add(value);
            }
        }
        return appNames;
    }
}

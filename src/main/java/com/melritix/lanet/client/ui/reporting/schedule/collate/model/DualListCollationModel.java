/*
 * Provides a JIDE dual-list model over the scheduled reports, labelling each report with the other
 * group it already belongs to. The constructor records each report's position and builds "(group)
 * report" labels for members of every group except the one being edited. It then gives plain-name
 * labels to scheduled reports whose names appear in no other group. getElementAt returns the label
 * text, while getActualElementAt and indexOf map between list positions and report objects.
 */
package com.melritix.lanet.client.ui.reporting.schedule.collate.model;

import com.jidesoft.list.DefaultDualListModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.tech.reporting.CollationGroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DualListCollationModel extends DefaultDualListModel {

   private final List<CustomReport> scheduledReports;
   private final Map<CustomReport, String> reportToElementStringMap;
   private final Map<CustomReport, Integer> deviceToIndexMap;

   public DualListCollationModel(List<CollationGroup> currentGroups,
                                 String currentGroupName,
                                 List<CustomReport> scheduledReports) {
      ValidationUtils.checkNull(currentGroups);
      ValidationUtils.checkNull(currentGroupName);
      ValidationUtils.checkNull(scheduledReports);

      this.scheduledReports = scheduledReports;

      // Maps each report to its position in scheduledReports. If equal reports occur twice, the
      // later position wins.
      Map<CustomReport, Integer> deviceToIndexMap = new HashMap<>();
      int i = 0;
      for (CustomReport report : scheduledReports) {
         deviceToIndexMap.put(report, i++);
      }
      this.deviceToIndexMap = Collections.unmodifiableMap(deviceToIndexMap);

      Map<CustomReport, String> reportToElementStringMap = new HashMap<>();
      for (CollationGroup group : currentGroups) {
         String groupName = group.getGroupName();
         // The group being edited is skipped, so its own members get no group prefix.
         if (groupName.equals(currentGroupName)) {
            continue;
         }

         List<CustomReport> groupMembers = group.getReports();
         for (CustomReport groupMember : groupMembers) {
            String groupMemberName = groupMember.getName();
            if (groupMemberName != null) {
               // For example, report "Weekly" in group "Ops" is labelled "(Ops) Weekly". A report
               // in several groups keeps the label of the last group processed.
               String text = "(" + groupName + ") " + groupMemberName;
               reportToElementStringMap.put(groupMember, text);
            }
         }
      }

      Set<CustomReport> keySet = deviceToIndexMap.keySet();
      Set<CustomReport> keySet2 = reportToElementStringMap.keySet();
      Set<CustomReport> combined = new HashSet<>();
      combined.addAll(keySet);
      combined.addAll(keySet2);

      Set<String> reportNames = new HashSet<>();
      for (CustomReport report : keySet) {
         reportNames.add(report.getName());
      }

      Set<String> reportNames2 = new HashSet<>();
      for (CustomReport report : keySet2) {
         reportNames2.add(report.getName());
      }

      // Scheduled report names minus names already labelled by another group. For example,
      // scheduled {A, B} with B in another group leaves {A}, so A is labelled just "A".
      Set<String> ungroupedDevices = CollectionUtils.setDifference(reportNames, reportNames2);
      for (String reportName : ungroupedDevices) {
         if (reportName != null) {
            CustomReport matchedReport = null;

            // Takes the first report in the combined HashSet with that name. When several reports
            // share the name, which one is picked depends on hash order.
            for (CustomReport report : combined) {
               if (reportName.equals(report.getName())) {
                  matchedReport = report;
                  break;
               }
            }
            if (matchedReport != null) {
               reportToElementStringMap.put(matchedReport, reportName);
            }
         }
      }
      this.reportToElementStringMap = Collections.unmodifiableMap(reportToElementStringMap);
   }

   @Override
   public Object getElementAt(int index) {
      // First looks up the label by the report object, then scans every entry and keeps the last
      // whose report has the same name. A different but same-named report therefore still gets a
      // label; an empty string is returned when none matches.
      CustomReport report = getActualElementAt(index);
      String groupName = reportToElementStringMap.get(report);

      for (Map.Entry<CustomReport, String> entry : reportToElementStringMap.entrySet()) {
         if (entry.getKey().getName().equals(report.getName())) {
            groupName = entry.getValue();
         }
      }

      return groupName!= null ? groupName : "";
   }

   public CustomReport getActualElementAt(int index) {
      return scheduledReports.get(index);
   }

   @Override
   public int getSize() {
      return scheduledReports.size();
   }

   /**
    * Looks up by the report's equals and hashCode. An unknown object throws
    * IllegalArgumentException instead of returning -1.
    */
   public int indexOf(Object o) {
      Integer index = deviceToIndexMap.get(o);
      if (index != null) {
         return index;
      }

      throw new IllegalArgumentException("no index");
   }
}

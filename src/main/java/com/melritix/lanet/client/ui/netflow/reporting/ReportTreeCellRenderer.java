/*
 * Renders report tree nodes: ReportDefinition and ReportGroup nodes show their name without an
 * icon. NetFlowCustomReportInfo nodes show their saved report name, plus an icon and tooltip that
 * reflect the client's report schedule. The schedule comes from the ReportManager reached through
 * the injected ClientServices and is read again on each render of such a node.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.core.netflow.report.ReportDefinition;
import com.melritix.lanet.commons.core.netflow.report.ReportGroup;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReportTreeCellRenderer extends DefaultTreeCellRenderer {

   private static final Logger LOGGER = LogManager.getLogger();
   final ClientServices services;

   public ReportTreeCellRenderer(ClientServices services) {
      ValidationUtils.checkNull(services);
      this.services = services;
   }

   @Override
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
                                                 int row, boolean hasFocus) {
      Component component = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
      // The renderer is reused for every cell, so the tooltip from the previous cell is cleared
      // first.
      setToolTipText(null);
      if (value instanceof DefaultMutableTreeNode) {
         DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
         Object userObject = node.getUserObject();
         if (userObject instanceof ReportDefinition) {
            ReportDefinition customReport = (ReportDefinition) userObject;
            setText(customReport.getReportName());
            setIcon(null);
         } else if (userObject instanceof NetFlowCustomReportInfo) {
            NetFlowCustomReportInfo info = (NetFlowCustomReportInfo) userObject;

            // DefaultTreeCellRenderer returns itself from the superclass call, and it is a JLabel,
            // so this cast targets the renderer itself.
            final JLabel lbl = (JLabel) component;
            lbl.setText(info.getParameters().getSavedReportName());

            final ImageIcon scheduledIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/historical_report.png");
            final ImageIcon longTermScheduledIcon = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/historical_lt_report.png");

            // scheduled ?
            ReportSchedule reportSchedule = services.getReportManager().getReportSchedule();
            List<CustomReport> custReports = new ArrayList<>();
            custReports.addAll(new ArrayList(reportSchedule.getHourlyReports()));
            custReports.addAll(new ArrayList(reportSchedule.getDailyReports()));
            custReports.addAll(new ArrayList(reportSchedule.getWeeklyReports()));
            custReports.addAll(new ArrayList(reportSchedule.getMonthlyReports()));

            if ("LT_sourceaddresspopularit".equals(info.getParameters().getSavedReportName())) {
               LOGGER.info("stop");
            }
            boolean isScheduled = false;
            boolean isLongTerm = false;

            // The loop does not stop at the first name match, so isLongTerm reflects the last
            // matching report in hourly, daily, weekly, monthly order. Example: a name present in
            // both the hourly and the weekly list ends with isLongTerm true.
            for (CustomReport scheduledReport : custReports) {
               if (info.getParameters().getSavedReportName().equals(scheduledReport.getName())) {
                  isScheduled = true;
                  isLongTerm = reportSchedule.getWeeklyReports().contains(scheduledReport) || reportSchedule.getMonthlyReports().contains(scheduledReport);
               }
            }
            // The long-term icon takes precedence over the plain scheduled one; the tooltip marks
            // both kinds alike.
            if (isLongTerm) {
               lbl.setIcon(longTermScheduledIcon);
            } else if (isScheduled) {
               lbl.setIcon(scheduledIcon);
            } else {
               lbl.setIcon(null);
            }
            lbl.setToolTipText(isScheduled ? "This report is scheduled to run" : null);

            // Returning here skips the setIcon(null) below, which would otherwise erase the
            // schedule icon.
            return lbl;
         } else if (userObject instanceof ReportGroup) {
            ReportGroup group = (ReportGroup) userObject;
            setText(group.getDisplayName());
            setIcon(null);
         }
      }
      // Reached by every other node type, so those cells never show an icon, including the leaf
      // and folder icons set by the superclass.
      setIcon(null);
      return component;
   }


}

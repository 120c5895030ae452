/*
 * Shows a one-line summary of the model's current selection: start and end times, the sampling
 * time zone, counts of selected threads that appear and that used CPU in the selected samples, and
 * their CPU share. It draws once from the model state at construction and again on every model
 * event, rewriting every label each time. A label with nothing to show is set to empty text.
 */
package com.melritix.commons.debug.tools.profiler.viewer;

import com.melritix.commons.util.ValidationUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

class StatusBar extends com.jidesoft.status.StatusBar {
   private final JLabel startLabel = createLabel();
   private final JLabel endLabel = createLabel();
   private final JLabel zoneLabel = createLabel();
   private final JLabel threadsWithCpuLabel = createLabel();
   private final JLabel threadsLabel = createLabel();
   private final JLabel cpuLabel = createLabel();

   public StatusBar(ViewerModel model) {
      ValidationUtils.checkNull(model);
      setAutoAddSeparator(true);
      add(startLabel);
      add(endLabel);
      add(zoneLabel);
      add(threadsWithCpuLabel);
      add(threadsLabel);
      add(cpuLabel);

      update(model.getState());

      model.addViewerModelListener(event -> update(event.getState()));
   }

   private void update(ViewerModelState state) {
      ValidationUtils.checkNull(state);

      long startTimeMillis = state.getSelectedStartTimeMillis();
      long endTimeMillis = state.getSelectedEndTimeMillis();

      // Both times at 0 is treated as no selection and leaves the time labels blank; %tz prints
      // the offset of the JVM default zone, which MainFrame sets from the loaded file.
      if(startTimeMillis == 0 && endTimeMillis == 0) {
         startLabel.setText("");
         endLabel.setText("");
      }
      else {
         startLabel.setText(String.format("Start: %tF %<tT.%<tL (%<tz)", startTimeMillis));
         endLabel.setText(String.format("End: %tF %<tT.%<tL (%<tz)", endTimeMillis));
      }

      ZoneId zoneId = state.getZoneId();
      if(zoneId != null) {
         String zoneString;
         // The offset is taken at the selection start so daylight-saving changes show correctly
         // for that instant; with no start time only the zone id is shown.
         if(startTimeMillis != 0) {
            ZoneOffset offset = zoneId.getRules().getOffset(Instant.ofEpochMilli(startTimeMillis));
            String offsetString = offset.getDisplayName(TextStyle.FULL_STANDALONE, Locale.getDefault());
            zoneString = String.format("%s (%s)", zoneId.toString(), offsetString);
         }
         else {
            zoneString = zoneId.toString();
         }
         zoneLabel.setText(zoneString);
      }
      else {
         zoneLabel.setText("");
      }

      int threadWithCpuCount = state.getSelectedThreadIdsWithCpuInSelectedSamples().size();
      if(threadWithCpuCount > 0) {
         threadsWithCpuLabel.setText(String.format("%,d active threads", threadWithCpuCount));
      }
      else {
         threadsWithCpuLabel.setText("");
      }

      int threadCount = state.getSelectedThreadIdsInSelectedSamples().size();
      if(threadCount > 0) {
         threadsLabel.setText(String.format("%,d total threads", threadCount));
      }
      else {
         threadsLabel.setText("");
      }

      long elapsedCpuNanos = state.getElapsedCpuNanosInSelectedThreadsAndSamples();
      if(elapsedCpuNanos > 0) {
         // CPU time is compared with the selection's wall time across all processors, using the
         // first sample's processor count. Example: 1 s of thread CPU in a 2 s selection on 4
         // processors gives 1e9 * 100 / 8e9 = 12.5%.
         int processorCount = state.getSamples().get(0).getProcessorCount();
         long totalCpuNanos = (endTimeMillis - startTimeMillis) * 1000 * 1000 * processorCount;
         double cpuPercent = elapsedCpuNanos * 100.0 / totalCpuNanos;
         cpuLabel.setText(String.format("%,.2f %% CPU", cpuPercent));
      }
      else {
         cpuLabel.setText("");
      }
   }

   private static JLabel createLabel() {
      JLabel label = new JLabel();
      // 2-pixel padding on each side keeps adjacent labels apart.
      label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      return label;
   }
}

/*
 * Jitter-test variant of the table model with two column layouts. The Current layout has 14
 * columns of current latency, jitter, loss, MOS and error. The Averages layout has 26 columns of
 * min/avg/max latency, averaged jitter and loss, MOS range and eight counters. Each getter picks
 * the layout from statType, serves its own statistic columns from index 6 and delegates the rest
 * to the base model, whose trailing error and counter columns line up because they are counted
 * from getColumnCount.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterTestDto;

import java.util.List;

public class JitterIpslaTestStatusTableModel extends IpslaTestStatusTableModel<IpslaJitterTestDto> {

   /**
    * Current layout of 14 names; the final Error column (index 13) is served by the base model.
    */
   private String[] COLUMNS1 = new String[]{
      "Status", "ID", "Group ID", "Tag", "Device", "Destination",
      "Src->Dst", "Dst->Src", "Src->Dst", "Dst->Src", "Src->Dst", "Dst->Src",
      "MOS",
      "Error",};

   /**
    * Averages layout of 26 names; the last eight (indices 18-25) are the base model's counters,
    * found by their offset from the end.
    */
   private String[] COLUMNS2 = new String[]{
      "Status", "ID", "Group ID", "Tag", "Device", "Destination",
      "Min", "Avg", "Max",
      "Min", "Avg", "Max",
      "Src->Dst", "Dst->Src", "Src->Dst", "Dst->Src",
      "Min", "Max",
      "Successes", "Busies", "Drops",
      "No Connections",
      "Disconnects",
      "Sequence Errors",
      "Time Outs",
      "Verify Errors",};

   public JitterIpslaTestStatusTableModel(ClientServices services, List<IpslaJitterTestDto> testDtos, IpslaStatType statType) {
      super(services, testDtos, statType, IpSla.Type.JITTER);
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      // Any stat type other than Current uses the averages layout, which matches getColumnCount
      // and getColumnName.
      return statType == IpslaStatType.Current ? getCurrentValueAt(rowIndex, columnIndex) : getAverageValueAt(rowIndex, columnIndex);
   }

   private Object getCurrentValueAt(int rowIndex, int columnIndex) {
      IpslaJitterTestDto test = getTestAtRow(rowIndex);

      switch (columnIndex) {
         case 6:
            return test.getLatencySrcDest();
         case 7:
            return test.getLatencyDestSrc();
         case 8:
            return test.getJitterSrcDest();
         case 9:
            return test.getJitterDestSrc();
         case 10:
            return test.getPacketLossSrcDest();
         case 11:
            return test.getPacketLossDestSrc();
         case 12:
            return test.getMos();
         default:
            // Columns 0-5 and 13 (Error) fall through to the base model.
            return super.getValueAt(rowIndex, columnIndex);
      }
   }

   private Object getAverageValueAt(int rowIndex, int columnIndex) {
      IpslaJitterTestDto test = getTestAtRow(rowIndex);

      switch (columnIndex) {
         case 6:
            return test.getLatencySrcDestMin();
         case 7:
            return test.getLatencySrcDestAvg();
         case 8:
            return test.getLatencySrcDestMax();
         case 9:
            return test.getLatencyDestSrcMin();
         case 10:
            return test.getLatencyDestSrcAvg();
         case 11:
            return test.getLatencyDestSrcMax();
         case 12:
            return test.getJitterSrcDestAvg();
         case 13:
            return test.getJitterDestSrcAvg();
         case 14:
            return test.getPacketLossSrcDestAvg();
         case 15:
            return test.getPacketLossDestSrcAvg();
         case 16:
            return test.getMosMin();
         case 17:
            return test.getMosMax();
         default:
            // Columns 0-5 and the counters at 18-25 come from the base model.
            return super.getValueAt(rowIndex, columnIndex);
      }
   }

   @Override
   public int getColumnCount() {
      return statType == IpslaStatType.Current ? COLUMNS1.length : COLUMNS2.length;
   }

   @Override
   public String getColumnName(int columnIndex) {
      // columnIndex must be below the active layout's length, or the array access throws.
      return statType == IpslaStatType.Current ? COLUMNS1[columnIndex] : COLUMNS2[columnIndex];
   }
}

/*
 * Video-test variant of the table model. The current layout adds six latency, jitter and packet
 * columns before Error, while the averages layout adds nothing of its own and shows only the base
 * columns and eight counters. It also overrides the status cell so that loss is judged from
 * source-to-destination packet loss.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoTestDto;

import java.util.List;

public class VideoIpslaTestStatusTableModel extends IpslaTestStatusTableModel<IpslaVideoTestDto> {
   /**
    * Current layout of 13 names; Error at index 12 is served by the base model as the last column.
    */
   private String[] COLUMNS1 = new String[]{
      "Status", "ID", "Group ID", "Tag", "Device", "Destination",
      "Oneway latency (ms)",
      "Inter-arrival jitter (ms)",
      "IPDV jitter (ms)",
      "Loss Src->Dst (packets)",
      "Arrived after timeout (packets)",
      "Out of sequence (packets)",
      "Error",};

   /**
    * Averages layout of 14 names; indices 6-13 are the base model's counters, so column 6 is
    * offset 8 from the end and gives successes.
    */
   private String[] COLUMNS2 = new String[]{
      "Status", "ID", "Group ID", "Tag", "Device", "Destination",
      "Successes", "Busies", "Drops",
      "No Connections",
      "Disconnects",
      "Sequence Errors",
      "Time Outs",
      "Verify Errors",};

   public VideoIpslaTestStatusTableModel(ClientServices services, List<IpslaVideoTestDto> testDtos, IpslaStatType statType) {
      super(services, testDtos, statType, IpSla.Type.VIDEO);
   }

   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      return statType == IpslaStatType.Current ? getCurrentValueAt(rowIndex, columnIndex) : getAverageValueAt(rowIndex, columnIndex);
   }

   private Object getCurrentValueAt(int rowIndex, int columnIndex) {
      IpslaVideoTestDto test = getTestAtRow(rowIndex);

      switch (columnIndex) {
         case 6:
            return test.getOnewayLatency();
         case 7:
            return test.getInterArrivalJitter();
         case 8:
            return test.getIpdvJitter();
         case 9:
            return test.getPacketLossSrcDest();
         case 10:
            return test.getPacketArrivedAfterTo();
         case 11:
            return test.getPacketOutOfSequence();
         default:
            return super.getValueAt(rowIndex, columnIndex);
      }
   }

   @Override
   protected IpslaTestStatus getIpslaTestStatus(IpslaVideoTestDto dto) {
      IpslaTestStatus testStatus = super.getIpslaTestStatus(dto);
      testStatus.setInSync(dto.getInSync());
      boolean noLoss = true;
      if (dto.getPacketLossSrcDest() != null && dto.getPacketLossSrcDest() > 0f) {
         noLoss = false;
      }
      testStatus.setNoLoss(noLoss);

      return testStatus;
   }

   /**
    * Every averages column is a base column or counter, so this only delegates.
    */
   private Object getAverageValueAt(int rowIndex, int columnIndex) {
      return super.getValueAt(rowIndex, columnIndex);
   }

   @Override
   public int getColumnCount() {
      return statType == IpslaStatType.Current ? COLUMNS1.length : COLUMNS2.length;
   }

   @Override
   public String getColumnName(int columnIndex) {
      return statType == IpslaStatType.Current ? COLUMNS1[columnIndex] : COLUMNS2[columnIndex];
   }
}

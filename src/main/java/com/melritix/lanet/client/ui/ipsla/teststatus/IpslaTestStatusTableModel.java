/*
 * Backs a read-only JIDE table of IPSLA test results, one row per test DTO, kept in a list sorted
 * by test ID so that rows can be found by binary search. The constructor copies and sorts the DTOs
 * and records which test IDs each device owns. updateTestDtos later replaces one device's tests,
 * inserting, replacing and deleting rows and firing the matching row events. getValueAt serves the
 * six leading columns and finds the trailing error and counter columns from getColumnCount, which
 * subclasses define along with their own middle statistic columns. setStatType switches between
 * current and average figures and refreshes the whole table.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import com.jidesoft.grid.AbstractMultiTableModel;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.QosNodeStatus;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaHttpTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaIcmpJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaJitterTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestId;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaVideoTestDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class IpslaTestStatusTableModel<K extends IpslaTestDto> extends AbstractMultiTableModel {

   private static final Logger LOGGER = LogManager.getLogger();

   /**
    * Index of the Tag column; when the model is for a single test type, the columns before it
    * report column type 1.
    */
   private static final int TEST_REG_COLUMN_INDEX = 3;
   /**
    * Used instead of TEST_REG_COLUMN_INDEX when testType is null, so the Tag column also reports
    * type 1.
    */
   private static final int ALL_TESTS_REG_COLUMN_INDEX = 4;

   /**
    * Orders DTOs by IpslaTestId; testDtos must stay sorted by this order because updateTestDtos
    * binary-searches with it to find replacements, insert points and deletions.
    */
   private final Comparator<K> testDtoTestIdComparator = new Comparator<K>() {
      @Override
      public int compare(K k1, K k2) {
         return k1.getIpslaTestId().compareTo(k2.getIpslaTestId());
      }
   };

   protected final SdfConfigManager configManager;
   protected final HierarchyMonitorModel monitorModel;
   private final ConfigModelCache configModelCache;
   private final HistoricalDeviceInfoService historicalDeviceInfoService;
   private final ClientPreferences clientPreferences;

   /**
    * Null here makes getColumnType use the wider leading block of type-1 columns.
    */
   protected IpSla.Type testType = null;
   protected IpslaStatType statType;

   /**
    * Table rows, kept sorted by test ID; the row index equals the list index.
    */
   private final List<K> testDtos;
   /**
    * For each device, the IDs of its tests now in the table; updateTestDtos compares against it to
    * find tests that have gone.
    */
   private final Map<DeviceSerial, Set<IpslaTestId>> deviceTestIdsMap = new HashMap<DeviceSerial, Set<IpslaTestId>>();

   public IpslaTestStatusTableModel(ClientServices services, List<K> testDtos, IpslaStatType statType, IpSla.Type testType) {
      ValidationUtils.checkNull(services);
      ValidationUtils.checkNull(testDtos);
      ValidationUtils.checkNull(statType);

      this.configManager = services.getSdfConfigManager();
      this.monitorModel = services.getHierarchyMonitorModel();
      this.configModelCache = services.getConfigModelCache();
      this.historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
      this.clientPreferences = services.getClientPreferences();
      this.statType = statType;
      this.testType = testType;

      // Copies the caller's list before sorting, so the caller's order is untouched and later
      // inserts and removals change only this model's list.
      this.testDtos = new ArrayList<K>(testDtos);
      Collections.sort(this.testDtos, testDtoTestIdComparator);

      // Update the test DTO map for processing updates
      for (K testDto : testDtos) {

         // Iterates the caller's list rather than the sorted copy; both hold the same DTOs, so the
         // map comes out the same. Duplicate test IDs for one device collapse into a single set
         // entry.
         final DeviceSerial serial = testDto.getDeviceSerial();
         Set<IpslaTestId> deviceTestIds = deviceTestIdsMap.get(serial);
         if (deviceTestIds == null) {
            deviceTestIds = new HashSet<IpslaTestId>();
            deviceTestIdsMap.put(serial, deviceTestIds);
         }

         deviceTestIds.add(testDto.getIpslaTestId());
      }

   }

   /**
    * Replaces all tests of one device with newDtos. Each new DTO replaces the row with the same
    * test ID or is inserted at its sorted position, and IDs the device had before but not now are
    * deleted. Example: the device had {1,2,3} and newDtos holds 2 and 4, so row 2 is updated, 4 is
    * inserted, and 1 and 3 are deleted. An empty list drops the device from the map and deletes
    * all its rows.
    */
   @SuppressWarnings("unchecked")
   public void updateTestDtos(DeviceSerial serial, List<K> newDtos) {
      // Determine if there are any deleted records associated with this device update

      Set<IpslaTestId> newTestIds;
      Set<IpslaTestId> oldTestIds;
      // newTestIds stays null here, which is fine because the loop that fills it does not run for
      // an empty list.
      if (newDtos.isEmpty()) {
         newTestIds = null;
         oldTestIds = this.deviceTestIdsMap.remove(serial);
      } else {
         newTestIds = new HashSet<>();
         // put returns the device's previous set, which serves as the set of deletion candidates;
         // the fresh set is filled in the loop.
         oldTestIds = this.deviceTestIdsMap.put(serial, newTestIds);
      }

      for (K testDto : newDtos) {

         // Remove test IDs that still exist from the set of old records. This allows us to easily
         // determine which records were deleted.

         IpslaTestId testId = testDto.getIpslaTestId();
         newTestIds.add(testId);
         if (oldTestIds != null) {
            oldTestIds.remove(testId);
         }

         // Update or add the test
         int index = Collections.binarySearch(testDtos, testDto, testDtoTestIdComparator);
         // A match means the test already has a row, and that row is replaced in place.
         if (index >= 0) {
            testDtos.set(index, testDto);
            fireTableRowsUpdated(index, index);
         } else {
            // Decodes the insertion point, since binarySearch returned -(point) - 1; for example
            // -3 gives row 2, and inserting there keeps testDtos sorted.
            index = -index - 1;
            testDtos.add(index, testDto);
            fireTableRowsInserted(index, index);
         }
      }

      // Remove any records that were deleted
      if (oldTestIds != null) {
         for(IpslaTestId testId : oldTestIds) {

            // Only the ID of a vanished test is known, so the search maps each DTO to its ID and
            // compares IDs.
            int index = CollectionUtils.binarySearch(testDtos, testId, (K testDto) -> testDto.getIpslaTestId());
            if (index >= 0) {
               testDtos.remove(index);
               fireTableRowsDeleted(index, index);
            } else {
               // A missing row is only logged; the remaining old IDs are still processed.
               LOGGER.warn("the record to be removed is missing! " + testId);
            }
         }
      }
   }

   /**
    * Columns before the leading-block index report 1 and the rest 0. With a single test type such
    * as JITTER, columns 0-2 report 1 and Tag onward reports 0; with testType null, columns 0-3
    * report 1.
    */
   @Override
   public int getColumnType(int columnIndex) {
      return columnIndex < (this.testType != null ? TEST_REG_COLUMN_INDEX : ALL_TESTS_REG_COLUMN_INDEX) ? 1 : 0;
   }

   public void setStatType(IpslaStatType statType) {
      this.statType = statType;
      // Subclasses change column count and meaning with the stat type, so the event uses row -1
      // (the header row), which signals that the whole table structure changed.
      fireTableChanged(new TableModelEvent(this, -1));
   }

   public IpSla.Type getTestType() {
      return testType;
   }

   public IpslaStatType getIpslaStatType() {
      return this.statType;
   }

   public K getTestAtRow(int rowIndex) {
      return testDtos.get(rowIndex);
   }

   /**
    * Prefers device info from historicalDeviceInfoService, picking system name or host name by the
    * user preference; if none is known, it falls back to the name carried by the DTO.
    */
   protected String getDeviceName(K test) {
      DeviceSerial deviceSerial = test.getDeviceSerial();
      boolean useSystemName = clientPreferences.getUseDeviceNamePreference();

      HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);
      if (deviceInfo != null) {
         return useSystemName ? deviceInfo.getDeviceSystemName() : deviceInfo.getDeviceHostName();
      }

      return test.getDeviceName();
   }

   /**
    * Columns 0-5 are common to every subclass, and later columns are located from the end through
    * getColumnCount. A subclass therefore supplies only its middle columns and delegates the rest
    * here.
    */
   @Override
   public Object getValueAt(int rowIndex, int columnIndex) {
      K test = getTestAtRow(rowIndex);

      switch (columnIndex) {
         case 0:
            // Scheduled tests show Boolean.TRUE instead of a status object.
            if (test.isScheduled()) {
               return Boolean.TRUE;
            }
            return getIpslaTestStatus(test);
         case 1:
            // Numeric IDs come back as Integer, and other IDs as the raw string.
            String id = test.getId();
            try {
               int i = Integer.parseInt(id);
               return i;
            } catch (NumberFormatException e) {
               return id;
            }
         case 2:
            // A group ID that is not a number shows as an empty cell, and so does null, because
            // parseInt throws NumberFormatException for it.
            try {
               return Integer.parseInt(test.getGroupId());
            } catch (NumberFormatException e) {
               return "";
            }
         case TEST_REG_COLUMN_INDEX:
            return test.getTag();
         case 4:
            return getDeviceName(test);
         case 5:
            // Shows an address when getDestinationOrUrlAsIpv4Address yields one, otherwise the raw
            // destination or URL.
            Ipv4Address addr = test.getDestinationOrUrlAsIpv4Address();
            return (addr != null) ? addr : test.getDestinationOrUrl();
         default:
            int count = getColumnCount();

            switch (statType) {
               case Current:
                  // In Current mode only the last column is served here, the error text; with 14
                  // columns that is column 13.
                  if (columnIndex == count - 1) {
                     return test.getError();
                  }
                  break;
               case Averages:
                  // Averages counters are counted from the end, with offset 1 being the last
                  // column. With 26 columns, column 25 gives verify errors and column 18 (offset
                  // 8) gives successes.
                  int indexOffset = count - columnIndex;

                  switch (indexOffset) {
                     case 1:
                        return test.getVerifyErrors();
                     case 2:
                        return test.getTimeOuts();
                     case 3:
                        return test.getSequenceErrors();
                     case 4:
                        return test.getDisconnects();
                     case 5:
                        return test.getNoConnections();
                     case 6:
                        return test.getDrops();
                     case 7:
                        return test.getBusies();
                     case 8:
                        return test.getSuccesses();
                     default:
                        break;
                  }
            }
            // Any other column, or a stat type not handled above, shows an empty cell.
            return "";
      }
   }

   /**
    * Builds the status cell. The device is up unless its router reports DOWN, polling comes from
    * the device's IPSLA poll setting, and active comes from the DTO's operational status; each is
    * false when the router, settings or status is absent. Flags for sync, loss or HTTP failure are
    * then added by DTO type.
    */
   protected IpslaTestStatus getIpslaTestStatus(K dto) {
      DeviceSerial serial = dto.getDeviceSerial();
      boolean up = false;
      if (monitorModel.getRouter(serial) != null)
         up = monitorModel.getRouter(serial).getTrueStatus() != QosNodeStatus.DOWN;
      boolean polling = false;
      if (configManager.getDeviceSettings(serial) != null)
         polling = configManager.getDeviceSettings(serial).isEnableIpslaPoll();

      final boolean active;
      if (dto.getOpertationalStatus() != null) {
         active = dto.getOpertationalStatus().booleanValue();
      } else {
         active = false;
      }

      IpslaTestStatus testStatus = new IpslaTestStatus(up, polling, Boolean.valueOf(active), dto.getError());

      // For jitter tests, loss above zero in either direction clears noLoss, using current or
      // average figures according to statType; null figures count as no loss.
      if (dto instanceof IpslaJitterTestDto) {
         IpslaJitterTestDto jitter = (IpslaJitterTestDto) dto;
         testStatus.setInSync(jitter.getInSync());
         switch (statType) {
            case Current:
               if (jitter.getPacketLossDestSrc() != null && jitter.getPacketLossDestSrc() > 0f || (jitter.getPacketLossSrcDest() != null && jitter.getPacketLossSrcDest() > 0f)) {
                  testStatus.setNoLoss(false);
               }
               break;
            case Averages:
               if (jitter.getPacketLossDestSrcAvg() != null && jitter.getPacketLossDestSrcAvg() > 0f || jitter.getPacketLossSrcDestAvg() != null && jitter.getPacketLossSrcDestAvg() > 0f) {
                  testStatus.setNoLoss(false);
               }
               break;
            default:
               break;
         }

      } else if (dto instanceof IpslaIcmpJitterTestDto) {
         // ICMP jitter tests carry a single loss figure and leave inSync unset.
         IpslaIcmpJitterTestDto jitter = (IpslaIcmpJitterTestDto) dto;
         switch (statType) {
            case Current:
               if (jitter.getPacketLoss() != null && jitter.getPacketLoss() > 0f) {
                  testStatus.setNoLoss(false);
               }
               break;
            case Averages:
               if (jitter.getPacketLossAvg() != null && jitter.getPacketLossAvg() > 0f) {
                  testStatus.setNoLoss(false);
               }
               break;
            default:
               break;
         }
      } else if (dto instanceof IpslaVideoTestDto) {
         // For video, only inSync is set here, and noLoss is left as the status object holds it.
         IpslaVideoTestDto video = (IpslaVideoTestDto) dto;
         testStatus.setInSync(video.getInSync());
      } else {
         testStatus.setInSync(Boolean.TRUE);
         // Other types count as in sync. This class equality check matches IpslaHttpTestDto
         // exactly and not its subclasses, and only Current mode sets the HTTP failure flag.
         if (dto.getClass().equals(IpslaHttpTestDto.class)) {
            IpslaHttpTestDto http = (IpslaHttpTestDto) dto;
            switch (statType) {
               case Current:
                  if (http.getLatestFailure() != null && http.getLatestFailure() > 0f) {
                     testStatus.setHttpFailure(true);
                  } else {
                     testStatus.setHttpFailure(false);
                  }
                  break;
               default:
                  break;
            }
         }
      }
      return testStatus;
   }

   /**
    * Every column belongs to table 0.
    */
   @Override
   public int getTableIndex(int columnIndex) {
      return 0;
   }

   @Override
   public boolean isCellEditable(int row, int col) {
      return false;
   }

   @Override
   public abstract int getColumnCount();

   @Override
   public int getRowCount() {
      return testDtos.size();
   }

   /**
    * When the user lacks view access to all devices, removes the rows of devices they cannot view.
    * It walks backwards so that removing a row never shifts rows still to be visited, and row is
    * decremented before the check so it matches the element just returned by previous().
    */
   public void updateUserDeviceAccess(final UserDeviceAccess userDeviceAccess) {
      ValidationUtils.checkNull(userDeviceAccess);
      if (!userDeviceAccess.getEffectiveAllViewAccess()) {
         Runnable runnable = new Runnable() {
            @Override
            public void run() {
               int row = testDtos.size();
               ListIterator<K> iterator = testDtos.listIterator(row);
               while (iterator.hasPrevious()) {

                  @SuppressWarnings("unchecked")
                  K ipslaTestDto = iterator.previous();
                  row--;
                  if (!userDeviceAccess.hasViewAccess(ipslaTestDto.getDeviceSerial())) {
                     iterator.remove();
                     fireTableRowsDeleted(row, row);
                  }
               }
            }
         };
         // The removal and its events run on the Swing event thread: directly when already on it,
         // otherwise queued.
         if (SwingUtilities.isEventDispatchThread()) { // "invoke" immediately if possible.
            runnable.run();
         } else {
            SwingUtilities.invokeLater(runnable);
         }

      }
   }
}

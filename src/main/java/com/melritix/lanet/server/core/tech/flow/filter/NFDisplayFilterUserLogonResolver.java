package com.melritix.lanet.server.core.tech.flow.filter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterElement;
import com.melritix.lanet.commons.core.netflow.filter.NFDataDirectionMatchType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.nfstore.query.filter.Filter;
import com.melritix.lanet.server.core.nfstore.query.filter.UserLogonFilter;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionInfoDto;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridSessionStorageManager;
import com.melritix.lanet.server.core.pxgrid.connection.PxGridUserCacheKey;
import com.melritix.lanet.server.core.userid.UserIdInfo;
import com.melritix.lanet.server.core.userid.UserIdManager;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Builds a UserLogonFilter entry from user ID filter elements (SID, full name, account name, start
 * and end time) and the sessions held in PxGrid storage.
 */
public class NFDisplayFilterUserLogonResolver {
  private final UserIdManager userIdManager;
  private final PxGridSessionStorageManager pxGridSessionStorageManager;
  private final NFDataDirectionMatchType dataDirectionMatchType;
  /**
   * Filled on the first call that gets past the empty-input check. It is filled again only while
   * it stays empty, so later calls on the same instance reuse sessions from the first call's time
   * range.
   */
  private Map<String, List<PxGridSessionInfoDto>> userCacheMap = new HashMap<>();

  /**
   * Creates a NFDisplayFilterUserLogonResolver instance with dependencies required to perform resolution.
   */
  public NFDisplayFilterUserLogonResolver(final UserIdManager userIdManager,
                                          final PxGridSessionStorageManager pxGridSessionStorageManager,
                                          final NFDataDirectionMatchType dataDirectionMatchType) {
    ValidationUtils.checkAllNull(userIdManager,
      pxGridSessionStorageManager, dataDirectionMatchType);

    this.userIdManager = userIdManager;
    this.pxGridSessionStorageManager = pxGridSessionStorageManager;
    this.dataDirectionMatchType = dataDirectionMatchType;
  }

  /**
   * Uses the userCacheMap field as a "userName" -> "pxGridSessionInfoDto List" key/value map.
   * It takes the userName key from each entry of the pxGridSessionInfoDtoList that's passed in and adds the entry to the list stored under
   * that key in the userCacheMap field.
   *
   * @param pxGridSessionInfoDtoList the sessions to add to the userCacheMap.
   */
  private void createUserCacheMapByUserName(List<PxGridSessionInfoDto> pxGridSessionInfoDtoList) {
    for (PxGridSessionInfoDto pxGridSessionInfoDto : pxGridSessionInfoDtoList) {

      List<PxGridSessionInfoDto> pxGridSessionInfoDtoListByUserName = new ArrayList<>();

      if (userCacheMap.containsKey(pxGridSessionInfoDto.getUserName())) {
        pxGridSessionInfoDtoListByUserName.addAll(userCacheMap.get(pxGridSessionInfoDto.getUserName()));
      }

      pxGridSessionInfoDtoListByUserName.add(pxGridSessionInfoDto);
      userCacheMap.put(pxGridSessionInfoDto.getUserName(), pxGridSessionInfoDtoListByUserName);
    }
  }

  /**
   * Returns a list of NetFlow display filter entries that filter on user logon records.
   *
   * @return A list of NetFlow display filter entries that filter on user logon records.
   */
  public List<NFDisplayFilterSettingsEntry> resolveNameToNFDisplayFilterEntries(List<FlexFilterElement<?>> userLogonFilterElements) {
    // Elements are read in order and later ones overwrite earlier ones. When a SID element and a
    // full-name element are both present, whichever resolves last sets userSid.
    ValidationUtils.checkNull(userLogonFilterElements);
    List<NFDisplayFilterSettingsEntry> filterEntries = new ArrayList<>();
    String userSid = null;
    String accountName = null;
    DateTime startTime = null;
    DateTime endTime = null;

    for (FlexFilterElement<?> elem : userLogonFilterElements) {
      InfoElementId infoElementId = elem.getInfoElement().getId();

      if (SnmpInfoElements.LIVEACTION_USERID_FILTER_SID.getId().equals(infoElementId)) {
        userSid = (String) elem.getValue();
      } else if (SnmpInfoElements.LIVEACTION_USERID_FILTER_FULL_NAME.getId().equals(infoElementId)) {
        String userFullName = (String) elem.getValue();
        // A full name is matched exactly against the user map, and the first hit in the map's
        // iteration order is used. If nothing matches, userSid keeps its previous value.
        for (UserIdInfo userIdInfo : userIdManager.getUserMap().values()) {
          if (userIdInfo.getName().equals(userFullName)) {
            userSid = userIdInfo.getId();
            break;
          }
        }
      } else if (SnmpInfoElements.LIVEACTION_USERID_FILTER_ACCOUNT_NAME.getId().equals(infoElementId)) {
        accountName = (String) elem.getValue();
      } else if (SnmpInfoElements.LIVEACTION_USERID_FILTER_START_TIME.getId().equals(infoElementId)) {
        startTime = (DateTime) elem.getValue();
      } else if (SnmpInfoElements.LIVEACTION_USERID_FILTER_END_TIME.getId().equals(infoElementId)) {
        endTime = (DateTime) elem.getValue();
      }
    }

    // Without a SID or an account name there is nothing to filter on, so no entries are returned.
    if (StringUtils.isEmpty(userSid) && StringUtils.isEmpty(accountName)) {
      return filterEntries;
    }

    /*
     * If we don't supply a start time, set the start time to now.
     */
    if (startTime == null) {
      startTime = new DateTime(System.currentTimeMillis(), DateTime.TimeUnit.MILLIS);
    }

    /*
     * If we don't supply an end time, set the end time to the start time.
     */
    if (endTime == null) {
      // A missing end time makes the range zero-length. For example, start=1000 ms gives end=1000
      // ms.
      endTime = startTime;
    }

    // If the userCacheMap is empty, then we will make a call to the pxGridSessionStorageManager to get sessions that match the start/end times
    // specified in this method and go through all of them to populate the userCacheMap attribute.
    if (userCacheMap.isEmpty()) {
      // The two nulls and true go straight to getSessionByTime and are not read anywhere else in
      // this class.
      createUserCacheMapByUserName(pxGridSessionStorageManager.getSessionByTime(Instant.ofEpochMilli(startTime.getTime()),
        Instant.ofEpochMilli(endTime.getTime()), null, null, true));

      // Finally clear the user cache for this time range.
      pxGridSessionStorageManager.clearUserCache(new PxGridUserCacheKey(startTime.getTime(),
        endTime.getTime()));
    }

    List<PxGridSessionInfoDto> pxGridUserCacheList = new ArrayList<>();

    // Get the pxGridSessionInfoDto list by key value only if the userCacheMap and accountName parameter are valid.
    if (
      accountName != null &&
        !accountName.isEmpty() &&
        !userCacheMap.isEmpty() &&
        userCacheMap.containsKey(accountName)
    ) {
      pxGridUserCacheList.addAll(userCacheMap.get(accountName));
    }

    // userSid may still be null here when only an account name was given.
    Filter filter = new UserLogonFilter(userSid, startTime.getTime(), endTime.getTime(), userIdManager, pxGridUserCacheList, dataDirectionMatchType);
    NFDisplayFilterSettingsEntry nfFilterEntry = NFDisplayFilterSettingsEntry.newInstance();
    nfFilterEntry.getFilterOnSet().add(FilterOn.FILTER);
    nfFilterEntry.setFilters(Arrays.asList(filter));
    filterEntries.add(nfFilterEntry);

    return filterEntries;
  }

}

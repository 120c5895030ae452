/*
 * Holds shared, prebuilt TemplateFilter constants for SNMP-store templates, one per kind of device
 * or interface record. Each is assembled from RequiredFieldsTemplateFilter instances over
 * SnmpInfoElements field ids; the memory filter also nests them inside AndTemplateFilter and
 * OrTemplateFilter. The class only holds constants and cannot be instantiated, so callers use the
 * fields directly, and every caller shares the same filter instance.
 */
package com.melritix.lanet.server.core.tech.snmp.store;

import com.melritix.lanet.commons.core.tech.flow.filter.AndTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.OrTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.RequiredFieldsTemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

public final class SnmpStoreTemplateFilters {

  private SnmpStoreTemplateFilters() {}

  /**
   * Uses a single field id, the one-minute CPU total, so this filter looks at that one field
   * alone.
   */
  public static final TemplateFilter DEVICE_CPU_FILTER = new RequiredFieldsTemplateFilter(
          CPM_CPU_TOTAL_1MIN_REV.getId()
  );

  /**
   * An AndTemplateFilter over three parts. The first two parts are OrTemplateFilter pairs. Each
   * pair offers a CISCO_MEMORY_POOL field or its DEVICE_MEMORY_POOL_*_64 counterpart, one pair for
   * free and one for used. The third part is the used-percent field on its own, with no
   * alternative.
   */
  public static final TemplateFilter DEVICE_MEM_FILTER = new AndTemplateFilter(
          new OrTemplateFilter(
                  new RequiredFieldsTemplateFilter(
                          CISCO_MEMORY_POOL_FREE.getId()
                  ),
                  new RequiredFieldsTemplateFilter(
                          DEVICE_MEMORY_POOL_FREE_64.getId()
                  )
          ),
          new OrTemplateFilter(
                  new RequiredFieldsTemplateFilter(
                          CISCO_MEMORY_POOL_USED.getId()
                  ),
                  new RequiredFieldsTemplateFilter(
                          DEVICE_MEMORY_POOL_USED_64.getId()
                  )
          ),
          new RequiredFieldsTemplateFilter(
                  DEVICE_MEMORY_POOL_USED_PCT.getId()
          )
  );

  /**
   * Lists three CCM_HISTORY timestamps together with their three DERIVED_*_DATE counterparts:
   * running last changed, running last saved and startup last changed.
   */
  public static final TemplateFilter DEVICE_CONFIG_FILTER = new RequiredFieldsTemplateFilter(CCM_HISTORY_RUNNING_LAST_CHANGED.getId(),
          CCM_HISTORY_RUNNING_LAST_SAVED.getId(),
          CCM_HISTORY_STARTUP_LAST_CHANGED.getId(),
          DERIVED_RUNNING_LAST_CHANGED_DATE.getId(),
          DERIVED_RUNNING_LAST_SAVED_DATE.getId(),
          DERIVED_STARTUP_LAST_CHANGED_DATE.getId()
  );

  /**
   * Keyed only on POLL_DEVICE_STAT_START.
   */
  public static final TemplateFilter DEVICE_POLL_START_STOP_FILTER = new RequiredFieldsTemplateFilter(
          POLL_DEVICE_STAT_START.getId()
  );

  /**
   * Lists both the error field and its message field.
   */
  public static final TemplateFilter DEVICE_POLL_ERROR_FILTER = new RequiredFieldsTemplateFilter(
          DEVICE_POLL_ERROR.getId(),
          DEVICE_POLL_ERROR_MSG.getId()
  );

  /**
   * Keyed only on LIVEACTION_DEVICE_POLL_STATUS_ENUM.
   */
  public static final TemplateFilter DEVICE_POLLING_STATUS_FILTER = new RequiredFieldsTemplateFilter(
          LIVEACTION_DEVICE_POLL_STATUS_ENUM.getId()
  );

  /**
   * Lists the interface identity fields and status fields, then ten 32-bit IF_* counters, each
   * paired with an *_POLL_TIME field. The packet counters here are the non-unicast ones (NUCAST).
   */
  public static final TemplateFilter INTERFACE32_STAT_FILTER = new RequiredFieldsTemplateFilter(INTERFACE_INDEX.getId(),
          INTERFACE_LAN_PORT_TYPE.getId(),
          INTERFACE_SELECTED.getId(),
          IF_OPER_STATUS.getId(),
          IF_ADMIN_STATUS.getId(),
          IF_IN_OCTETS.getId(),
          IF_OUT_OCTETS.getId(),
          IF_IN_DISCARDS.getId(),
          IF_OUT_DISCARDS.getId(),
          IF_IN_UCAST_PKTS.getId(),
          IF_OUT_UCAST_PKTS.getId(),
          IF_IN_NUCAST_PKTS.getId(),
          IF_OUT_NUCAST_PKTS.getId(),
          IF_IN_ERRORS.getId(),
          IF_OUT_ERRORS.getId(),
          IF_IN_OCTETS_POLL_TIME.getId(),
          IF_OUT_OCTETS_POLL_TIME.getId(),
          IF_IN_DISCARDS_POLL_TIME.getId(),
          IF_OUT_DISCARDS_POLL_TIME.getId(),
          IF_IN_UCAST_PKTS_POLL_TIME.getId(),
          IF_OUT_UCAST_PKTS_POLL_TIME.getId(),
          IF_IN_NUCAST_PKTS_POLL_TIME.getId(),
          IF_OUT_NUCAST_PKTS_POLL_TIME.getId(),
          IF_IN_ERRORS_POLL_TIME.getId(),
          IF_OUT_ERRORS_POLL_TIME.getId());

  /**
   * Has the same shape as INTERFACE32_STAT_FILTER. The octet and unicast counters are swapped for
   * their IF_HC_* forms, and the NUCAST counters and their poll times are replaced by the
   * multicast ones. Discards, errors and the remaining poll times stay the same.
   */
  public static final TemplateFilter INTERFACE64_STAT_FILTER = new RequiredFieldsTemplateFilter(INTERFACE_INDEX.getId(),
          INTERFACE_LAN_PORT_TYPE.getId(),
          INTERFACE_SELECTED.getId(),
          IF_OPER_STATUS.getId(),
          IF_ADMIN_STATUS.getId(),
          IF_HC_IN_OCTETS.getId(),
          IF_HC_OUT_OCTETS.getId(),
          IF_IN_DISCARDS.getId(),
          IF_OUT_DISCARDS.getId(),
          IF_HC_IN_UCAST_PKTS.getId(),
          IF_HC_OUT_UCAST_PKTS.getId(),
          IF_HC_IN_MULTICAST_PKTS.getId(),
          IF_HC_OUT_MULTICAST_PKTS.getId(),
          IF_IN_ERRORS.getId(),
          IF_OUT_ERRORS.getId(),
          IF_IN_OCTETS_POLL_TIME.getId(),
          IF_OUT_OCTETS_POLL_TIME.getId(),
          IF_IN_DISCARDS_POLL_TIME.getId(),
          IF_OUT_DISCARDS_POLL_TIME.getId(),
          IF_IN_UCAST_PKTS_POLL_TIME.getId(),
          IF_OUT_UCAST_PKTS_POLL_TIME.getId(),
          IF_IN_MULTICAST_PKTS_POLL_TIME.getId(),
          IF_OUT_MULTICAST_PKTS_POLL_TIME.getId(),
          IF_IN_ERRORS_POLL_TIME.getId(),
          IF_OUT_ERRORS_POLL_TIME.getId());

  public static final TemplateFilter INTERFACE_POLL_START_STOP_FILTER = new RequiredFieldsTemplateFilter(
          INTERFACE_POLL_START_STOP.getId()
  );

  public static final TemplateFilter INTERFACE_POLL_ERROR_FILTER = new RequiredFieldsTemplateFilter(
          INTERFACE_POLL_ERROR.getId(),
          INTERFACE_POLL_ERROR_MSG.getId()
  );

  /**
   * Holds just the interface index and the in and out error counters.
   */
  public static final TemplateFilter INTERFACE_ERRORS_TEMPLATE_FILTER = new RequiredFieldsTemplateFilter(INTERFACE_INDEX.getId(), IF_IN_ERRORS.getId(), IF_OUT_ERRORS.getId());


}

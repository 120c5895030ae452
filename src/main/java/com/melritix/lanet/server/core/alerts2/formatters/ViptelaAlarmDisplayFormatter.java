/*
 * Turns a Cisco SD-WAN alarm payload into an AlertDescription. The description has a title, a
 * one-line summary, four display fields and an optional "Events" table. createAlertDescription
 * drives the work. The title comes from matching the payload's rule display name to an
 * SdwanAlarmType. The summary and the "Impacted Entities" field both reuse getImpactedEntities.
 * The table is built one row per consumed event through processField, which also collects the
 * columns that hold a value in at least one event. The class keeps no state, so each call is
 * independent.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.text.StringUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.ViptelaAlarmPayload;
import com.melritix.lanet.server.viptela.alarm.SdwanAlarmType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViptelaAlarmDisplayFormatter implements AlertDisplayFormatter<ViptelaAlarmPayload> {

     /*
            Summary format
                <message> for <impacted entities>

            Each impacted entity lists, when present:
            1. color - entityValue
            2. system-ip - entityValue
            3. hostname - entityValue
            4. site-id - entityValue
     */

    @Override
    public AlertDescription createAlertDescription(final AlertDto<ViptelaAlarmPayload> alert) {
        ValidationUtils.checkNull(alert);

        // The alert is checked before its origin event is read, so every later step can assume a
        // non-null alert.
        final AlertingEvent<ViptelaAlarmPayload> event = alert.getOriginEvent();
        final ViptelaAlarmPayload payload = event.getPayload();
        // A payload-less event still yields a description, with empty title, summary and lists and
        // no events table.
        if (payload == null) {
            return new AlertDescription("", "", Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), null);
        }

        // A null causes list shows as "None". Otherwise the causes are joined with a bare comma,
        // so ["a", "b"] becomes "a,b".
        final String possibleCausesString = payload.getPossibleCauses() != null ? String.join(",", payload.getPossibleCauses()) : "None";

        final AlertDisplayFieldListBuilder displayFieldListBuilder = new AlertDisplayFieldListBuilder();
        displayFieldListBuilder.add("Component", AlertDisplayUtils.toStringOrDefault(payload.getComponent()));
        displayFieldListBuilder.add("Alarm Type", payload.getType());
        displayFieldListBuilder.add("Possible Causes", possibleCausesString);
        // The same impacted-entities text is built again inside getSummary, so the field and the
        // summary always agree.
        displayFieldListBuilder.add("Impacted Entities", getImpactedEntities(payload));

        // The sixth argument is the events table, which is null when no consumed event has any
        // non-empty field.
        return new AlertDescription(
                getTitle(payload),
                getSummary(payload),
                displayFieldListBuilder.freeze(),
                Collections.emptyList(),
                Collections.emptyList(),
                getEventTableData(payload));
    }

    /**
     * Falls back to the generic SD-WAN alarm display name when the rule name is null, empty or not
     * mapped to a known type. Otherwise the title is "vManage: " followed by the type's value.
     */
    private String getTitle(final ViptelaAlarmPayload payload) {
        ValidationUtils.checkNull(payload);

        final String ruleNameDisplay = payload.getRuleNameDisplay();

        if (StringUtils.isNullOrEmptyString(ruleNameDisplay)) {
            return AlertIdentifierType.SDWAN_ALARM.getDisplayName();
        }

        final SdwanAlarmType sdwanAlarmType = SdwanAlarmType.getSdwanAlarmTypeFromString(ruleNameDisplay);
        return sdwanAlarmType == null ? AlertIdentifierType.SDWAN_ALARM.getDisplayName() : "vManage: " + sdwanAlarmType.getValue();
    }

    /**
     * With message "Tunnel down" and one entity carrying only color "red", the result is "Tunnel
     * down for color: red". A payload without values gives "Tunnel down for None". Without a
     * message, the alarm type is used in a fixed sentence instead.
     */
    private String getSummary(final ViptelaAlarmPayload payload) {
        ValidationUtils.checkNull(payload);

        if (StringUtils.isNullOrEmptyString(payload.getMessage())) {
            return String.format("Cisco SD-WAN %s alarm from vManage occurred", payload.getType());
        }

        return payload.getMessage() + " for " + getImpactedEntities(payload);
    }

    /**
     * Columns are added in the order a field is first seen with a value across all events, not in
     * enum order. If event one has only a hostname and event two only a system IP, the columns are
     * [HOSTNAME, SYSTEM_IP].
     */
    private AlertTableData getEventTableData(final ViptelaAlarmPayload payload) {
        final List<ViptelaEventFieldType> columns = new ArrayList<>();
        final List<AlertTableDataRow> rows = new ArrayList<>();

        for (final ViptelaAlarmPayload.ViptelaApiEventPayload event : payload.getConsumedEvents()) {
            final AlertDisplayFieldMapBuilder builder = new AlertDisplayFieldMapBuilder();

            processField(builder, ViptelaEventFieldType.SYSTEM_IP, event.getSystemIp(), columns);
            // Entry time and VPN ID are turned into strings only when present, so a missing value
            // skips the cell rather than failing on null.
            processField(builder, ViptelaEventFieldType.DATE_TIME, event.getEntryTime() == null ? null : event.getEntryTime().toString(), columns);
            processField(builder, ViptelaEventFieldType.EVENT_NAME, event.getEventname(), columns);
            processField(builder, ViptelaEventFieldType.COMPONENT, event.getComponent(), columns);
            processField(builder, ViptelaEventFieldType.SEVERITY, event.getSeverityLevel(), columns);
            processField(builder, ViptelaEventFieldType.HOSTNAME, event.getHostName(), columns);
            processField(builder, ViptelaEventFieldType.VPN_ID, event.getVpnId() == null ? null : event.getVpnId().toString(), columns);
            processField(builder, ViptelaEventFieldType.PEER, event.getPeerSystemIp(), columns);
            processField(builder, ViptelaEventFieldType.BGP_NEW_STATE, event.getNewState(), columns);
            processField(builder, ViptelaEventFieldType.LOCAL_ADDRESS, event.getLocalSystemIp(), columns);
            processField(builder, ViptelaEventFieldType.LOCAL_ROUTER_ID, event.getLocalRouterId(), columns);
            processField(builder, ViptelaEventFieldType.PEER_ROUTER_ID, event.getPeerRouterId(), columns);

            // Every event adds a row, even one whose map ended up empty.
            rows.add(new AlertTableDataRow(builder.freeze()));
        }

        // With no events, or with events whose fields are all null or empty, there are no columns
        // to show, so the table is left out.
        if (columns.isEmpty() || rows.isEmpty()) {
            return null;
        }

        return new AlertTableData("Events", columns.toArray(new ViptelaEventFieldType[0]), rows);
    }

    private String getImpactedEntities(final ViptelaAlarmPayload payload) {
        ValidationUtils.checkNull(payload);

        if (payload.getValues() == null || payload.getValues().isEmpty()) {
            return "None";
        }

        final List<String> entities = new ArrayList<>();
        for (final ViptelaAlarmPayload.ViptelaApiAlarmValuePayload alarmValuePayload : payload.getValues()) {
            final StringBuilder entity = new StringBuilder();
            if (!StringUtils.isNullOrEmptyString(alarmValuePayload.getColor())) {
                entity.append(" color: ").append(alarmValuePayload.getColor());
            }
            if (!StringUtils.isNullOrEmptyString(alarmValuePayload.getSystemIp())) {
                entity.append(" system-ip: ").append(alarmValuePayload.getSystemIp());
            }
            if (!StringUtils.isNullOrEmptyString(alarmValuePayload.getHostName())) {
                entity.append(" hostname: ").append(alarmValuePayload.getHostName());
            }
            if (!StringUtils.isNullOrEmptyString(alarmValuePayload.getSiteId())) {
                entity.append(" site-id: ").append(alarmValuePayload.getSiteId());
            }

            entities.add(entity.toString());
        }

        return String.join(",", entities).trim();
    }

    /**
     * Cells are keyed by the enum constant's name, matching the column constants passed to
     * AlertTableData. A column is listed once, however many rows fill it, and a null or empty
     * value adds neither cell nor column.
     */
    private static void processField(final AlertDisplayFieldMapBuilder builder, final ViptelaEventFieldType column, final String value, final List<ViptelaEventFieldType> columns) {
        if (value != null && !value.isEmpty()) {
            builder.add(column.name(), value);
            if (!columns.contains(column)) {
                columns.add(column);
            }
        }
    }

}

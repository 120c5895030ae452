/*
 * Holds an alert in a flat, mutable form for storage and converts it to and from AlertDto. The
 * AlertDto constructor copies the DTO's fields across. toAlertDto builds a fresh AlertDto through
 * AlertDto.createAlert, rebuilding both events as new AlertingEventImpl instances. The no-argument
 * constructor and the getter/setter pairs let the fields be filled one at a time instead.
 */
package com.melritix.lanet.server.core.alerts2.persistence.database;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertUserStatus;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.AlertingEventImpl;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.time.Instant;
import java.util.UUID;

public class AlertDocument {
   private UUID id;
   private Instant createdTime;
   private AlertIdentifierType type;
   private int key;
   private AlertInternalState state;
   private AlertUserStatus userStatus;
   private Instant lastStateChangedTime;
   /**
    * Both events are held as the concrete AlertingEventImpl rather than the AlertingEvent
    * interface. The DTO constructor casts to this type, so a DTO carrying any other AlertingEvent
    * implementation makes construction throw ClassCastException.
    */
   private AlertingEventImpl<?> originEvent;
   private AlertingEventImpl<?> latestEvent;
   private String deviceSerial;

   /**
    * Leaves every field at its default, null or 0 for key, until the setters run.
    */
   public AlertDocument() {
   }

   /**
    * Copies every field except deviceSerial, which stays null here; toAlertDto does not pass
    * deviceSerial on either.
    */
   public AlertDocument(AlertDto<?> alertDto) {
      ValidationUtils.checkNull(alertDto);
      this.id = alertDto.getId();
      this.createdTime = alertDto.getCreatedTime();
      this.type = alertDto.getType();
      this.key = alertDto.getKey();
      this.state = alertDto.getState();
      this.lastStateChangedTime = alertDto.getLastStateChangedTime();
      this.userStatus = alertDto.getUserStatus();
      this.originEvent = (AlertingEventImpl<?>) alertDto.getOriginEvent();
      this.latestEvent = (AlertingEventImpl<?>) alertDto.getLatestEvent();
   }

   /**
    * T is chosen by the caller and is not checked. generateEvent casts each stored payload to T
    * unchecked, so a wrong T only shows up as a ClassCastException where the payload is later used
    * as T.
    */
   public <T extends EventPayload> AlertDto<T> toAlertDto() {
      final AlertingEvent<T> originEvent = generateEvent(this.originEvent);
      final AlertingEvent<T> latestEvent = generateEvent(this.latestEvent);
      return AlertDto.createAlert(
              this.id,
              this.createdTime,
              this.type,
              this.key,
              originEvent,
              latestEvent,
              this.state,
              this.userStatus,
              this.lastStateChangedTime
      );
   }

   /**
    * Copies type, identifier id, severity, payload and created time into a new AlertingEventImpl;
    * the payload object itself is reused, not copied. A null event makes the first getter call
    * throw NullPointerException, so both events must be set before toAlertDto runs.
    */
   private static <T extends EventPayload> AlertingEvent<T> generateEvent(AlertingEvent<?> event) {
      return new AlertingEventImpl<>(
              event.getType(),
              event.getIdentifierId(),
              event.getSeverity(),
              (T)event.getPayload(),
              event.getCreatedTime()
      );
   }

   public UUID getId() {
      return id;
   }

   public void setId(UUID id) {
      this.id = id;
   }

   public Instant getCreatedTime() {
      return createdTime;
   }

   public void setCreatedTime(Instant createdTime) {
      this.createdTime = createdTime;
   }

   public AlertIdentifierType getType() {
      return type;
   }

   public void setType(AlertIdentifierType type) {
      this.type = type;
   }

   public int getKey() {
      return key;
   }

   public void setKey(int key) {
      this.key = key;
   }

   public AlertInternalState getState() {
      return state;
   }

   public void setState(AlertInternalState state) {
      this.state = state;
   }

   public AlertUserStatus getUserStatus() {
      return userStatus;
   }

   public void setUserStatus(AlertUserStatus userStatus) {
      this.userStatus = userStatus;
   }

   public Instant getLastStateChangedTime() {
      return lastStateChangedTime;
   }

   public void setLastStateChangedTime(Instant lastStateChangedTime) {
      this.lastStateChangedTime = lastStateChangedTime;
   }

   public AlertingEventImpl<?> getOriginEvent() {
      return originEvent;
   }

   public void setOriginEvent(AlertingEventImpl originEvent) {
      this.originEvent = originEvent;
   }

   public AlertingEventImpl<?> getLatestEvent() {
      return latestEvent;
   }

   public void setLatestEvent(AlertingEventImpl<?> latestEvent) {
      this.latestEvent = latestEvent;
   }

   public String getDeviceSerial() {
      return deviceSerial;
   }

   public void setDeviceSerial(String deviceSerial) {
      this.deviceSerial = deviceSerial;
   }
}

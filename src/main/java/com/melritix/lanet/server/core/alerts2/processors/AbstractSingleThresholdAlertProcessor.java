/*
 * Base for alert processors that treat reaching a threshold the same as exceeding it. createAlert
 * gets an OVER, MATCHING or UNDER verdict from the threshold extractor and builds a new alert,
 * keyed by the key extractor, on OVER or MATCHING. updateAlert keeps the alert's state while the
 * verdict is OVER or MATCHING and moves it to CLEARING only on UNDER. The alert type and both
 * extractors are fixed at construction and shared by every call.
 */
package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.AlertKey;
import com.melritix.lanet.server.core.alerts2.AlertingEvent;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;
import com.melritix.lanet.server.core.alerts2.identifiers.ThresholdEvaluationResult;

import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class AbstractSingleThresholdAlertProcessor<T extends EventPayload> implements AlertDtoProcessor<T>, KeyAndThresholdExtractor<T> {
   private static final Logger LOGGER = LogManager.getLogger();
   private final AlertIdentifierType type;
   private final Extractor<AlertingEvent<T>, AlertKey> keyExtractor;
   private final Extractor<AlertingEvent<T>, ThresholdEvaluationResult> thresholdExtractor;

   public AbstractSingleThresholdAlertProcessor(AlertIdentifierType type,
                                                Extractor<AlertingEvent<T>, AlertKey> keyExtractor,
                                                Extractor<AlertingEvent<T>, ThresholdEvaluationResult> thresholdExtractor) {
      ValidationUtils.checkAllNull(type, keyExtractor, thresholdExtractor);

      this.type = type;
      this.keyExtractor = keyExtractor;
      this.thresholdExtractor = thresholdExtractor;
   }

   @Override
   public AlertIdentifierType getAlertType() {
      return this.type;
   }

   @Override
   public AlertDto<T> createAlert(UUID id, AlertingEvent<T> event) {
      // A null verdict is logged and yields no alert; to the caller this looks the same as an
      // UNDER result.
      final ThresholdEvaluationResult thresholdEvaluationResult = this.thresholdExtractor.extract(event);
      if(thresholdEvaluationResult == null) {
         LOGGER.error("Unable to extract threshold evaluation result for new event: " + event);
         return null;
      }
      // OVER and MATCHING both create an alert, so a value equal to its threshold already raises
      // one and only UNDER does not. This is where creation differs from the greater-than base.
      switch (thresholdEvaluationResult) {
         case OVER:
         case MATCHING:{
            // The key is only extracted once it is certain an alert will be created.
            final AlertKey key = this.keyExtractor.extract(event);
            return AlertDto.createNewAlert(id, this.type, key, event);
         }
         case UNDER:
            return null;
         default:
            LOGGER.error("Unable to handle evaluation result: " + thresholdEvaluationResult);
            return null;
      }
   }

   /**
    * If the {@code existingAlert} belongs to the same identifier type as the {@code event}, we update the alert. If not,
    * we return the existing one.
    * If the alert is over/matching the threshold, we keep its current state.
    * If the alert is under threshold, we set its state to CLEARING.
    */
   @Override
   public AlertDto<T> updateAlert(AlertDto<T> existingAlert, AlertingEvent<T> event) {
      // We make sure that we are not updating an alert based on another identifier with the same key
      if(event.getType() == this.type) {
         // A null verdict makes the update return null rather than the existing alert, so callers
         // cannot treat a null result as no change.
         final ThresholdEvaluationResult thresholdEvaluationResult = this.thresholdExtractor.extract(event);
         if(thresholdEvaluationResult == null) {
            LOGGER.error("Unable to extract threshold evaluation result for updating event: " + event);
            return null;
         }
         // Both branches attach the new event to the alert; only the state passed to
         // createUpdatedAlert changes. Clearing starts only on UNDER, so an alert holding exactly
         // at its threshold keeps its current state.
         switch (thresholdEvaluationResult) {
            case OVER:
            case MATCHING:
               return AlertDto.createUpdatedAlert(existingAlert, event, existingAlert.getState());
            case UNDER:
               return AlertDto.createUpdatedAlert(existingAlert, event, AlertInternalState.CLEARING);
            default:
               // An unhandled verdict is logged and falls out of the switch to the return below.
               LOGGER.error(String.format("Unhandled ThresholdEvaluationResult encountered %s", thresholdEvaluationResult.name()));
         }
      }
      // The same instance is returned for an event of another alert type or an unhandled verdict,
      // so the new event is not recorded on it.
      return existingAlert;
   }

   @Override
   public Extractor<AlertingEvent<T>, AlertKey> getAlertKeyExtractor() {
      return this.keyExtractor;
   }

   @Override
   public Extractor<AlertingEvent<T>, ThresholdEvaluationResult> getThresholdExtractor() {
      return this.thresholdExtractor;
   }
}

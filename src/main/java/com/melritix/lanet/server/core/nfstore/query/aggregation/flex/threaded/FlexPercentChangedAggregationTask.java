/*
 * Pairs the entries of two data sets by a key taken from each entry's record, works out the
 * percent change of one numeric field for keys found in both, and turns every key into a new IPFIX
 * data record. diff builds the key-to-DifferenceChange map. The eight-argument execute turns each
 * map value into a record holding the key bytes, chosen fields from the first and second entries,
 * and the percent change as a float, then sorts the records. The seven-argument execute supplies a
 * comparator that puts the largest percent change first.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPercentChangedAggregationTask {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   *   get the difference changd information for each element of the first and second entry set
   */
  <T extends Number> Map<ImmutableByteBuffer, DifferenceChange> diff(
      List<FlexDataEntry> firstDataSet,
      List<FlexDataEntry> secondDataSet,
      FlexKeyMaker flexKeyMaker,
      InfoElement<T> differenceChangeInfoElement){

    // Entries whose extractor returns a null key are left out of both passes. A later first-set
    // entry with the same key replaces the earlier one, because a fresh DifferenceChange is put
    // under that key.
    Map<ImmutableByteBuffer, DifferenceChange> differenceChangeMap = new HashMap<>();

    FlexKeyMaker.KeyExtractor keyExtractor = flexKeyMaker.getKeyExtractor();

    for(FlexDataEntry firstFlexDataEntry : firstDataSet){
      ImmutableByteBuffer bufferKey = keyExtractor.getKey(firstFlexDataEntry.getFlexDataRecord());
      if(bufferKey != null){
        DifferenceChange differenceChange = new DifferenceChange();
        differenceChange.firstEntry = firstFlexDataEntry;
        differenceChangeMap.put(bufferKey, differenceChange);
      }
    }

    for(FlexDataEntry flexDataEntry : secondDataSet){
      ImmutableByteBuffer bufferKey = keyExtractor.getKey(flexDataEntry.getFlexDataRecord());
      if(bufferKey != null){
        // A key found only in the second set gets a new DifferenceChange with a null firstEntry,
        // so its percentChange stays null. A repeated second-set key overwrites secondEntry and
        // computes the change again.
        DifferenceChange differenceChange = differenceChangeMap.get(bufferKey);
        if(differenceChange == null){
          differenceChange = new DifferenceChange();
        }
        differenceChange.secondEntry = flexDataEntry;
        //compute percent change if we have values for both the first and the second entry
        if(differenceChange.firstEntry != null){
          FlowVersion flowVersion;
          try{
            // The flow version is read from each record's own template, so the field is looked up
            // separately for the first and second records, which may have different versions.
            flowVersion = differenceChange.firstEntry.getDataRecord().getTemplate().getFlowVersion();

            Number firstNumber = (Number) differenceChange.firstEntry.getDataRecord().readFieldValueOrNull(
                    SnmpInfoElements.getInfoElement(flowVersion, differenceChangeInfoElement));
            flowVersion = differenceChange.secondEntry.getDataRecord().getTemplate().getFlowVersion();
            Number secondNumber = (Number) differenceChange.secondEntry.getDataRecord().readFieldValueOrNull(
                    SnmpInfoElements.getInfoElement(flowVersion, differenceChangeInfoElement));
            // If either record lacks the field, percentChange stays null and execute writes no
            // percent field for this key.
            if(firstNumber != null && secondNumber != null){
              double percentChange = percentChange(firstNumber, secondNumber);
              differenceChange.percentChange = percentChange;
            }

          }
          catch (InvalidDataException e) {
            // On a read error the DifferenceChange is still stored below, without a percent
            // change.
            LOGGER.error("", e);
          }
        }
          // For a key already in the map this puts back the same object; for a second-set-only key
          // it adds the new one.
          differenceChangeMap.put(bufferKey, differenceChange);
      }
    }
    return differenceChangeMap;
  }

  /**
   * Calculate percent change from 2 values
   * if both values are 0 --> result is 0
   * if old value is 0 and new value is not 0 ---> infinite
   */
  public static double percentChange(Number firstNumber, Number secondNumber){
    //handle case where both values are 0
    if(firstNumber.longValue() == 0 && secondNumber.longValue() == 0){
      return 0.0;
    }
    else{
      // Because change is a double, dividing by a zero first value gives Infinity or -Infinity
      // rather than throwing. Example: 200 then 250 gives 50 / 200 * 100 = 25.0, 100 then 40 gives
      // -60.0, and 0 then 5 gives Infinity.
      double change = secondNumber.longValue() - firstNumber.longValue();
      double percentChanged = (change / firstNumber.longValue()) * 100;
      return percentChanged;
    }
  }
  /**
   * Holds one key's first and second entries and its percent change. Only diff sets the fields;
   * any of the three can be null.
   */
  public static class DifferenceChange{
    private FlexDataEntry firstEntry;
    private FlexDataEntry secondEntry;
    private Double percentChange;

    public FlexDataEntry getFirstEntry() {
      return firstEntry;
    }

    public FlexDataEntry getSecondEntry() {
      return secondEntry;
    }

    public Double getPercentChange() {
      return percentChange;
    }
  }

  /**
   * diff two lists of dataEntry lists
   * @param <T> data type of difference change info element
   * @return List of Datarecords with the key and resulting percent change value
   */
  public <T extends Number> List<DataRecord> execute(List<FlexDataEntry> firstDataSet,
                                                     List<FlexDataEntry> secondDataSet,
                                                     FlexKeyMaker flexKeyMaker,
                                                     InfoElement<T> differenceChangeInfoElement,
                                                     Template firstDataSetResultTemplate,
                                                     Map<InfoElementId, InfoElementId> firstDataSetTransferInfoElementIdMap,
                                                     Template secondDataSetResultTemplate,
                                                     Comparator<DataRecord> sortingComparator){

    // Shared across loop iterations and reassigned for each key from the first entry, then from
    // the second entry if present, so the second set's band path wins when both exist.
    BandPath<String, ExporterId> bandPathFromDataSetEntry = null;

    //hold mappings from keys to Difference change information
    Map<ByteBuffer, DifferenceChange> differenceChangeMap = new HashMap<>();

    // HashMap iteration order is unspecified, so the final sort alone fixes the order of the
    // result.
    differenceChangeMap.putAll(diff(firstDataSet, secondDataSet, flexKeyMaker, differenceChangeInfoElement));

    List<DataRecord> dataRecordResults = new ArrayList<>();

    //now build data records and sort them
    for(Map.Entry<ByteBuffer,DifferenceChange> entry : differenceChangeMap.entrySet()){

      Template keyAndAggregateTemplate;
      Template.Builder keyAndAggregateTemplateBuilder;
      DataRecord keyAndAggregateDataRecord;

      try{
        // build the key, template and datarecord
        keyAndAggregateTemplateBuilder = new Template.Builder(FlowVersion.IPFIX, 257);
        // Key fields come first, in key-template order, matching the raw key bytes appended at the
        // start of the buffer; DataRecord.interpret relies on the bytes following the template's
        // field order.
        for(InfoElementId flexKeyMakerInfoElementId : flexKeyMaker.getKeyTemplate().getInfoElementIds()) {
          keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.getInfoElement(flexKeyMakerInfoElementId));
        }

        ImmutableByteBufferBuilder keyAndAggregateByteBuffer = new ImmutableByteBufferBuilder();
        keyAndAggregateByteBuffer.put(entry.getKey());

        DifferenceChange differenceChange = entry.getValue();
        FlexDataEntry differenceChangedFirstEntry = differenceChange.getFirstEntry();

        if(differenceChangedFirstEntry != null){
          bandPathFromDataSetEntry = differenceChangedFirstEntry.getBandPath();
          //add any values we should keep
          if(firstDataSetResultTemplate!= null){
            for(InfoElementId resultInfoElementId : firstDataSetResultTemplate.getInfoElementIds()){
              InfoElementId mappedInfoElmentId = resultInfoElementId;
              //map the result id to the id used in the original result
              if(firstDataSetTransferInfoElementIdMap != null) {
                // The value is read from the first record under the mapped id but stored under
                // resultInfoElementId. For a map entry A to B, field B of the source becomes field
                // A of the result.
                InfoElementId infoElementId = firstDataSetTransferInfoElementIdMap.get(resultInfoElementId);
                if(infoElementId != null){
                  mappedInfoElmentId = infoElementId;
                }
              }

              FlowVersion flowVersion = differenceChange.getFirstEntry().getDataRecord().getTemplate().getFlowVersion();
              ByteBuffer fieldData = differenceChange.getFirstEntry().getDataRecord().getFieldData(
                      SnmpInfoElements.getInfoElementId(flowVersion, mappedInfoElmentId));
              keyAndAggregateByteBuffer.put(fieldData);
              keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.getInfoElement(resultInfoElementId));
            }
          }
        }

        FlexDataEntry differenceChangedSecondEntry = differenceChange.getSecondEntry();
        if(differenceChangedSecondEntry != null){
          bandPathFromDataSetEntry = differenceChangedSecondEntry.getBandPath();
          //add any values we should keep
          if(secondDataSetResultTemplate != null){
            for(InfoElementId resultInfoElementId : secondDataSetResultTemplate.getInfoElementIds()){
              // The second set has no id mapping, so each field is read and written under the same
              // id.
              FlowVersion flowVersion = differenceChange.getSecondEntry().getDataRecord().getTemplate().getFlowVersion();
              ByteBuffer fieldData = differenceChange.getSecondEntry().getDataRecord().getFieldData(
                      SnmpInfoElements.getInfoElementId(flowVersion, resultInfoElementId));
              keyAndAggregateByteBuffer.put(fieldData);
              keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.getInfoElement(resultInfoElementId));
            }
          }
        }

        //finally add percent change value
        Double percentChange = differenceChange.getPercentChange();
        // The double is narrowed to a float. Infinity stays Infinity, and keys without a computed
        // change simply get no percent field.
        if(percentChange != null){
          //percent change is a float
          keyAndAggregateByteBuffer.putFloat(percentChange.floatValue());
          keyAndAggregateTemplateBuilder.addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_PERCENT_CHANGED);
        }


        //use the template builder to build template
        keyAndAggregateTemplate = keyAndAggregateTemplateBuilder.build();
        // The record is stamped with the current time, and 0L is passed as the last argument.
        keyAndAggregateDataRecord = DataRecord.interpret(keyAndAggregateTemplate, keyAndAggregateByteBuffer.freeze(),
                bandPathFromDataSetEntry, System.currentTimeMillis(), 0L);
        dataRecordResults.add(keyAndAggregateDataRecord);

      } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
        LOGGER.error("", e);
      }
    }

    //Sort data records List using sorting comparator
    Collections.sort(dataRecordResults, sortingComparator);
    return dataRecordResults;

  }

  public <T extends Number> List<DataRecord> execute(List<FlexDataEntry> firstDataSet,
                                                  List<FlexDataEntry> secondDataSet,
                                                  FlexKeyMaker flexKeyMaker,
                                                  InfoElement<T> differenceChangeInfoElement,
                                                  Template firstDataSetResultTemplate,
                                                  Map<InfoElementId, InfoElementId> firstDataSetTransferInfoElementIdMap,
                                                  Template secondDataSetResultTemplate){
    //build default sorting comparator
    Comparator<DataRecord> comparator = new Comparator<DataRecord>() {
      @Override
      public int compare(DataRecord dataRecord1, DataRecord dataRecord2) {
        //descending order
        Float percentChanged1;
        try {
          // A missing percent field counts as -Float.MAX_VALUE, so such records sort after every
          // finite change but before -Infinity, which comes from a negative change from zero.
          percentChanged1 = dataRecord1.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PERCENT_CHANGED);
          if(percentChanged1 == null){
            percentChanged1 = -Float.MAX_VALUE;
          }
          Float percentChanged2 = dataRecord2.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_PERCENT_CHANGED);
          if(percentChanged2 == null){
            percentChanged2 = -Float.MAX_VALUE;
          }
          // The arguments are swapped to give descending order; Infinity sorts first.
          return Float.compare(percentChanged2, percentChanged1);
        } catch (InvalidDataException e) {
          LOGGER.error("", e);
        }
        // On a read error the two records are treated as equal.
        return 0;
      }
    };

    return this.execute(firstDataSet,
                        secondDataSet,
                        flexKeyMaker,
                        differenceChangeInfoElement,
                        firstDataSetResultTemplate,
                        firstDataSetTransferInfoElementIdMap,
                        secondDataSetResultTemplate,
                        comparator);
  }
}
